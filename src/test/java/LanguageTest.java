import static org.junit.Assert.*;

import org.junit.Test;

/** The language choice: the list wraps, choosing French loads French texts and keeps the choice. */
public class LanguageTest {

	@Test
	public void choosesFrenchAndKeepsIt() {
		Phone.start();
		Phone.waitState(-20);
		int count = Strings.getInstance().languageCount();
		assertEquals(0, GameCanvas.menuCursor);
		Phone.key(Phone.UP);
		// UP from 0 wraps to the last language, and DOWN goes back to 0.
		assertEquals(count - 1, GameCanvas.menuCursor);
		Phone.key(Phone.DOWN);
		assertEquals(0, GameCanvas.menuCursor);
		int french = Strings.getInstance().indexOf("Fran\u00e7ais");
		// Bounded by count, so the search ends even if the cursor never reaches french.
		for (int i = 0; i < count && GameCanvas.menuCursor != french; i++)
			Phone.key(Phone.DOWN);

		Phone.key(Phone.FIRE);
		Phone.waitState(-10);
		String[] english = LanguageLoader.readLines("/lang/0.txt", null);
		assertEquals("Activer le son ?", Strings.get(153));
		// Also compared with the English file, so the text must have changed from English.
		assertNotEquals(english[153], Strings.get(153));
		// the choice is kept in the record store for the next start
		assertArrayEquals(new byte[] { (byte) french }, SaveStore.readRecord("kb_lang"));
		assertTrue(Strings.getInstance().hasLanguage());
		assertEquals(french, Strings.getInstance().defaultLanguage());
	}
}
