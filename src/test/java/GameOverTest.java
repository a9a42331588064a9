import static org.junit.Assert.*;

import org.junit.Test;

/** Game over (map 0): falling into the gap ends the run; FIRE retries the level, the back key quits to the map. */
public class GameOverTest {
	/** Runs right, jumping over the obstacle at 560, then slowly (braking with LEFT) into the gap at 960 until game over. */
	static void fallIntoTheGap() {
		Phone.waitFor("the game over", () -> {
			int x = RunnerController.currentPosX, vx = RunnerController.velocityX;
			boolean grounded = RunnerController.grabbedLane != -1;
			// Past 620 it presses only while grounded: LEFT above 15 px per tick, RIGHT below 8,
			// keeping a slow run into the gap. Key 0 means no key.
			int key = x < 620 ? (x > 460 && x < 500 && grounded ? Phone.FIRE : Phone.RIGHT) : !grounded ? 0 : vx > 15 ? Phone.LEFT : vx < 8 ? Phone.RIGHT : 0;
			// Keys are pressed only while alive, because a key on the game-over box would choose
			// one of its options.
			if (RunnerController.deathPhase == 0 && key != 0)
				GameCanvas.instance.keyPressed(key);
			Phone.sleep(100);
			return RunnerController.deathPhase == 10;
		});
		// The gap spans 960..1007, and a runner falling into it stays within 940..1030.
		assertTrue("fell in the gap", RunnerController.currentPosX >= 940 && RunnerController.currentPosX < 1030);
		assertEquals(2, GameCanvas.state);
		Phone.waitFor("the game-over box shown", () -> !GameCanvas.busy);
	}

	@Test
	public void retryRestartsTheLevelAndBackQuitsToTheMap() {
		Phone.toLevel();

		fallIntoTheGap();
		Phone.key(Phone.RIGHT); // ignored on the game-over box
		// RIGHT leaves the game-over box up.
		assertEquals(10, RunnerController.deathPhase);

		// retry: the level starts again at its beginning and takes keys again
		Phone.key(Phone.FIRE);
		Phone.waitFor("the restart", () -> RunnerController.deathPhase == 0 && RunnerController.grabbedLane == 0);
		assertEquals(2, GameCanvas.state);
		// 17 is full energy after the restart.
		assertEquals(17, RunnerController.energy);
		int x0 = RunnerController.currentPosX;
		assertTrue("back at the start", x0 < 100);
		// (a press within two ticks of the retry can be dropped: turnCounter outlives the restart)
		for (int i = 0; i < 5 && RunnerController.currentPosX <= x0; i++)
			Phone.key(Phone.RIGHT);
		assertTrue("RIGHT runs again after the retry", RunnerController.currentPosX > x0);

		// quit: the back key leaves for the world map, entry 0 still not completed
		fallIntoTheGap();
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitState(9);
		assertFalse(GameCanvas.worldMap[0].completed);
		// best stays 0 because a game over records no progress.
		assertEquals(0, GameCanvas.worldMap[0].best);
		assertEquals(0, GameCanvas.currentLevel);
		assertFalse(WorldMap.isOpen(1));
	}
}
