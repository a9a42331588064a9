import static org.junit.Assert.*;

import org.junit.Test;

/** The pause menu of a level: resume, sound on/off, quit to the map, quit to the main menu. (It has no "restart" item.) */
public class PauseTest {
	/** Opens the pause menu and waits until its box has grown and it takes keys. */
	static void pause() {
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitState(4);
		Phone.ready();
	}

	static void choose(int item) {
		for (int i = 0; i < item; i++)
			Phone.key(Phone.DOWN);
		assertEquals(item, GameCanvas.menuCursor);
		Phone.key(Phone.FIRE);
	}

	@Test
	public void pauseMenu() {
		Phone.toLevel();
		Phone.sleep(500);

		// the game stands still while paused; resume goes back to the level
		pause();
		int x = RunnerController.currentPosX;
		Phone.sleep(500);
		assertEquals(x, RunnerController.currentPosX);
		choose(0);
		Phone.waitState(2);

		// the sound item toggles the sound, the back key resumes
		pause();
		boolean sound = GameCanvas.toggles[0];
		choose(1);
		assertEquals(!sound, GameCanvas.toggles[0]);
		Phone.key(Phone.FIRE);
		assertEquals(sound, GameCanvas.toggles[0]);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitState(2);

		// quit level: the confirmation dialog, then the map with the entry not completed
		pause();
		choose(3);
		Phone.waitState(7);
		Phone.press(Phone.FIRE);
		Phone.waitState(9);
		assertFalse(GameCanvas.worldMap[0].completed);
		assertEquals(0, GameCanvas.currentLevel);

		// main menu: the confirmation dialog, then the main menu
		Phone.toLevel();
		Phone.sleep(500);
		pause();
		choose(4);
		Phone.waitState(7);
		Phone.press(Phone.FIRE);
		Phone.waitState(3);
		assertEquals(0, MenuScreen.menuState);
	}
}
