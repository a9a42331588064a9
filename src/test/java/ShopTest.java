import static org.junit.Assert.*;

import org.junit.Test;

/** The character shop (main menu, Play, Characters): choosing, buying and the refusal for too few coins. */
public class ShopTest {
	@Test
	public void shopChoosesBuysAndRefuses() {
		Phone.toPlayMenu(); // the first Play shows character 0's unlock
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // Characters
		assertEquals(9, MenuScreen.menuState);
		Phone.press(Phone.RIGHT); // character 1, locked
		assertFalse(GameCanvas.unlocked[1]);
		int price = MenuScreen.prices[1];

		// too few coins: the price dialog, then the refusal (text 135), nothing taken
		RunnerController.coins = price - 1;
		Phone.press(Phone.FIRE);
		assertEquals(7, GameCanvas.state);
		assertEquals(6, GameCanvas.dialogStyle);
		Phone.press(Phone.FIRE);
		assertEquals(7, GameCanvas.state);
		assertEquals(8, GameCanvas.dialogStyle);
		assertEquals(price - 1, RunnerController.coins);
		assertFalse(GameCanvas.unlocked[1]);
		Phone.press(Phone.FIRE);
		assertEquals(3, GameCanvas.state);
		assertEquals(9, MenuScreen.menuState);

		// enough coins: the price is taken and the character unlocked (unlock message)
		RunnerController.coins = price + 50;
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(4, GameCanvas.dialogStyle);
		assertEquals(50, RunnerController.coins);
		assertTrue(GameCanvas.unlocked[1]);
		Phone.press(Phone.FIRE);
		assertEquals(3, GameCanvas.state);

		// choosing the unlocked character loads it and goes back to the Play menu
		assertEquals(0, RunnerController.characterId);
		Phone.press(Phone.FIRE);
		assertEquals(5, GameCanvas.dialogStyle);
		assertEquals(1, RunnerController.characterId);
		Phone.press(Phone.FIRE);
		assertEquals(3, GameCanvas.state);
		assertEquals(1, MenuScreen.menuState);
		assertEquals(50, RunnerController.coins);
	}
}
