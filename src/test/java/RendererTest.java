/*
 * Checks Renderer's static text helpers directly, with no emulator: comma grouping of numbers,
 * replacement of every token occurrence, and the width sum of bitmap glyphs.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Renderer's text rules: number grouping, token replacement and the bitmap digits' width. */
public class RendererTest {

	@Test
	public void formatNumberPutsCommasEveryThreeDigits() {
		assertEquals("0", Renderer.formatNumber(0));
		assertEquals("999", Renderer.formatNumber(999));
		assertEquals("1,000", Renderer.formatNumber(1000));
		// Commas go in every three digits counted from the right, so seven digits give two groups
		// after a single leading digit.
		assertEquals("1,234,567", Renderer.formatNumber(1234567));
	}

	/**
	 * The timeout turns a replacement loop that rescans its own output into a failure instead of a
	 * hang.
	 */
	@Test(timeout = 5000)
	public void replaceAllReplacesEveryOccurrence() {
		assertEquals("v1 and v1.", Renderer.replaceAll("(X) and (X).", "(X)", "v1"));
		assertEquals("no token", Renderer.replaceAll("no token", "(X)", "v1"));
		assertEquals("a replacement holding the token is not searched again", "(X)1 and (X)1.",
				Renderer.replaceAll("(X) and (X).", "(X)", "(X)1"));
	}

	@Test
	public void bitmapDigitsMeasureAlikeInBothStyles() {
		char[] text = "+1,234x".toCharArray(); // style 1 draws the same glyphs as style 0
		assertEquals(1 + 11 + 9 + 3 + 9 + 9 + 9 + 11, Renderer.measureChars(text, text.length, 0));
		assertEquals(Renderer.measureChars(text, text.length, 0), Renderer.measureChars(text, text.length, 1));
	}
}
