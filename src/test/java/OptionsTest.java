import static org.junit.Assert.*;

import org.junit.Test;

/** Options: sound and hint bubbles toggle on their keys and are saved to "kb_save". */
public class OptionsTest {

	@Test
	public void togglesAreSavedAndRestored() {
		Phone.toMainMenu();
		assertTrue(GameCanvas.toggles[0]);
		assertTrue(GameCanvas.toggles[1]);
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.FIRE);
		assertEquals(2, MenuScreen.menuState);

		// sound: right toggles it
		Phone.key(Phone.RIGHT);
		assertFalse(GameCanvas.toggles[0]);
		// hint bubbles: the next line, fire toggles it
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertFalse(GameCanvas.toggles[1]);
		assertFalse(GameCanvas.toggles[0]);

		// leaving the options saves them
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(0, MenuScreen.menuState);
		GameCanvas.toggles[0] = GameCanvas.toggles[1] = true;
		assertTrue(SaveStore.loadSlot("kb_save"));
		assertFalse(GameCanvas.toggles[0]);
		assertFalse(GameCanvas.toggles[1]);
	}
}
