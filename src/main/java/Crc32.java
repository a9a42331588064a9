/**
 * Computes a standard reflected CRC-32 incrementally: a static table built from polynomial
 * 0xEDB88320 speeds update, and getValue returns the complemented register.
 */
public final class Crc32
{
	private final static int[] crcTable = new int[256];
	
	private int crc = -1;
	
	static
	{
		int c;
		for (short i = 0; i < 256; i++)
		{
			c = i;
			for (byte j = 1; j < 9; j++)
				c = (((c & 1) == 1) ? (((c >>> 1) ^ 0xEDB88320)) : (c >>> 1));
			
			crcTable[i] = c;
		}
	}
	
	public final void reset() { crc = -1; }
	public final void update(byte[] buffer, int offset, int length)
	{
		for (int i = offset; i < (offset + length); i++)
			crc = (crc >>> 8 & 0x00FFFFFF) ^ crcTable [(crc ^ buffer[i]) & 0x000000FF];
	}
	public final int getValue() { return ~crc; }
}
