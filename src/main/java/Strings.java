/** The texts of the chosen language, by id, and the languages shipped under /lang. */
public final class Strings {
	private static Strings instance;
	public static String[] texts;
	private final String[] names;

	private Strings() {
		// Read once, on the first getInstance(). Empty when the file is missing.
		names = LanguageLoader.readLines("/lang/languages.txt", null);
	}

	public static final Strings getInstance() {
		if (instance == null)
			instance = new Strings();
		return instance;
	}

	public static final String get(int id) {
		// Null until LanguageLoader.load has run.
		return texts[id];
	}

	/** Whether a language was chosen before: the choice is kept in the record store "kb_lang". */
	public final boolean hasLanguage() {
		return SaveStore.readRecord("kb_lang") != null;
	}

	public final int defaultLanguage() {
		// Call only when hasLanguage() is true; otherwise the record is null.
		return SaveStore.readRecord("kb_lang")[0];
	}

	public final String[] languageNames() {
		return names;
	}

	public final int languageCount() {
		return names.length;
	}

	/** The index of the named language in GameCanvas.selectNames' order: English, French, German, Italian, Spanish. */
	public final int indexOf(String name) {
		// Exact, case-sensitive match. Returns -1 when the name is not listed.
		for (int i = 0; i < names.length; i++)
			if (names[i].equals(name))
				return i;
		return -1;
	}
}
