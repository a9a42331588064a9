import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** ResourceLoader: picks the i-th PNG of a pack, recolours a copy, and keeps the pack bytes only when asked. */
public class ResourceLoaderTest {
	static final String PACK = "/menu/menu_LGT";

	static int[] pixels(Image image) {
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}

	@Test
	public void packImagesAndRecolouring() throws Exception {
		Phone.start();
		Phone.waitFor("the canvas", () -> GameCanvas.instance != null);
		// sizes of every image, read from the PNG headers of the pack
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(PACK + ".pak"));
		int count = in.readUnsignedByte();
		int[][] sizes = new int[count][];
		for (int i = 0; i < count; i++) {
			byte[] png = new byte[in.readInt()];
			in.readFully(png);
			DataInputStream header = new DataInputStream(new java.io.ByteArrayInputStream(png, 16, 8));
			sizes[i] = new int[] { header.readInt(), header.readInt() };
		}
		ResourceLoader loader = new ResourceLoader(PACK);
		Field data = ResourceLoader.class.getDeclaredField("data");
		data.setAccessible(true);
		for (int i : new int[] { 3, 0, count - 1 }) {
			Image image = loader.getImage(i);
			assertArrayEquals("image " + i, sizes[i], new int[] { image.getWidth(), image.getHeight() });
			assertNull("pack bytes dropped without keepData", data.get(loader));
		}
		loader.keepData = true;
		loader.getImage(1);
		assertNotNull("keepData keeps the pack bytes", data.get(loader));

		// the two colours of image 0 swapped: each turns into the other, once; recolor of one leaves the other
		int[] orig = pixels(loader.getImage(0));
		java.util.Map<Integer, Integer> freq = new java.util.HashMap<>();
		for (int p : orig)
			freq.merge(p & 0xFFFFFF, 1, Integer::sum);
		Integer[] colours = freq.keySet().toArray(new Integer[0]);
		assertEquals("image 0 has two colours", 2, colours.length);
		int a = colours[0], b = colours[1];
		int[] swapped = pixels(loader.recolorAll(0, new int[] { a, b }, new int[] { b, a }));
		int[] single = pixels(loader.recolor(0, b, 0x123456));
		for (int i = 0; i < orig.length; i++) {
			int rgb = orig[i] & 0xFFFFFF, alpha = orig[i] & 0xFF000000;
			assertEquals("pixel " + i, rgb == a ? alpha | b : rgb == b ? alpha | a : orig[i], swapped[i]);
			assertEquals("pixel " + i, rgb == b ? alpha | 0x123456 : orig[i], single[i]);
		}
		assertArrayEquals("the pack's image is left as it was", orig, pixels(loader.getImage(0)));
	}
}
