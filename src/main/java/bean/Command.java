package bean;

import java.io.ByteArrayOutputStream;

import utils.Vispect_SDK_CodeUtil;

/**
 * One frame for the device: 0x1b, the escaped body, 0x1e. The body is command id, sub id, data,
 * then the XOR of all of them; inside it 1b, 1e and 1c are written 1c01, 1c02 and 1c03.
 */
public class Command {

	private final byte[] frame;

	public Command(int commandId, int subId, byte[] data) {
		// The body is two id bytes, the data and one check byte. The check slot starts at zero, so
		// the loop below builds it; for example, ids 39 and 0 with no data give a check of 27.
		byte[] body = new byte[data.length + 3];
		// Only the low 8 bits are kept, so 256 becomes 0.
		body[0] = (byte) commandId;
		body[1] = (byte) subId;
		System.arraycopy(data, 0, body, 2, data.length);
		for (int i = 0; i < body.length - 1; i++) {
			body[body.length - 1] ^= body[i];
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The start and end markers are written outside the escaping loop, so they are the only
		// raw 1b and 1e bytes in a frame.
		out.write(0x1b);
		for (byte b : body) {
			if (b == 0x1b || b == 0x1e || b == 0x1c) {
				out.write(0x1c);
				out.write(b == 0x1b ? 1 : b == 0x1e ? 2 : 3);
			} else {
				out.write(b);
			}
		}
		out.write(0x1e);
		frame = out.toByteArray();
	}

	public byte[] toBytes() {
		return frame;
	}

	public String toCode() {
		return Vispect_SDK_CodeUtil.bytesToString(frame);
	}
}
