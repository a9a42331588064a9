/**
 * The ground pieces that GameCanvas.readTiles lays out: a piece of shape s is s * 16 pixels long, and a
 * variant v makes it rise by v pixels from its start to its end (0 is flat, below 0 it falls).
 */
public final class Tile {
	public static int length;

	public static final void select(byte shape) {
		length = shape * 16;
	}

	public static final int heightAt(int column, byte variant) {
		// Call select first. Shape 4 with variant 16 at column 32 gives 16 * 32 / 64 = 8.
		return variant * column / length;
	}

	public static final void release() {
		length = 0;
	}
}
