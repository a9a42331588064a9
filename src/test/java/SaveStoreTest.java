/*
 * Saves both RMS records from fields spread over GameCanvas, RunnerController and the world map
 * entries. It then wipes those fields in memory and loads the records back. The methods run in
 * name order, so the empty-store case comes first. The round trip later relies on values the first
 * method left behind.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** SaveStore: both records ("kb_save", "kb_worldmap") round trip through RMS; no record leaves the defaults. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveStoreTest {
	static {
		Phone.start(); // RMS needs the emulator; its record store starts empty
		// Makes an empty 35-entry array before initData when no earlier test in this JVM has set
		// up the map, since both methods index entries up to 34.
		if (GameCanvas.worldMap == null) {
			GameCanvas.worldMap = new WorldEntry[35];
			WorldMap.initData();
		}
	}

	/**
	 * Each field is set to a value unlike its default, so a load that wrongly overwrote anything
	 * without a record would show up here.
	 */
	@Test
	public void a_noRecordLeavesDefaults() {
		RunnerController.coins = 77;
		GameCanvas.unlocked[2] = true;
		GameCanvas.currentLevel = 3;
		GameCanvas.worldMap[1].best = 12;
		assertFalse(SaveStore.loadSlot("kb_save"));
		assertFalse(SaveStore.loadSlot("kb_worldmap"));
		assertEquals(77, RunnerController.coins);
		assertTrue(GameCanvas.unlocked[2]);
		assertEquals(3, GameCanvas.currentLevel);
		assertEquals(12, GameCanvas.worldMap[1].best);
	}

	@Test
	public void b_bothRecordsRoundTrip() {
		// an older record first, so the save replaces it
		assertTrue(SaveStore.saveSlot("kb_save"));
		assertTrue(SaveStore.saveSlot("kb_worldmap"));

		// Every value differs from what the clearing step below writes, so each assertion after
		// the load can only pass if that value came from a record.
		GameCanvas.reservedSwitch = true;
		RunnerController.coins = 12345;
		GameCanvas.unlocked[0] = GameCanvas.unlocked[11] = true;
		GameCanvas.unlocked[2] = false;
		GameCanvas.levelStatsBase[4] = 321;
		GameCanvas.speedSetting[0] = 2;
		GameCanvas.toggles[1] = false;
		GameCanvas.worldIndex = 2;
		RunnerController.characterId = 7;
		GameCanvas.dailyCount = 3;
		GameCanvas.lastDay = 1105;
		GameCanvas.currentLevel = 9;
		GameCanvas.saveFlags[5] = true;
		GameCanvas.worldMap[8].completed = true;
		GameCanvas.worldMap[8].best = 88;
		GameCanvas.worldMap[34].flags[3] = true;
		assertTrue(SaveStore.saveSlot("kb_save"));
		assertTrue(SaveStore.saveSlot("kb_worldmap"));

		// clear in memory, then load
		GameCanvas.reservedSwitch = false;
		RunnerController.coins = 0;
		java.util.Arrays.fill(GameCanvas.unlocked, false);
		GameCanvas.levelStatsBase[4] = 0;
		GameCanvas.speedSetting[0] = 3;
		GameCanvas.toggles[1] = true;
		GameCanvas.worldIndex = 1;
		RunnerController.characterId = 0;
		GameCanvas.dailyCount = GameCanvas.lastDay = 0;
		GameCanvas.currentLevel = 0;
		GameCanvas.saveFlags[5] = false;
		// A brand-new map array means the completed, best and flag values checked below must come
		// from the "kb_worldmap" record.
		GameCanvas.worldMap = new WorldEntry[35];
		WorldMap.initData();
		assertTrue(SaveStore.loadSlot("kb_save"));
		assertTrue(SaveStore.loadSlot("kb_worldmap"));

		assertTrue(GameCanvas.reservedSwitch);
		assertEquals(12345, RunnerController.coins);
		// Loading "kb_save" also copies the coin count into lastCoins, though only coins was
		// saved.
		assertEquals(12345, GameCanvas.lastCoins);
		assertTrue(GameCanvas.unlocked[0] && GameCanvas.unlocked[11]);
		assertFalse(GameCanvas.unlocked[2] || GameCanvas.unlocked[1]);
		assertEquals(321, GameCanvas.levelStatsBase[4]);
		assertEquals(2, GameCanvas.speedSetting[0]);
		assertFalse(GameCanvas.toggles[1]);
		assertTrue(GameCanvas.toggles[0]);
		assertEquals(2, GameCanvas.worldIndex);
		assertEquals(7, RunnerController.characterId);
		assertEquals(3, GameCanvas.dailyCount);
		assertEquals(1105, GameCanvas.lastDay);
		assertEquals(9, GameCanvas.currentLevel);
		// saveFlags[0] is never set in this test, yet it must read true after the load.
		assertTrue(GameCanvas.saveFlags[0] && GameCanvas.saveFlags[5]);
		assertFalse(GameCanvas.saveFlags[1]);
		assertTrue(GameCanvas.worldMap[8].completed);
		assertEquals(88, GameCanvas.worldMap[8].best);
		assertFalse(GameCanvas.worldMap[7].completed);
		assertTrue(GameCanvas.worldMap[34].flags[3]);
		// The value 12 was set in a_noRecordLeavesDefaults and saved with the map here, so this
		// check depends on the fixed method order.
		assertEquals(12, GameCanvas.worldMap[1].best); // an entry left as it was
	}
}
