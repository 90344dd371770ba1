/*
 * Builds a time-report command and sends it through the shared app context. With either zoned-time
 * capability set, the payload carries UTC millis and the default zone's names under type {1, 2};
 * otherwise it carries offset-shifted local millis under {1, 1}. Any exception is only printed, so
 * a failed report sends nothing.
 */
package controller;

import app.Vispect_SDK_AppContext;

import bean.Command;

import java.util.TimeZone;

import utils.Vispect_SDK_CodeUtil;
import utils.Vispect_SDK_DataTypeChangeHelper;

final class TimeReportTask implements Runnable {
	@Override
	public final void run() {
		try {
			Command command;
			if (Vispect_SDK_AppContext.getInstance().hasZonedTimeSupport()|| Vispect_SDK_AppContext.getInstance().hasExtendedZonedTimeSupport()) {
				// Current UTC millis, short zone name padded to 9 bytes, then zone id
				StringBuffer buffer = new StringBuffer();
				buffer.append(Vispect_SDK_CodeUtil.bytesToString(Vispect_SDK_CodeUtil.longToBytes(System
						.currentTimeMillis())));
				// The false flag asks for the standard-time short name, so it stays the same
				// during daylight saving.
				byte[] bytes = TimeZone.getDefault().getDisplayName(false,TimeZone.SHORT).getBytes("UTF-8");
				buffer.append(Vispect_SDK_CodeUtil.bytesToString(Vispect_SDK_DataTypeChangeHelper.fullbyte(bytes,9)));
				
				// The zone id has no length or padding of its own, so it runs to the end of the
				// payload.
				buffer.append(Vispect_SDK_CodeUtil.bytesToString(TimeZone.getDefault().getID().getBytes("UTF-8")));

				command = Vispect_SDK_CommandCenter.createCommand(buffer.toString(), new int[] { 1, 2 });
			} else {
				// Local time as millis shifted by the zone offset now in force, daylight saving included
				command = Vispect_SDK_CommandCenter.createCommand(Vispect_SDK_CodeUtil.bytesToString(Vispect_SDK_CodeUtil.longToBytes(System
								.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis()))),
						new int[] { 1, 1 });
				
			}

			Vispect_SDK_AppContext.getInstance().sendData(command.toBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
