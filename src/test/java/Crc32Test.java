import static org.junit.Assert.*;

import org.junit.Test;

/** Crc32 gives the standard CRC-32, also when fed in parts after a reset. */
public class Crc32Test {

	@Test
	public void matchesTheStandardCheckValue() throws Exception {
		byte[] data = "123456789".getBytes("US-ASCII");
		Crc32 crc = new Crc32();
		crc.update(data, 0, data.length);
		// 0xCBF43926 is the standard CRC-32 check value of "123456789".
		assertEquals(0xCBF43926, crc.getValue());
		crc.reset();
		// Fed as 4 + 5 bytes in two calls, it must give the one-call result.
		crc.update(data, 0, 4);
		crc.update(data, 4, 5);
		assertEquals(0xCBF43926, crc.getValue());
	}
}
