import static org.junit.Assert.*;

import org.junit.Test;

/** Renderer's text rules: number grouping and token replacement. */
public class RendererTest {

	@Test
	public void formatNumberPutsCommasEveryThreeDigits() {
		assertEquals("0", Renderer.formatNumber(0));
		assertEquals("999", Renderer.formatNumber(999));
		assertEquals("1,000", Renderer.formatNumber(1000));
		assertEquals("1,234,567", Renderer.formatNumber(1234567));
	}

	@Test
	public void replaceAllReplacesEveryOccurrence() {
		assertEquals("v1 and v1.", Renderer.replaceAll("(X) and (X).", "(X)", "v1"));
		assertEquals("no token", Renderer.replaceAll("no token", "(X)", "v1"));
	}
}
