package controller;

import android.graphics.Point;

import app.Vispect_SDK_AppContext;

import bean.Command;
import bean.DrawShape;

import interf.RealViewCallback;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import utils.Vispect_SDK_CodeUtil;

/**
 * Makes the frames for the device and hands on the frames that come from it.
 */
public class Vispect_SDK_CommandCenter {

	/**
	 * Only one callback is kept; setting a new one replaces the old one.
	 */
	private static RealViewCallback realViewCallback;

	public static void setRealViewCallback(RealViewCallback callback) {
		realViewCallback = callback;
	}

	/** ids are {command id, sub id}. */
	public static Command createCommand(int[] ids) {
		return createCommand("", ids);
	}

	public static Command createCommand(String dataHex, int[] ids) {
		return new Command(ids[0], ids[1], Vispect_SDK_CodeUtil.stringToByte(dataHex));
	}

	/**
	 * frame is one checked frame from 0x1b to 0x1e, already unescaped, and hex the same as text:
	 * 1b, command id, sub id, data, check, 1e.
	 */
	public static void parseData(String hex, byte[] frame, int source) {
		// frame[2], the sub id, is not used in dispatch.
		int id = frame[1] & 0xff;
		// Skips the start byte, the command id and the sub id, and drops the check and end bytes.
		byte[] data = Arrays.copyOfRange(frame, 3, frame.length - 2);
		ByteBuffer buffer = ByteBuffer.wrap(data);
		if (id == 1) {// 设备请求对时：版本号，对时标志
			// Reads a 4-byte big-endian version and then one flag byte; for example, data
			// 000032c802 gives version 13000 and flags 2. Fewer than 5 bytes throws.
			Vispect_SDK_AppContext.getInstance().setDeviceInfo(buffer.getInt(), buffer.get());
			// The reply is sent from the pool, not from the thread that read the frame.
			Vispect_SDK_AppContext.getInstance().getCachedThreadPool().execute(new TimeReportTask());
			return;
		}
		// Read once into a local, so a concurrent setRealViewCallback(null) cannot cause a null
		// call partway through.
		RealViewCallback callback = realViewCallback;
		if (callback == null) {
			return;
		}
		switch (id) {
			case 39:// ADAS识别信息，每个图形15字节
				ArrayList<DrawShape> shapes = new ArrayList<>();
				// Trailing bytes short of a whole shape are ignored. Empty data still delivers an
				// empty list.
				while (buffer.remaining() >= 15) {
					DrawShape shape = new DrawShape();
					// Coordinates are unsigned 16-bit values; for example, ff00 gives 65280.
					shape.setLeftTop(new Point(buffer.getShort() & 0xffff, buffer.getShort() & 0xffff));
					shape.setRightBtm(new Point(buffer.getShort() & 0xffff, buffer.getShort() & 0xffff));
					shape.setTarget(buffer.get() & 0xff);
					shape.setAlarmType(buffer.get() & 0xff);
					shape.setDistance(buffer.get() & 0xff);
					shape.setTtc(buffer.get() & 0xff);
					shape.setHeadway(buffer.get() & 0xff);
					shape.setHorizontal(buffer.get() & 0xff);
					shape.setIsFont(buffer.get() & 0xff);
					shapes.add(shape);
				}
				callback.onGetADASRecInfo(shapes);
				break;
			case 40:// 车速
				callback.onGetSpeedData(new String(data, StandardCharsets.US_ASCII));
				break;
			case 41:// 图片
				callback.onGetPixData(data, data.length);
				break;
			case 52:// sensor
				// Three big-endian floats, 12 bytes. Shorter data throws before any call is made.
				callback.onGetSensorData(buffer.getFloat(), buffer.getFloat(), buffer.getFloat());
				break;
			default:
				callback.onErro(id);
		}
	}
}
