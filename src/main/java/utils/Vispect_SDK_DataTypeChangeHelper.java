package utils;

import java.util.Arrays;

public class Vispect_SDK_DataTypeChangeHelper {

	/** b in length bytes: padded with zero bytes, or cut when longer. */
	public static byte[] fullbyte(byte[] b, int length) {
		// For example, 3 bytes padded to 9 gain 6 trailing zeros.
		return Arrays.copyOf(b, length);
	}
}
