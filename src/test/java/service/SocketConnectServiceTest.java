package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.StrictMode;
import app.Vispect_SDK_AppContext;
import controller.CommandCenterTest;
import controller.Vispect_SDK_CommandCenter;
import interf.SocketConnectStateListener;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import utils.Vispect_SDK_CodeUtil;

/** Runs the service as a host app starts it, against a server of the test's own on 127.0.0.1:9001. */
@RunWith(RobolectricTestRunner.class)
public class SocketConnectServiceTest {

    private ServerSocket server;
    /**
     * The latches are one-shot. timeouts counts every call, so a second timeout still shows.
     */
    private final CountDownLatch success = new CountDownLatch(1);
    private final CountDownLatch timeout = new CountDownLatch(1);
    private final AtomicInteger timeouts = new AtomicInteger();

    @Before
    public void reset() {
        // The service and command center keep static state across tests in one JVM, so every flag,
        // the device info, the callback and the listener are put back here.
        Vispect_SDK_SocketConnectService.setCanreconnect(true);
        Vispect_SDK_SocketConnectService.setCantoreconnect(false);
        Vispect_SDK_SocketConnectService.cangetsensor = false;
        Vispect_SDK_AppContext.getInstance().setDeviceInfo(0, 0);
        Vispect_SDK_CommandCenter.setRealViewCallback(null);
        Vispect_SDK_SocketConnectService.setConnectStateListener(new SocketConnectStateListener() {
            public void success() {
                success.countDown();
            }

            public void timeout() {
                timeouts.incrementAndGet();
                timeout.countDown();
            }
        });
    }

    @After
    public void close() throws Exception {
        Vispect_SDK_SocketConnectService.closeSocket();
        if (server != null) {
            server.close();
        }
        Thread.sleep(300); // lets the last polling pass and the receive thread end
    }

    private static void start() {
        Robolectric.buildService(Vispect_SDK_SocketConnectService.class, new Intent()).create().startCommand(0, 1);
    }

