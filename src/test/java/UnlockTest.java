import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Earned characters: the unlock message (state 7, dialog style 4) shows once, and the unlock is saved. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnlockTest {
	/** The first Play earns character 0: shown once, saved in "kb_save". */
	@Test
	public void a_firstPlayUnlocksCharacter0Once() {
		Phone.toMainMenu();
		assertFalse(GameCanvas.unlocked[0]);
		Phone.press(Phone.FIRE);
		assertEquals(7, GameCanvas.state);
		assertEquals(4, GameCanvas.dialogStyle);
		assertTrue(GameCanvas.unlocked[0]);
		GameCanvas.unlocked[0] = false;
		assertTrue(SaveStore.loadSlot("kb_save"));
		assertTrue("saved", GameCanvas.unlocked[0]);
		Phone.press(Phone.FIRE);
		assertEquals(3, GameCanvas.state);
		assertEquals(1, MenuScreen.menuState);

		Phone.press(Phone.SOFT_RIGHT); // back to the main menu and Play again: no message
		assertEquals(0, MenuScreen.menuState);
		Phone.press(Phone.FIRE);
		Phone.sleep(500);
		assertEquals(1, MenuScreen.menuState);
		assertEquals(3, GameCanvas.state);
	}

	/** Finishing a kind-1 entry at 100 % earns character 1: the message shows on the way back to the map, once. */
	@Test
	public void b_fullEntryUnlocksCharacter1() {
		Phone.press(Phone.FIRE); // Play menu, first item: the world map
		Phone.waitState(9);
		GameCanvas.worldMap[0].completed = GameCanvas.worldMap[1].completed = true;
		GameCanvas.currentLevel = 2; // kind 1
		Phone.press(Phone.FIRE);
		Phone.waitState(2);
		synchronized (GameCanvas.instance) { // the level's end as Explosion makes it: score 100 %, end reached
			RunnerController.progress = 100;
			GameCanvas.worldReturnCode = 1;
			GameCanvas.setState(5);
		}
		Phone.waitState(5);
		Phone.press(Phone.FIRE);
		Phone.waitFor("unlock message", () -> GameCanvas.state == 7 && GameCanvas.nextState == -1);
		assertEquals(4, GameCanvas.dialogStyle);
		assertTrue(GameCanvas.unlocked[1]);
		assertTrue(GameCanvas.worldMap[2].completed);
		Phone.press(Phone.FIRE);
		Phone.waitState(9);
		Phone.sleep(500);
		assertEquals(9, GameCanvas.state);
	}
}
