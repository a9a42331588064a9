import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Progress, coins, a bought character and the option toggles survive a new start of the game (a new GameCanvas). */
public class SaveLoadTest {
	@Test
	public void progressCoinsCharacterAndTogglesSurviveARestart() {
		// first start with no records: the game reaches the main menu with defaults
		Phone.toMainMenu();
		assertNull(SaveStore.readRecord("kb_save"));
		assertNull(SaveStore.readRecord("kb_worldmap"));
		assertEquals(0, RunnerController.coins);
		assertFalse(GameCanvas.worldMap[0].completed);

		// progress: play entry 0 and end it at 40 % (as Explosion ends a level), back on the map
		Phone.toLevel(); // Play (character 0's unlock message), Adventure, entry 0
		synchronized (GameCanvas.instance) {
			RunnerController.progress = 40;
			GameCanvas.worldReturnCode = 1;
			GameCanvas.setState(5);
		}
		Phone.waitState(5);
		Phone.press(Phone.FIRE);
		Phone.waitState(9);
		assertEquals(40, GameCanvas.worldMap[0].best);
		int level = GameCanvas.currentLevel;

		// from the map's pause menu back to the main menu, then buy and choose character 3
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(4);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.waitState(3);
		assertEquals(0, MenuScreen.menuState);
		RunnerController.coins = 1000;
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // Characters
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE); // buy
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE); // choose
		Phone.press(Phone.FIRE);
		assertEquals(3, RunnerController.characterId);
		assertEquals(500, RunnerController.coins);

		// options: both toggles off, leaving the options saves them
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(2, MenuScreen.menuState);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertFalse(GameCanvas.toggles[0] || GameCanvas.toggles[1]);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, MenuScreen.menuState);

		// a new start: memory back to defaults, then the MIDlet's new GameCanvas loads the records
		synchronized (GameCanvas.instance) {
			RunnerController.coins = 0;
			RunnerController.characterId = 0;
			Arrays.fill(GameCanvas.unlocked, false);
			Arrays.fill(GameCanvas.toggles, true);
			GameCanvas.currentLevel = -1;
			new GameCanvas();
			GameCanvas.worldMap = null;
		}
		assertEquals(500, RunnerController.coins);
		assertEquals(3, RunnerController.characterId);
		assertTrue(GameCanvas.unlocked[0] && GameCanvas.unlocked[3]);
		assertFalse(GameCanvas.unlocked[1]);
		assertFalse(GameCanvas.toggles[0] || GameCanvas.toggles[1]);
		Phone.waitState(-10);
		Phone.press(Phone.FIRE);
		Phone.waitState(1);
		Phone.press(Phone.FIRE);
		Phone.waitState(3);
		assertEquals(40, GameCanvas.worldMap[0].best);
		assertTrue(GameCanvas.worldMap[0].completed);
		assertFalse(GameCanvas.worldMap[1].completed);
		assertEquals(level, GameCanvas.currentLevel);
	}
}
