import static org.junit.Assert.*;

import org.junit.Test;

/** The phone's key codes become the internal codes handleKey uses (-1 up, -2 down, -3 left, -4 right, 8 select, -8 back). */
public class KeyMappingTest {

	/** The code keyPressed hands to the game loop for the key. */
	static int mapped(int keyCode) {
		// Reads and resets pendingKey under the canvas lock, so a stale code cannot pass for the
		// next case.
		synchronized (GameCanvas.instance) {
			GameCanvas.instance.keyPressed(keyCode);
			int key = GameCanvas.pendingKey;
			GameCanvas.pendingKey = -9999;
			return key;
		}
	}

	@Test
	public void keyPressedMapsPhoneKeys() {
		Phone.start();
		// -20 is the language choice shown at the start.
		Phone.waitState(-20);
		int[][] cases = { { -1, -1 }, { -2, -2 }, { -3, -3 }, { -4, -4 }, { -5, 8 }, // game actions
				{ 50, -1 }, { 56, -2 }, { 52, -3 }, { 54, -4 }, { 53, 8 }, // number keys 2 8 4 6 5
				{ -6, 8 }, { 42, 8 }, { -7, -8 }, { 35, -8 }, // soft keys, '*', '#'
				{ 48, 48 } }; // other keys pass unchanged
		for (int[] c : cases)
			assertEquals("key " + c[0], c[1], mapped(c[0]));
	}

	@Test
	public void mapKeyFollowsTheGameActionWhateverTheCode() {
		Phone.start();
		GameCanvas canvas = GameCanvas.instance;
		// phones with other key codes: the game action decides
		assertEquals(-1, canvas.mapKey(javax.microedition.lcdui.Canvas.UP, 1001));
		assertEquals(-2, canvas.mapKey(javax.microedition.lcdui.Canvas.DOWN, 1001));
		assertEquals(-3, canvas.mapKey(javax.microedition.lcdui.Canvas.LEFT, 1001));
		assertEquals(-4, canvas.mapKey(javax.microedition.lcdui.Canvas.RIGHT, 1001));
		assertEquals(8, canvas.mapKey(javax.microedition.lcdui.Canvas.FIRE, 1001));
		// Game action 0 is none, so the key code itself passes through.
		assertEquals(1001, canvas.mapKey(0, 1001));
	}
}
