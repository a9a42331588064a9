import java.util.Vector;

/** Loads a language's texts (the file <path>/<index>.txt, one text a line, line n holding text id n) and keeps the choice. */
public final class LanguageLoader {

	public static final void load(String path, String encoding, int index) {
		Strings.texts = readLines(path + "/" + index + ".txt", encoding);
		// Kept as one byte, so an index above 127 reads back negative.
		SaveStore.writeRecord("kb_lang", new byte[] { (byte) index });
	}

	public static final String[] readLines(String file, String encoding) {
		String text;
		try {
			// A null encoding means UTF-8. A missing or unreadable file gives an empty array
			// instead of an exception.
			text = new String(Resources.readResource(file), encoding == null ? "UTF-8" : encoding);
		} catch (Exception e) {
			return new String[0];
		}
		Vector lines = new Vector();
		int start = 0;
		int end;
		// Splits on '\n' only, so a '\r' stays at each line's end. A final newline adds no empty
		// line.
		while ((end = text.indexOf('\n', start)) >= 0) {
			lines.addElement(text.substring(start, end));
			start = end + 1;
		}
		if (start < text.length())
			lines.addElement(text.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
