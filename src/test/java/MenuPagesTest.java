import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Main menu pages: help (pages and scrolling), about (name, version, vendor) and exit (ends the MIDlet). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuPagesTest {

	@BeforeClass
	public static void toMenu() {
		Phone.toMainMenu();
	}

	/** The texts of one frame of the screen (Phone.screenText) once the menu's opening animation is over. */
	static String screenText() {
		// Read only after the opening animation, so the frame is fully drawn.
		Phone.waitFor("menu drawn", () -> !GameCanvas.animating);
		return Phone.screenText();
	}

	static void openMainMenuItem(int item) {
		assertEquals("on the main menu", 0, MenuScreen.menuState);
		// At most 7 RIGHT presses bring the cursor to the item.
		for (int i = 0; i < 7 && MenuScreen.cursor != item; i++)
			Phone.key(Phone.RIGHT);
		Phone.key(Phone.FIRE);
	}

	@Test
	public void a_helpPagesTurnAndScroll() {
		// a page longer than the screen (as in a wordier language): the second page's text
		StringBuilder text = new StringBuilder();
		// 80 words, more than the screen shows at once.
		for (int i = 0; i < 80; i++)
			text.append("w").append(i).append(' ');
		// Text 27 is the body shown on the help's second page.
		Strings.texts[27] = text.toString().trim();
		openMainMenuItem(2);
		assertEquals(3, MenuScreen.menuState);
		assertTrue(screenText().contains(Strings.get(24)));
		Phone.key(Phone.DOWN); // the first page fits: no scrolling
		assertEquals(0, MenuScreen.scrollPos);

		Phone.key(Phone.RIGHT);
		String page = screenText();
		assertTrue(page.contains(Strings.get(26)));
		assertTrue(page.contains("|w0 "));
		// Scrolling stops at lineCount - visibleLines, and one DOWN more than that checks the
		// stop.
		int end = MenuScreen.lineCount - MenuScreen.visibleLines;
		assertTrue(end > 0);
		for (int i = 0; i <= end; i++)
			Phone.key(Phone.DOWN);
		assertEquals(end, MenuScreen.scrollPos);
		page = screenText();
		assertFalse(page.contains("|w0 "));
		assertTrue(page.contains("w79|"));
		Phone.key(Phone.UP);
		assertEquals(end - 1, MenuScreen.scrollPos);

		// turning the page starts it at the top; left from the first page wraps to the last
		Phone.key(Phone.LEFT);
		assertEquals(0, MenuScreen.scrollPos);
		// LEFT from the first page wraps to the last page, which shows text 38.
		Phone.key(Phone.LEFT);
		assertTrue(screenText().contains(Strings.get(38)));
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(0, MenuScreen.menuState);
		assertEquals(2, MenuScreen.cursor);
	}

	@Test
	public void b_aboutShowsNameVersionVendor() {
		openMainMenuItem(4);
		assertEquals(5, MenuScreen.menuState);
		String page = screenText();
		assertTrue(page, page.contains(GameCanvas.appName));
		assertTrue(page, page.contains(GameCanvas.appVersion));
		assertTrue(page, page.contains(GameCanvas.appVendor));
		assertFalse(page, page.contains("(X)") || page.contains("(Y)"));
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(0, MenuScreen.menuState);
	}

	@Test
	public void c_exitAsksThenEndsTheMidlet() throws Exception {
		openMainMenuItem(6);
		assertEquals(7, MenuScreen.menuState);
		assertTrue(screenText().contains(Strings.get(134)));
		// "No" goes back to the menu
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(0, MenuScreen.menuState);
		assertEquals(6, MenuScreen.cursor);
		Phone.key(Phone.FIRE);
		assertEquals(7, MenuScreen.menuState);

		// "Yes" shows the goodbye page, which stops the sound; its Exit key ends the MIDlet at once
		Phone.key(Phone.FIRE);
		assertTrue(GameCanvas.exiting);
		assertTrue(screenText().contains(Strings.get(173)));
		// toggles[0] is off, so the sound has stopped.
		assertFalse(GameCanvas.toggles[0]);
		// The MIDlet's destroyed field is read by reflection, to check that the MIDlet ended.
		java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		assertFalse((Boolean) destroyed.get(SushiMania.midlet));
		Phone.key(Phone.SOFT_RIGHT);
		assertTrue((Boolean) destroyed.get(SushiMania.midlet));
	}
}
