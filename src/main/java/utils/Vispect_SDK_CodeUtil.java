package utils;

import java.nio.ByteBuffer;

public class Vispect_SDK_CodeUtil {

	/** Lowercase hex, two characters per byte. */
	public static String bytesToString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// A negative byte still gives two digits; for example, -1 gives ff.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	public static byte[] stringToByte(String hex) {
		// An odd trailing character is ignored. A non-hex pair throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	/** 8 bytes, big-endian. */
	public static byte[] longToBytes(long value) {
		return ByteBuffer.allocate(8).putLong(value).array();
	}

	/**
	 * True when the unescaped frame runs from 0x1b to 0x1e around command id, sub id, data and a
	 * check byte that is the XOR of all of them.
	 */
	public static boolean checkBleData(byte[] frame, String hex) {
		int n = frame.length;
		// The shortest valid frame is 5 bytes: start, command id, sub id, check, end.
		if (n < 5 || frame[0] != 0x1b || frame[n - 1] != 0x1e) {
			Vispect_SDK_XuLog.e("Bad frame: " + hex);
			return false;
		}
		byte check = 0;
		// Covers indexes 1 to n-3: the ids and the data, but not the markers or the check itself.
		for (int i = 1; i < n - 2; i++) {
			check ^= frame[i];
		}
		if (check != frame[n - 2]) {
			Vispect_SDK_XuLog.e("Bad check: " + hex);
			return false;
		}
		return true;
	}
}
