import static org.junit.Assert.*;

import org.junit.Test;

/** The world map: opened from the menu, its cursor moves only over open entries, and FIRE plays the entry's map. */
public class WorldMapTest {
	/**
	 * Checks the cursor through GameCanvas.currentLevel, so a refused move shows up as the
	 * previous entry staying selected.
	 */
	static void press(int key, int expectedEntry, String why) {
		Phone.key(key);
		assertEquals(why, expectedEntry, GameCanvas.currentLevel);
	}

	@Test
	public void cursorStaysOnOpenEntriesAndFireStartsTheLevel() {
		Phone.toPlayMenu(); // the first time, character 0's unlock dialog shows
		assertEquals(1, MenuScreen.menuState);
		Phone.key(Phone.FIRE); // Adventure
		Phone.waitState(9);
		assertEquals(1, WorldMap.stage);
		assertEquals(0, GameCanvas.currentLevel);

		press(Phone.RIGHT, 0, "entry 1 is locked while entry 0 is not completed");
		// Completion is set directly rather than by playing. The later moves depend on it, since
		// an entry opens only once the entry before it is completed.
		for (int i = 0; i < 5; i++)
			GameCanvas.worldMap[i].completed = true; // set-up: entries 0-4 done
		press(Phone.DOWN, 5, "DOWN moves 5 entries on");
		press(Phone.RIGHT, 5, "entry 6 is locked while entry 5 is not completed");
		press(Phone.UP, 0, "UP moves 5 entries back");
		press(Phone.LEFT, 0, "no entry before the first");
		press(Phone.RIGHT, 1, "RIGHT moves to the open entry 1");

		Phone.key(Phone.FIRE);
		Phone.waitState(2);
		assertEquals(0, WorldMap.stage);
		assertArrayEquals("entry 1 plays map 1", new int[] { 1 }, GameCanvas.selectedLevel);
		assertEquals("map 1 loaded: its first object (type 1) at 560", 101, GameCanvas.tileMap[560]);
	}
}
