import static org.junit.Assert.*;

import org.junit.Test;

/** GameCanvas.computeProgress (the percent of the stats page and the unlocks) and endingType (which ending the last boss shows). */
public class ProgressTest {
	static WorldEntry[] map() {
		GameCanvas.worldMap = null;
		GameCanvas.loadWorldMap();
		return GameCanvas.worldMap;
	}

	/** The map and unlocks of a new game (both tests share one JVM and the saved map). */
	static WorldEntry[] fresh() {
		Phone.start();
		Phone.waitState(-20);
		WorldEntry[] map = map();
		for (int i = 0; i < 35; i++) {
			map[i].completed = false;
			map[i].best = 0;
		}
		java.util.Arrays.fill(GameCanvas.unlocked, false);
		return map;
	}

	@Test
	public void progressCountsBestsEntriesAndUnlocks() {
		WorldEntry[] map = fresh();
		assertEquals(0, GameCanvas.computeProgress());
		assertEquals("0%", GameCanvas.progressText);

		// kind <= 1: best/25 with tenths; completing such an entry adds nothing by itself
		map[0].best = 33; // kind 0
		map[2].best = 40; // kind 1
		map[0].completed = true;
		assertEquals(209, GameCanvas.computeProgress());
		assertEquals("2.9%", GameCanvas.progressText);

		// kind >= 2: one point when completed, its best does not count; one point per unlock 1..11 (0 is the start character)
		map[1].completed = true; // kind 2
		map[5].completed = true; // kind 3
		map[4].best = 100; // kind 2, not completed
		GameCanvas.unlocked[0] = true;
		GameCanvas.unlocked[1] = true;
		GameCanvas.unlocked[11] = true;
		assertEquals(609, GameCanvas.computeProgress());
		assertEquals("6.9%", GameCanvas.progressText);
	}

	@Test
	public void endingTypeByPercent() {
		// everything: 18 levels at 100 % (72) + 17 bonus and boss entries + 11 unlocks = 100 %
		WorldEntry[] map = fresh();
		for (int i = 0; i < 35; i++) {
			map[i].completed = true;
			map[i].best = 100;
		}
		for (int i = 1; i < 12; i++)
			GameCanvas.unlocked[i] = true;
		assertEquals(2, GameCanvas.endingType());
		assertNull(GameCanvas.worldMap); // endingType saves the map and lets it go

		// 99 %: one unlock missing
		GameCanvas.unlocked[11] = false;
		assertEquals(1, GameCanvas.endingType());

		// 71 % and 70.x %: no unlocks, no bonus entries; the saved bests come back
		for (int i = 1; i < 12; i++)
			GameCanvas.unlocked[i] = false;
		map = map();
		assertEquals(100, map[0].best);
		for (int i = 0; i < 35; i++)
			map[i].completed = map[i].kind <= 1;
		map[0].best = 75; // 1775 / 25 = 71
		assertEquals(1, GameCanvas.endingType());
		map = map();
		map[0].best = 74; // 70.9 %
		assertEquals(0, GameCanvas.endingType());
		map();
		GameCanvas.computeProgress();
		assertEquals("70.9%", GameCanvas.progressText);
	}
}
