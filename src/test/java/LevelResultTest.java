import static org.junit.Assert.*;

import org.junit.Test;

/** Finishing map 0: the result screen, then back on the world map with entry 0 completed, its best saved, entry 1 open. */
public class LevelResultTest {
	@Test
	public void reachingTheGoalCompletesTheEntryAndSavesIt() {
		Phone.toLevel();

		// run right, jumping over the obstacle at 560 and the gap at 960, into the goal at 1400 (a fall is retried)
		Phone.waitFor("the result screen", () -> {
			int x = RunnerController.currentPosX;
			boolean grounded = RunnerController.grabbedLane != -1;
			if (GameCanvas.state == 2)
				GameCanvas.instance.keyPressed(RunnerController.deathPhase == 10 || grounded && (x > 460 && x < 500 || x > 880 && x < 930) ? Phone.FIRE : Phone.RIGHT);
			Phone.sleep(100);
			// 5 is the result screen.
			return GameCanvas.state == 5;
		});
		assertEquals(0, RunnerController.deathPhase);
		assertEquals("the goal's exit code", 1, GameCanvas.worldReturnCode);
		int progress = RunnerController.progress;
		assertTrue("progress " + progress, progress > 0 && progress <= 100);

		// FIRE waits until the goal has paid out all its coins.
		Phone.waitFor("the goal's animation", () -> Explosion.coinsToAward == 0);
		Phone.key(Phone.FIRE);
		Phone.waitState(9);
		assertTrue(GameCanvas.worldMap[0].completed);
		assertEquals(progress, GameCanvas.worldMap[0].best);
		int cursor = GameCanvas.currentLevel;
		assertTrue(WorldMap.isOpen(1));
		assertFalse(WorldMap.isOpen(2));

		// the record kb_worldmap holds it
		GameCanvas.worldMap[0].completed = false;
		GameCanvas.worldMap[0].best = 0;
		GameCanvas.currentLevel = 7;
		assertTrue(SaveStore.loadSlot("kb_worldmap"));
		assertTrue(GameCanvas.worldMap[0].completed);
		assertEquals(progress, GameCanvas.worldMap[0].best);
		assertEquals(cursor, GameCanvas.currentLevel);
		// Entry 1 is open but was never played.
		assertFalse(GameCanvas.worldMap[1].completed);
	}
}
