import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's fonts. Each font id is defined from a name such as "arial20b" (size 20, bold) and a colour,
 * and drawn with MIDP's own Font in that colour.
 */
public final class FontManager {
	private static FontManager instance;
	/**
	 * Font ids 0-3. Only entries made by define() have a font, so getHeight and drawString must be
	 * called on getFont(id), not on getInstance().
	 */
	private final FontManager[] fonts = new FontManager[4];
	private Font font;
	private int color;

	public static final FontManager getInstance() {
		if (instance == null)
			instance = new FontManager();
		return instance;
	}

	public final void define(int id, String name, int color) {
		FontManager defined = new FontManager();
		// The size is characters 5-6 of the name: "arial20b" gives 20, so the large bold font. A
		// name shorter than 7 characters, or with no digits there, throws. Sizes up to 16 give the
		// small font.
		int size = Integer.parseInt(name.substring(5, 7));
		defined.font = Font.getFont(Font.FACE_PROPORTIONAL, name.endsWith("b") ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
				size > 16 ? Font.SIZE_LARGE : Font.SIZE_SMALL);
		defined.color = color;
		fonts[id] = defined;
	}

	public final FontManager getFont(int id) {
		return fonts[id];
	}

	public final int getHeight() {
		return font.getHeight();
	}

	public final int getWidth(String text) {
		return font.stringWidth(text);
	}

	/** Draws the text; a vertically centred anchor is taken from the top. Returns the text's width. */
	public final int drawString(Graphics g, String text, int x, int y, int anchor) {
		// MIDP's drawString does not accept VCENTER. It is replaced by TOP, with y raised by half
		// the font height: 10 for a 20-pixel font.
		g.setFont(font);
		g.setColor(color);
		if ((anchor & Graphics.VCENTER) != 0) {
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
			y -= font.getHeight() >> 1;
		}
		// Adds the missing horizontal or vertical part, since MIDP rejects an anchor that sets
		// only one of them.
		if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0)
			anchor |= Graphics.LEFT;
		if ((anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM)) == 0)
			anchor |= Graphics.TOP;
		g.drawString(text, x, y, anchor);
		return font.stringWidth(text);
	}

	/** Draws the lines one under the other. Returns the height they take. */
	public final int drawList(Graphics g, Vector lines, int x, int y, int width, int anchor) {
		// The width argument is not used. Each line goes one font height below the previous one.
		for (int i = 0; i < lines.size(); i++)
			drawString(g, (String) lines.elementAt(i), x, y + i * font.getHeight(), anchor);
		return lines.size() * font.getHeight();
	}

	/** Breaks the text at spaces into lines no wider than width, and adds them to lines. */
	public final void wrap(Vector lines, String text, int width) {
		// A word wider than width still gets a line of its own. Empty text adds nothing. Running
		// spaces add empty words, which keep extra spaces inside a line.
		String line = "";
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf(' ', start);
			if (end < 0)
				end = text.length();
			String word = text.substring(start, end);
			String joined = line.length() == 0 ? word : line + " " + word;
			if (line.length() > 0 && font.stringWidth(joined) > width) {
				lines.addElement(line);
				line = word;
			} else
				line = joined;
			start = end + 1;
		}
		if (line.length() > 0)
			lines.addElement(line);
	}
}
