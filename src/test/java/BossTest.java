import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Boss entries: the door of the first map leads to the boss map, head hits beat the boss; the last boss shows the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {
	static Boss boss() {
		return Phone.entity(Boss.class);
	}

	/** From the map: opens the entry, plays it by keys to its door, then fights the boss until the level is left. */
	static void playBossEntry(int entry) {
		// Completes exactly the entries before this one, so this entry is open and every later one
		// stays closed.
		for (int i = 0; i < 35; i++)
			GameCanvas.worldMap[i].completed = i < entry;
		GameCanvas.currentLevel = entry;
		Phone.key(Phone.FIRE);
		Phone.waitState(2);
		// A boss entry plays its own map, then its world's boss map.
		assertArrayEquals(new int[] { entry, 52 + entry / 6 }, GameCanvas.selectedLevel);

		// run to the door at 1400: jump the gap at 960 and now and then before it; a runner that jumped past the
		// door goes back to it; a lost life is retried (free on the first map)
		GameCanvas canvas = GameCanvas.instance;
		// levelIndex turns 1 once the door is passed. 1500 ticks of 100 ms bound the run.
		for (int i = 0; GameCanvas.levelIndex == 0; i++) {
			assertTrue("door not reached", i < 1500);
			int x = RunnerController.currentPosX;
			boolean ground = RunnerController.grabbedLane != -1;
			// deathPhase 10 is the game-over box, and FIRE on it retries.
			if (RunnerController.deathPhase == 10)
				canvas.keyPressed(Phone.FIRE);
			else if (Turret.phase == -1 && ground && (x > 890 && x < 960 || i % 8 == 0 && x < 1300))
				canvas.keyPressed(Phone.FIRE);
			else if (Turret.phase == -1 && i % 2 == 0)
				canvas.keyPressed(x > 1420 ? Phone.LEFT : Phone.RIGHT);
			Phone.sleep(100);
		}
		// the black wipe loaded the boss map; the runner comes out of the exit door
		Phone.waitFor("boss map", () -> GameCanvas.state == 2 && GameCanvas.selectedLevel[GameCanvas.levelIndex] == 52 + entry / 6);
		Phone.waitFor("out of the door", () -> Turret.phase == -1);

		// the fight: run under the boss and jump into it (Boss.checkHeadHit). The boss map has no food, so the
		// energy is kept full: the fight is about the hits.
		boolean seen = false;
		// nextState 2 keeps the loop going through a state change that is still pending.
		for (int i = 0; GameCanvas.state == 2 || GameCanvas.nextState == 2; i++) {
			assertTrue("boss not beaten, hits left " + Boss.remainingHits, i < 900);
			RunnerController.energy = 17;
			Boss boss = boss();
			boolean ground = RunnerController.grabbedLane != -1;
			// With no boss yet, this walks right every other tick. While the boss's state is above
			// 0, it presses nothing.
			if (boss == null || boss.state > 0) {
				if (boss == null && i % 2 == 0)
					canvas.keyPressed(Phone.RIGHT);
			} else {
				if (!seen)
					assertEquals(entry == 34 ? 5 : 3, Boss.remainingHits);
				seen = true;
				// The boss's screen x is turned into level x, minus the runner's x. Within 30 px,
				// a jump hits it.
				int dx = boss.screenX + RunnerController.scrollX - RunnerController.currentPosX;
				if (ground && Math.abs(dx) < 30)
					canvas.keyPressed(Phone.FIRE);
				else if (ground && i % 2 == 0)
					canvas.keyPressed(dx > 0 ? Phone.RIGHT : Phone.LEFT);
			}
			Phone.sleep(100);
		}
		assertEquals(0, Boss.remainingHits);
	}

	/** From a fresh start or the map to the world map. */
	static void toMap() {
		// The tests share one running game, so the walk to the map is needed only on a fresh start
		// or away from the map.
		if (SushiMania.midlet == null || GameCanvas.state != 9)
			Phone.toWorldMap();
	}

	/**
	 * b_ runs after a_ (name order) and starts from the map that a_ leaves.
	 */
	@Test
	public void b_lastBossShowsTheEnding() {
		toMap();
		playBossEntry(34);

		// the ending: its text pages (split by "|"), FIRE turns them, after the last one the main menu
		Phone.waitState(12);
		// The ending may have released worldMap, so the save is reloaded to check the completion.
		assertTrue(GameCanvas.worldMap == null || GameCanvas.worldMap[34].completed);
		GameCanvas.loadWorldMap();
		assertTrue(GameCanvas.worldMap[34].completed);
		String text = GameCanvas.endingText;
		assertEquals(Strings.get(128 + GameCanvas.endingType()), text);
		int pages = text.split("\\|").length;
		assertTrue(pages > 1);
		// System.err is captured because leaving the ending must print nothing.
		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		System.setErr(new PrintStream(errors, true));
		try {
			// endingPage counts from 0, and each FIRE before the last page turns one page.
			for (int page = 1; page < pages; page++) {
				Phone.key(Phone.FIRE);
				assertEquals(12, GameCanvas.state);
				assertEquals(page, GameCanvas.endingPage);
			}
			Phone.key(Phone.FIRE);
			Phone.waitState(3);
			Phone.sleep(300);
		} finally {
			System.setErr(err);
		}
		assertEquals(0, MenuScreen.menuState);
		assertEquals("errors while leaving the ending", "", errors.toString());
	}

	@Test
	public void a_bossCompletesItsEntry() {
		toMap();
		playBossEntry(5);
		// back on the map with the entry completed; a first boss beaten unlocks character 2
		Phone.waitFor("map", () -> GameCanvas.state == 9 || GameCanvas.state == 7);
		assertTrue("entry 5 completed", GameCanvas.worldMap[5].completed);
		assertTrue(WorldMap.isOpen(6));
		Phone.waitState(7);
		assertEquals(4, GameCanvas.dialogStyle);
		assertTrue(GameCanvas.unlocked[2]);
		Phone.press(Phone.FIRE);
		Phone.waitState(9);
	}
}
