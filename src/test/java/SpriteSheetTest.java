import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** SpriteSheet.parse: states, their frames, and for each frame its box, anchor points and image parts. */
public class SpriteSheetTest {
	@Test
	public void parseFillsEveryField() throws Exception {
		byte[] bytes = {
				2, // states
				1, // state 0: one frame
				1, -4, -8, 12, 20, 2, // parts, box x y w h, points
				5, -6, 99, 1, // point x y (skipped) tag
				-7, 3, 77, 9, // point
				4, -1, 2, // part: image x y
				2, // state 1: two frames
				0, 1, 2, 3, 4, 0, // no parts, no points
				2, 0, 0, 0, 0, 1, //
				10, 11, 0, 12, //
				6, 7, 8, 9, -9, -10, };
		SpriteSheet sheet = new SpriteSheet();
		Field data = SpriteSheet.class.getDeclaredField("data");
		data.setAccessible(true);
		data.set(sheet, bytes);
		sheet.parse();

		assertArrayEquals(new int[] { 1, 2 }, sheet.frameCounts);
		assertEquals(2, sheet.cells.length);
		assertEquals(2, sheet.cells[1].length);
		AnimFrame f = sheet.cells[0][0];
		assertArrayEquals(new int[] { -4, -8, 12, 20 }, new int[] { f.offsetX, f.offsetY, f.width, f.height });
		assertEquals(2, f.pointCount);
		assertArrayEquals(new int[] { 5, -7 }, f.pointX);
		assertArrayEquals(new int[] { -6, 3 }, f.pointY);
		assertArrayEquals(new byte[] { 1, 9 }, f.pointTag);
		assertEquals(1, f.count);
		assertArrayEquals(new byte[] { 4 }, f.imageIndices);
		assertArrayEquals(new int[] { -1 }, f.xs);
		assertArrayEquals(new int[] { 2 }, f.ys);

		f = sheet.cells[1][0];
		assertArrayEquals(new int[] { 1, 2, 3, 4, 0, 0 }, new int[] { f.offsetX, f.offsetY, f.width, f.height, f.pointCount, f.count });
		assertEquals(0, f.pointX.length + f.imageIndices.length + f.xs.length);

		f = sheet.cells[1][1];
		assertArrayEquals(new int[] { 10 }, f.pointX);
		assertArrayEquals(new int[] { 11 }, f.pointY);
		assertArrayEquals(new byte[] { 12 }, f.pointTag);
		assertArrayEquals(new byte[] { 6, 9 }, f.imageIndices);
		assertArrayEquals(new int[] { 7, -9 }, f.xs);
		assertArrayEquals(new int[] { 8, -10 }, f.ys);
	}
}
