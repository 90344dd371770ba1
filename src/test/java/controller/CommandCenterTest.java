/*
 * Checks the frame format from both sides. Commands built by createCommand are compared with
 * hand-written hex, and checkBleData is fed one good frame and several broken ones. Frames built
 * through createCommand are passed to parseData, and the callback calls they produce are recorded
 * as text and compared in order. The time request is checked through the version and flags it
 * stores in the shared context.
 */
package controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.Vispect_SDK_AppContext;
import bean.DrawShape;
import interf.RealViewCallback;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import utils.Vispect_SDK_CodeUtil;

@RunWith(RobolectricTestRunner.class)
public class CommandCenterTest {

    /** Records each callback as one line of text. */
    public static class Recorder implements RealViewCallback {
        public final List<String> calls = new CopyOnWriteArrayList<>();

        public void onGetPixData(byte[] bs, int length) {
            calls.add("pix " + Vispect_SDK_CodeUtil.bytesToString(bs) + " " + length);
        }

        public void onGetADASRecInfo(ArrayList<DrawShape> shapes) {
            StringBuilder sb = new StringBuilder("shapes");
            for (DrawShape s : shapes) {
                // The expected strings in the dispatch test depend on Point printing as Point(x,
                // y).
                sb.append(' ').append(s.getLeftTop()).append(s.getRightBtm()).append(s.getTarget()).append(',')
                        .append(s.getAlarmType()).append(',').append(s.getDistance()).append(',').append(s.getTtc())
                        .append(',').append(s.getHeadway()).append(',').append(s.getHorizontal()).append(',')
                        .append(s.getIsFont());
            }
            calls.add(sb.toString());
        }

        public void onGetSensorData(float f1, float f2, float x) {
            calls.add("sensor " + f1 + " " + f2 + " " + x);
        }

        public void onGetSpeedData(String nowSpeed) {
            calls.add("speed " + nowSpeed);
        }

        public void onErro(int i) {
            calls.add("erro " + i);
        }
    }

    private static void parse(int id, String dataHex) {
        // parseData gets the frame exactly as createCommand wrote it, escapes included, with the
        // hex form passed alongside.
        byte[] frame = Vispect_SDK_CommandCenter.createCommand(dataHex, new int[]{id, 0}).toBytes();
        Vispect_SDK_CommandCenter.parseData(Vispect_SDK_CodeUtil.bytesToString(frame), frame, 1);
    }

    @Test
    public void commandsEscapeTheirBody() {
        // With no data the check byte is 27 XOR 00 = 27, so the body reads 27 00 27.
        assertEquals("1b2700271e", Vispect_SDK_CommandCenter.createCommand(new int[]{39, 0}).toCode());
        // The check is 27^00^1b^1c^1e = 3e, and the three data bytes come out as 1c01, 1c03 and
        // 1c02.
        assertEquals("1b27001c011c031c023e1e",
                Vispect_SDK_CommandCenter.createCommand("1b1c1e", new int[]{39, 0}).toCode());
        // Command id 27 is 0x1b, and so is its check byte, so both are escaped to 1c01.
        assertEquals("1b1c01001c011e", Vispect_SDK_CommandCenter.createCommand(new int[]{27, 0}).toCode());
    }

    @Test
    public void checkBleDataRefusesBrokenFrames() {
        // The first frame has check 28 where 27 is due, the second ends in 00 rather than 1e, and
        // the third has four bytes where at least five are needed.
        String[] refused = {"1b2700281e", "1b27002700", "1b27271e"};
        for (String hex : refused) {
            assertFalse(hex, Vispect_SDK_CodeUtil.checkBleData(Vispect_SDK_CodeUtil.stringToByte(hex), hex));
        }
        // The hex argument is only used in the log message, so an empty one is fine here.
        assertTrue(Vispect_SDK_CodeUtil.checkBleData(Vispect_SDK_CodeUtil.stringToByte("1b2800281e"), ""));
    }

    @Test
    public void parseDataHandsEachIdToItsCallback() {
        Recorder recorder = new Recorder();
        Vispect_SDK_CommandCenter.setRealViewCallback(recorder);
        // The second shape's ff00 is read with & 0xffff, giving 65280 rather than a negative
        // short.
        parse(39, "000100020003000405060708090001" + "ff0001020304050609ff0a0b0c0d0e");
        // Empty data leaves fewer than 15 bytes, so onGetADASRecInfo still fires with an empty
        // list.
        parse(39, "");
        parse(40, "3630");
        parse(41, "ffd8ffd9");
        // The three big-endian floats decode to 1.5, -2.0 and 3.25.
        parse(52, "3fc00000c000000040500000");
        parse(99, "");
        Vispect_SDK_CommandCenter.setRealViewCallback(null);
        // With the callback cleared, this frame is dropped, so six calls are expected.
        parse(40, "3630");
        assertEquals(List.of(
                "shapes Point(1, 2)Point(3, 4)5,6,7,8,9,0,1 Point(65280, 258)Point(772, 1286)9,255,10,11,12,13,14",
                "shapes", "speed 60", "pix ffd8ffd9 4", "sensor 1.5 -2.0 3.25", "erro 99"), recorder.calls);
    }

    @Test
    public void timeRequestStoresVersionAndFlags() {
        // 000032c8 is version 13000, and flags 02 set only bit 1. Id 1 also queues TimeReportTask
        // on the shared pool.
        parse(1, "000032c802");
        Vispect_SDK_AppContext context = Vispect_SDK_AppContext.getInstance();
        assertEquals(13000, context.getDeviceVersion());
        assertFalse(context.hasZonedTimeSupport());
        assertTrue(context.hasExtendedZonedTimeSupport());
        parse(1, "0000000101");
        assertEquals(1, context.getDeviceVersion());
        assertTrue(context.hasZonedTimeSupport());
        assertFalse(context.hasExtendedZonedTimeSupport());
    }
}
