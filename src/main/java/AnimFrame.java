/** One frame of a sprite sheet: its hit box, its anchor points and the image parts drawn for it. */
public final class AnimFrame {
	/**
	 * Hit box offsets from the owner's position; collision checks add them to posX and posY.
	 */
	public int offsetX;
	public int offsetY;
	public int width;
	public int height;
	public byte pointCount;
	public int[] pointX;
	public int[] pointY;
	public byte[] pointTag;
	public byte count;
	public byte[] imageIndices;
	public int[] xs;
	public int[] ys;
}