    /** Starts the service and gives the server's end of its link. */
    private Socket connect() throws IOException {
        // The server is bound before start() because the service connects as soon as it starts.
        // The five-second accept wait makes a missing connection fail the test rather than hang
        // it.
        server = new ServerSocket(9001, 5, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
        start();
        Socket device = server.accept();
        device.setSoTimeout(5000);
        return device;
    }

    /** Reads one frame and gives its unescaped body: command id, sub id, data, check. */
    private static byte[] readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != 0x1b) {
            if (b < 0) throw new EOFException();
        }
        while ((b = in.read()) != 0x1e) {
            if (b < 0) throw new EOFException();
            // 1c escapes the next byte: 1c 01, 1c 02 and 1c 03 stand for 1b, 1e and 1c. The check
            // byte stays at the end of the body.
            body.write(b == 0x1c ? new int[]{0, 0x1b, 0x1e, 0x1c}[in.read()] : b);
        }
        return body.toByteArray();
    }

    /** Reads frames and gives each as "id,sub", leaving out the time reports (id 1). */
    private static List<String> readRequests(InputStream in, int count) throws IOException {
        List<String> requests = new ArrayList<>();
        while (requests.size() < count) {
            byte[] body = readFrame(in);
            if (body[0] != 1) requests.add(body[0] + "," + body[1]);
        }
        return requests;
    }

    private void assertNoConnection(String message) throws IOException {
        // Any connection within one second means the service connected again.
        server.setSoTimeout(1000);
        try {
            server.accept();
            throw new AssertionError(message);
        } catch (SocketTimeoutException expected) {
        }
    }

    private static void write(Socket device, int id, String dataHex) throws IOException {
        device.getOutputStream().write(Vispect_SDK_CommandCenter.createCommand(dataHex, new int[]{id, 0}).toBytes());
    }

    @Test
    public void connectsSendsAndCloses() throws Exception {
        Socket device = connect();
        assertTrue(success.await(5, TimeUnit.SECONDS));
        assertTrue(Vispect_SDK_SocketConnectService.send("abcd1"));
        assertTrue(Vispect_SDK_SocketConnectService.isConnect());
        List<Byte> received = new ArrayList<>();
        // Reads byte by byte until ab cd turns up, since time reports and polls may come before
        // it.
        while (Collections.indexOfSubList(received, List.of((byte) 0xab, (byte) 0xcd)) < 0) {
            received.add((byte) device.getInputStream().read());
        }

        Vispect_SDK_SocketConnectService.closeSocket();
        assertFalse(Vispect_SDK_SocketConnectService.isConnect());
        // After closeSocket, send fails and a new start() does not connect.
        assertFalse(Vispect_SDK_SocketConnectService.send("2700"));
        start();
        assertNoConnection("connected after closeSocket");
    }

    @Test
    public void stopsReadingWhenTheDeviceClosesAndReconnectIsOff() throws Exception {
        Socket device = connect();
        assertTrue(success.await(5, TimeUnit.SECONDS));
        device.close();
        Thread.sleep(500);
        // Read timeouts may be logged any number of times. Any other error is logged exactly once,
        // so the receive loop ends instead of retrying on the closed link.
        assertEquals(1, ShadowLog.getLogsForTag("SocketConnectService").stream()
                .filter(item -> item.throwable != null && !(item.throwable instanceof SocketTimeoutException)).count());
    }

    @Test
    public void timesOutOnceAfterTwelveTries() throws Exception {
        start();
        assertTrue(timeout.await(10, TimeUnit.SECONDS));
        // The extra wait lets a second timeout show up if one follows.
        Thread.sleep(200);
        assertEquals(1, timeouts.get());
        assertEquals(1, success.getCount());
    }

    @Test
    public void pollsAdasAndSpeedEveryEleventhPassUntilClosed() throws Exception {
        Vispect_SDK_SocketConnectService.setCantoreconnect(true);
        Socket device = connect();
        List<String> expected = new ArrayList<>();
        // Each pass asks for ADAS data (39,0). Speed (40,1) comes on passes 12 and 23, every
        // eleventh pass, so 23 passes give 25 frames.
        for (int pass = 1; pass <= 23; pass++) {
            expected.add("39,0");
            if (pass == 12 || pass == 23) expected.add("40,1");
        }
        assertEquals(expected, readRequests(device.getInputStream(), expected.size()));

        // Were the polling still on, its next failed send would reconnect.
        Vispect_SDK_SocketConnectService.closeSocket();
        assertNoConnection("polling went on after closeSocket");
    }

    @Test
    public void sensorGoesFirstAndNewDevicesGetSpeedTwo() throws Exception {
        Vispect_SDK_SocketConnectService.cangetsensor = true;
        Socket device = connect();
        // After the device sends this time request, speed requests carry sub 2 instead of 1.
        write(device, 1, "000032c800");
        List<String> expected = new ArrayList<>();
        for (int pass = 1; pass <= 12; pass++) {
            expected.addAll(List.of("52,2", "39,0"));
        }
        expected.add("40,2");
        assertEquals(expected, readRequests(device.getInputStream(), expected.size()));
    }

    @Test
    public void receivedFramesReachTheCallbackPastABadCheck() throws Exception {
        CommandCenterTest.Recorder recorder = new CommandCenterTest.Recorder();
        Vispect_SDK_CommandCenter.setRealViewCallback(recorder);
        Socket device = connect();
        // The data holds 1b, 1c and 1e, so it only arrives whole if both sides escape and unescape
        // alike.
        write(device, 41, "ff1b1c1ed9");
        write(device, 40, "3630");
        // Body 28 00 00 has check 00, but 28 XOR 00 is 28. The frame is dropped, and the frame
        // after it must still arrive.
        device.getOutputStream().write(Vispect_SDK_CodeUtil.stringToByte("1b2800001e"));
        write(device, 40, "3939");
        Thread.sleep(1000);
        assertEquals(List.of("pix ff1b1c1ed9 5", "speed 60", "speed 99"), recorder.calls);
    }

    /** Sends a time request with the given flags and gives the body of the time report. */
    private static ByteBuffer timeReport(Socket device, String flags) throws IOException {
        // The flags byte picks the reply: 01 gives the zoned report (sub 2), 00 the shifted one
        // (sub 1).
        write(device, 1, "00000001" + flags);
        byte[] body;
        do {
            body = readFrame(device.getInputStream());
        } while (body[0] != 1);
        return ByteBuffer.wrap(body);
    }

    @Test
    public void answersTimeRequestsZonedOrShifted() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            Socket device = connect();
            ByteBuffer zoned = timeReport(device, "01");
            assertEquals(2, zoned.get(1));
            // The zoned report holds UTC millis at byte 2, a nine-byte zero-padded short name at
            // 10, then the zone ID up to the check byte.
            assertEquals(System.currentTimeMillis(), zoned.getLong(2), 5000);
            byte[] name = Arrays.copyOfRange(zoned.array(), 10, 19);
            byte[] id = Arrays.copyOfRange(zoned.array(), 19, zoned.limit() - 1);
            assertEquals(new String(Arrays.copyOf("JST".getBytes(), 9)), new String(name));
            assertEquals("Asia/Tokyo", new String(id));

            // One of the two is in daylight saving time on any day.
            TimeZone summer = TimeZone.getTimeZone("Australia/Sydney");
            if (!summer.inDaylightTime(new Date())) summer = TimeZone.getTimeZone("Europe/Berlin");
            TimeZone.setDefault(summer);
            ByteBuffer plain = timeReport(device, "00");
            assertEquals(1, plain.get(1));
            assertEquals(11, plain.limit());
            // The plain report is id, sub, eight bytes of local time (UTC plus the zone's offset,
            // daylight saving included) and the check, 11 bytes in all.
            assertEquals(System.currentTimeMillis() + summer.getOffset(System.currentTimeMillis()), plain.getLong(2), 5000);
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void policyModelSetsTheThreadPolicy() {
        Vispect_SDK_SocketConnectService.policyModel();
        assertNotEquals(StrictMode.ThreadPolicy.LAX.toString(), StrictMode.getThreadPolicy().toString());
        // Both policies are set back to LAX so later tests in the same JVM are not held to this
        // policy.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
    }
}
