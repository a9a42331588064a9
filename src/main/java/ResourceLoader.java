import javax.microedition.lcdui.Image;

/**
 * Reads an image pack: the file at the given path plus ".pak", holding a count byte, then for each
 * image its length (4 bytes, high byte first) and its PNG bytes. Recolouring swaps colours in a copy.
 */
public final class ResourceLoader {
	private final String path;
	private byte[] data;
	public boolean keepData;

	public ResourceLoader(String path) {
		this.path = path;
	}

	public final Image getImage(int index) {
		if (data == null)
			data = Resources.readResource(path + ".pak");
		// Offset 1 skips the count byte, which is never checked. Image 0's length is in bytes 1-4
		// and its PNG starts at 5; each later index skips the earlier entries.
		int pos = 1;
		int length = 0;
		for (int i = 0; i <= index; i++) {
			pos += length;
			length = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
			pos += 4;
		}
		Image image = Image.createImage(data, pos, length);
		// Without keepData the bytes are dropped, and the next call reads the file again.
		if (!keepData)
			data = null;
		return image;
	}

	public final Image recolor(int index, int from, int to) {
		return recolorAll(index, new int[] { from }, new int[] { to });
	}

	public final Image recolorAll(int index, int[] from, int[] to) {
		Image image = getImage(index);
		int width = image.getWidth();
		int height = image.getHeight();
		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, 0, 0, width, height);
		for (int i = 0; i < rgb.length; i++) {
			for (int c = 0; c < from.length; c++) {
				// Matches on RGB only and keeps the pixel's alpha. The first matching entry wins.
				if ((rgb[i] & 0xFFFFFF) == from[c]) {
					rgb[i] = rgb[i] & 0xFF000000 | to[c];
					break;
				}
			}
		}
		return Image.createRGBImage(rgb, width, height, true);
	}
}
