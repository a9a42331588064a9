import static org.junit.Assert.*;

import org.junit.Test;

/** From a fresh start to the title: logo, language choice, sound question, title with its prompt. */
public class StartTest {
	@Test
	public void startsThroughLanguageAndSoundToTitle() {
		Phone.start();
		Phone.waitState(0);
		assertFalse(Strings.getInstance().hasLanguage());
		// the MIDlet's properties from SushiMania.jad reached the canvas
		assertEquals("SushiMania", GameCanvas.appName);
		assertEquals("1.0.0", GameCanvas.appVersion);
		assertEquals("SushiMania Developers", GameCanvas.appVendor);

		// no language saved: the logo leaves for the language choice
		Phone.waitState(-20);
		Phone.key(Phone.FIRE);
		Phone.waitState(-10);
		assertTrue(Phone.screenText().contains(Strings.get(153)));
		Phone.key(Phone.FIRE);
		Phone.waitState(1);
		assertTrue(GameCanvas.toggles[0]);

		// the title's prompt blinks: it shows within a few frames
		String prompt = Strings.get(172);
		Phone.waitFor("title prompt", () -> Phone.screenText().contains(prompt));
		Phone.key(Phone.FIRE);
		Phone.waitState(3);
		assertEquals(0, MenuScreen.menuState);
	}
}
