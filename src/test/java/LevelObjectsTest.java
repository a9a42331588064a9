import static org.junit.Assert.*;

import org.junit.Test;

/** Level objects in play, in entry 13 (map 13: a flyer at 560): the flyer's hold, monsters' kinds, the combo ghosts. */
public class LevelObjectsTest {
	/** From a fresh start, opens entry 13 from the world map; a test run before has left the level running. */
	static void toLevel13() {
		// A level left running by an earlier test is reused as it is.
		if (GameCanvas.state == 2)
			return;
		Phone.toWorldMap();
		for (int i = 0; i < 35; i++)
			GameCanvas.worldMap[i].completed = i < 13;
		GameCanvas.currentLevel = 13;
		Phone.key(Phone.FIRE);
		Phone.waitState(2);
	}

	@Test
	public void flyerHoldsTheRunnerAtItsGrabPoint() {
		toLevel13();
		// run right and jump into the flyer; it catches the runner, then holds it at the next frame's grab point
		Phone.waitFor("the flyer's hold", () -> {
			Flyer f = Phone.entity(Flyer.class);
			if (f != null && f.attached) // no key while caught: FIRE would let go
				return RunnerController.velocityX == 0 && RunnerController.velocityY == 0;
			int x = RunnerController.currentPosX;
			// From 500 it jumps while grounded, and past 600 it goes back LEFT: the flyer is at
			// 560.
			GameCanvas.instance.keyPressed(x > 600 ? Phone.LEFT : x > 500 && RunnerController.grabbedLane != -1 ? Phone.FIRE : Phone.RIGHT);
			Phone.sleep(100);
			return false;
		});
		synchronized (GameCanvas.instance) {
			Flyer f = Phone.entity(Flyer.class);
			// The grab point comes from the frame the flyer draws next, read under the canvas lock
			// between ticks.
			AnimFrame next = Flyer.smallAnim.cells[f.state][f.frame % Flyer.smallAnim.frameCounts[f.state]];
			assertEquals("held at the grab point's x", f.posX + next.pointX[0] + Flyer.halfWidth, RunnerController.currentPosX);
			assertEquals("held at the grab point's y", f.posY + next.pointY[0] + Flyer.halfHeight, RunnerController.laneY);
		}
	}

	@Test
	public void monstersOfTwoKindsKeepTheirOwn() {
		toLevel13();
		synchronized (GameCanvas.instance) {
			// Two kinds are loaded at once, and each must keep its own images.
			Monster.loadImages(29);
			Monster.loadImages(32);
			// Placed on the ground: y is viewHeight minus the ground height at x.
			Monster walker = new Monster(100, GameCanvas.viewHeight - GameCanvas.heightMap[0][100], 29);
			new Monster(200, GameCanvas.viewHeight - GameCanvas.heightMap[0][200], 32);
			// a walker's attack animation ends it; only kind 32 flies off (state 3) after it
			walker.setState(1);
			// The attack animation gets at most 50 frames to end.
			for (int i = 0; i < 50 && walker.state == 1; i++)
				walker.drawAnimated();
			assertEquals(-1, walker.state);

			// the level's end unloads every kind: the next level's monsters load theirs again
			Monster.unloadImages();
			Monster.loadImages(29);
			assertNotNull(Monster.imageSets);
			assertNotNull(Monster.imageSets[0]);
			Monster.unloadImages();
		}
	}

	@Test
	public void comboPickupWhileADroppedGhostFliesOff() {
		toLevel13();
		int ticks;
		synchronized (GameCanvas.instance) {
			for (int i = 0; i < 3; i++)
				RunnerController.triggerEvent(6);
			// Set so that takeHit counts this hit.
			RunnerController.canBeHit = true;
			RunnerController.takeHit(0); // a hit drops one of the three ghosts, which flies off
			assertTrue(RunnerController.trailVisible);
			RunnerController.triggerEvent(6);
			// The new pickup comes while the dropped ghost still flies, bringing the count back to
			// 3.
			assertEquals(3, RunnerController.comboCount);
			ticks = GameCanvas.stateTicks;
		}
		// The game must keep ticking: more than 10 further ticks pass.
		Phone.waitFor("the game going on", () -> GameCanvas.stateTicks > ticks + 10);
	}
}
