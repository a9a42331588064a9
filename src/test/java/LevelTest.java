import static org.junit.Assert.*;

import org.junit.Test;

/** A level (map 0): the runner runs, jumps, lands on both ground layers, collects coins and bounces off the obstacle. */
public class LevelTest {
	/** Keeps pressing the key, about once a tick, until the condition holds. */
	static void hold(int key, String what, Phone.Condition condition) {
		Phone.waitFor(what, () -> {
			// Checked before pressing, so a condition already met costs no extra key.
			if (condition.holds())
				return true;
			GameCanvas.instance.keyPressed(key);
			Phone.sleep(100);
			return condition.holds();
		});
	}

	static void assertOnGround(int layer) {
		int x = RunnerController.currentPosX;
		assertEquals("standing on layer " + layer, layer, RunnerController.grabbedLane);
		// The feet's y is viewHeight minus the layer's height at x.
		assertEquals("feet on layer " + layer + " at x " + x, GameCanvas.viewHeight - GameCanvas.heightMap[layer][x], RunnerController.laneY);
	}

	@Test
	public void runJumpLandCollectAndBounceOffTheObstacle() {
		Phone.toLevel();
		Phone.waitFor("the runner on the ground", () -> RunnerController.grabbedLane == 0);
		int x0 = RunnerController.currentPosX;

		// RIGHT runs; the coins up at 88 along the way are out of reach on the ground
		hold(Phone.RIGHT, "running to x 250", () -> RunnerController.currentPosX > 250);
		assertTrue(RunnerController.currentPosX > x0);
		assertOnGround(0);
		assertEquals(0, RunnerController.levelCoins);

		// FIRE jumps: airborne and going up, then it lands on the upper platform (300..555 at 88) among the coins
		int groundY = RunnerController.laneY;
		Phone.key(Phone.FIRE);
		// Lane -1 means airborne.
		Phone.waitFor("the jump", () -> RunnerController.grabbedLane == -1);
		// This is screen y, so smaller is higher.
		assertTrue("going up", RunnerController.laneY < groundY);
		hold(Phone.RIGHT, "landing on the platform", () -> RunnerController.grabbedLane == 1);
		assertOnGround(1);
		assertEquals(1, RunnerController.lane);
		assertTrue("coins collected", RunnerController.levelCoins > 0);

		// off the platform's end (past the obstacle at 560) down onto the lower layer; the obstacle reaches up to
		// the platform and a fall onto it can throw the runner about a while: its energy is kept for the hit below
		hold(Phone.RIGHT, "landing below", () -> {
			RunnerController.energy = 17;
			return RunnerController.currentPosX > 580 && RunnerController.grabbedLane == 0;
		});
		assertOnGround(0);

		// back LEFT into the obstacle: it costs 2 energy and throws the runner back right and up
		int energy = RunnerController.energy;
		hold(Phone.LEFT, "the obstacle's hit", () -> RunnerController.energy < energy);
		// The obstacle costs exactly 2 energy.
		assertEquals(energy - 2, RunnerController.energy);
		Phone.waitFor("the knock-back", () -> RunnerController.velocityX > 0 && RunnerController.velocityY > 0);
		// Thrown back right: the runner does not pass through the obstacle.
		assertTrue("still right of the obstacle", RunnerController.currentPosX > 560);
		assertEquals(0, RunnerController.deathPhase);
	}
}
