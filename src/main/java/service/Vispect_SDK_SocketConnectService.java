/*
 * Keeps one TCP link to the device and moves data both ways over it. onHandleIntent calls
 * runSocket, which retries connectSocket, wraps the socket in data streams, then starts a receive
 * thread that cuts incoming bytes into escaped frames for the command center and a polling loop
 * that sends request commands at the configured interval. Socket, streams and flags are static, so
 * send, closeSocket and isConnect act on the same link from any thread; closeSocket tears it down
 * and stops the polling loop.
 */
package service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;

import app.Vispect_SDK_AppConfig;
import app.Vispect_SDK_AppContext;

import bean.Command;

import controller.Vispect_SDK_CommandCenter;

import interf.SocketConnectStateListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import utils.Vispect_SDK_CodeUtil;
import utils.Vispect_SDK_XuLog;

public class Vispect_SDK_SocketConnectService extends IntentService {


    private final static String TAG = "SocketConnectService";
    private static Socket socket = null;//表示Java Socket
    private static DataOutputStream dataOut = null;
    /**
     * Both streams are rebuilt after every successful connect; the receive thread reads this field
     * on each byte, so after a reconnect it continues on the new stream without being restarted.
     */
    private static DataInputStream dataInputStream;
    private static final String HOST = System.getProperty("adas.host", "192.168.43.1");
    private static final int PORT = 9001;
    /**
     * Set false by onHandleIntent and true by closeSocket; the receive thread tests it only after
     * its inner read loop is left by an exception.
     */
    private static volatile boolean isNeedClose = false; // 是否需要关闭socket连接
    private static boolean isSendSuccess = false; // 发送是否成功
    public static boolean running = false; // 正在运行
    /**
     * runSocket counts attempts 0 to 11, so listener.timeout fires on attempt 11, the last one.
     */
    private static final int MAX_CONNECT_RETRY = 12; // 最大连接次数 12次
    private static SocketConnectStateListener listener;//状态监听回调器
    /**
     * Cleared by closeSocket; runSocket then makes no attempt until setCanreconnect(true) is
     * called.
     */
    public static boolean canreconnect = true;//是否允许连接Socket

    public static void setCantoreconnect(boolean cantoreconnect) {
        Vispect_SDK_SocketConnectService.cantoreconnect = cantoreconnect;
    }

    public static void setCanreconnect(boolean canreconnect) {
        Vispect_SDK_SocketConnectService.canreconnect = canreconnect;
    }


    public static boolean getCanreconnect() {
        return canreconnect;
    }

    /**
     * One listener for the whole process, replaced by each call; runSocket invokes it on the
     * IntentService worker thread.
     */
    public static void setConnectStateListener(SocketConnectStateListener connectstatelistener) {
        listener = connectstatelistener;
    }

    public Vispect_SDK_SocketConnectService() {

        super(Vispect_SDK_SocketConnectService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Vispect_SDK_XuLog.d(TAG, "调用了");
        // Cleared so the receive thread started by this run is not ended by an earlier
        // closeSocket. runSocket blocks this worker thread until it connects or gives up;
        // afterwards the service may stop while the receive and polling threads go on in the
        // shared pool.
        isNeedClose = false;
        running = true;
        runSocket();
    }

    /**
     * Closes the socket before the streams, then stops the request loop by interrupting its thread
     * and clearing isRequestingAdas; an IOException on any close skips the remaining steps, leaving
     * the flags unchanged.
     */
    public static void closeSocket() {
        Vispect_SDK_XuLog.d(TAG, "开始关闭socket");

        try {
            if (socket != null) {
                // Closing the socket makes a readByte blocked in the receive thread throw; that
                // thread returns if cantoreconnect is false, otherwise it loops until isNeedClose
                // is set below.
                socket.close();
            }

            if (dataInputStream != null) {
                dataInputStream.close();
            }

            if (dataOut != null) {
                dataOut.close();
            }

            if (adasRequestThread != null) {
                Thread temp = adasRequestThread;
                adasRequestThread = null;
                temp.interrupt();
            }

            // The interrupt alone only cuts a sleep short; the loop exits when it next checks
            // isRequestingAdas.
            isRequestingAdas = false;//停止ADAS请求循环
            socket = null;
            isNeedClose = true;
            canreconnect = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 循环尝试建立连接
    @SuppressLint("NewApi")
    void runSocket() {
        Vispect_SDK_XuLog.e("Socket开始连接");
        // If every attempt fails, attempt 0 is retried at once and attempts 1 to 11 each sleep 5 s
        // afterwards, so giving up takes about 11 × 5 = 55 s plus up to 12 connect timeouts of 500
        // ms.
        int connectRetry = 0;
        boolean isConnect = false;
        while (connectRetry < MAX_CONNECT_RETRY && canreconnect) {
            isConnect = connectSocket();

            if (!isConnect) {

                if (connectRetry == 11) {

                    if (listener != null) {

                        listener.timeout();
                    }
                    Vispect_SDK_XuLog.e(TAG, "Socket五次连接失败");
                }

                if (connectRetry > 0) {
                    SystemClock.sleep(5000);
                }

            } else {

                Vispect_SDK_XuLog.e(TAG, "Socket连接成功了，打算跳出");
                break;

            }

            connectRetry++;
        }

        try {

            // Only canreconnect is tested here: if all 12 attempts failed, the setup below throws
            // on the unconnected socket and the catch logs it, so no thread starts and success is
            // not reported.
            if (!canreconnect) {

                Vispect_SDK_XuLog.d(TAG, "用户按了返回，所以不允许用户进入实时路况");
            } else {

                Vispect_SDK_XuLog.e(TAG, "连接成功，开始通讯");
                // Both buffers are 1024 × 256 = 262144 bytes; the polling loop sets the same sizes
                // after each reconnect.
                socket.setReceiveBufferSize(1024 * 256);
                socket.setSendBufferSize(1024 * 256);

                dataInputStream = new DataInputStream(socket.getInputStream());
                dataOut = new DataOutputStream(socket.getOutputStream());
                // The reader is submitted before polling starts so replies to the first requests
                // are consumed; getAdasMessage returns right after starting its thread.
                SocketServerReceiveThread receiveThread = new SocketServerReceiveThread();
                Vispect_SDK_AppContext.getInstance().getCachedThreadPool().execute(receiveThread);
                getAdasMessage();

                if (listener != null) {

                    listener.success();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            Vispect_SDK_XuLog.e("IOException in runSocket:" + e.getMessage());
        }
    }


    /**
     * Thread-policy hits for disk or network access are only logged, but a leaked SQLite or
     * closable object under the VM policy ends the process through penaltyDeath.
     */
    public static void policyModel() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .detectLeakedClosableObjects()
                .penaltyLog()
                .penaltyDeath()
                .build());
    }

    private PowerManager.WakeLock mWakeLock;

    @SuppressLint("InvalidWakeLockTag")
    private void acquireWakeLock(Context context) // 申请设备电源锁
    {
        // The null check makes repeated calls no-ops; acquire is called without a timeout, so the
        // lock stays held until releaseWakeLock.
        if (mWakeLock == null) {

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
            if (mWakeLock != null) {
                mWakeLock.acquire();
            }
        }
    }

    private void releaseWakeLock() // 释放设备电源锁
    {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    public void stop() {
        stopSelf();
    }

    private static Thread adasRequestThread;//请求ADas线程

    /**
     * Defaults to false: then failed sends trigger no reconnect, the receive thread returns on its
     * first non-timeout error, and the polling loop calls stop after every pass.
     */
    public static boolean cantoreconnect = false;//发送失败时是否允许重连Socket
    /**
     * When true, each polling pass first sends the {52, 2} request, reconnecting if that send
     * fails, before the regular {39, 0} request.
     */
    public static boolean cangetsensor = false;

    public static volatile boolean isRequestingAdas = false;//ADAS请求循环开关  true表示循环请求


    Command command = null;

    /**
     * Counts polling passes for the extra {40, x} request; from 0 it reaches 11 after 11 passes,
     * so the first extra request goes out on the 12th pass.
     */
    int pollCount = 0;

    /**
     * Starts a polling thread that sends requests every getInterval_ADAS ms until isRequestingAdas is
     * cleared.
     */
    void getAdasMessage() {
        isRequestingAdas=true;
        adasRequestThread = new Thread(new Runnable() {

            public void run() {

                while (isRequestingAdas) {

                    if (cangetsensor == true) {

                        Vispect_SDK_XuLog.e(TAG, "请求sensor数据中");
                        command = Vispect_SDK_CommandCenter.createCommand(new int[]{52, 2});
                        boolean getsensor = send(command.toCode());

                        // After a failed sensor request the link is rebuilt in place, so the
                        // regular request below goes out on the new socket in the same pass.
                        if (getsensor == false && cantoreconnect == true) {
                            Vispect_SDK_XuLog.e("发现发送失败且正在看实时路况，重连Socket");

                            try {

                                // connectSocket closes the old socket first; streams are replaced
                                // only when the new connect succeeds, and the receive thread, kept
                                // alive because cantoreconnect is true, reads the new stream next.
                                if (connectSocket()) {

                                    socket.setReceiveBufferSize(1024 * 256);
                                    socket.setSendBufferSize(1024 * 256);
                                    dataInputStream = new DataInputStream(socket.getInputStream());
                                    dataOut = new DataOutputStream(socket.getOutputStream());
                                }
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }

                        }

                        command = Vispect_SDK_CommandCenter.createCommand(new int[]{39, 0});
                        // When the extra request below is sent, its result overwrites this one and
                        // alone decides the reconnect test.
                        boolean success = send(command.toCode());


                        Vispect_SDK_XuLog.e(TAG, "请求ADAS信息中");
                        // pollCount is shared by both branches; after the first extra request it
                        // fires every 11th pass, since it resets to 0 and is incremented right
                        // after.
                        if (pollCount >= 11) {//每11次循环额外请求一次

                            pollCount = 0;

                            // Version 13000 or more sends {40, 2}; for example 12999 sends {40,
                            // 1}.
                            if (Vispect_SDK_AppContext.getInstance().getDeviceVersion() >= 13000) {//设备版本13000及以上
                                command = Vispect_SDK_CommandCenter.createCommand(new int[]{40, 2});
                                success = send(command.toCode());
                            } else {//130以前
                                command = Vispect_SDK_CommandCenter.createCommand(new int[]{40, 1});
                                success = send(command.toCode());
                            }

                        }

                        pollCount++;


                        if (success == false && cantoreconnect == true) {
                            Vispect_SDK_XuLog.e("发现发送失败且正在看实时路况，重连Socket");

                            try {

                                if (connectSocket()) {

                                    socket.setReceiveBufferSize(1024 * 256);
                                    socket.setSendBufferSize(1024 * 256);
                                    dataInputStream = new DataInputStream(socket.getInputStream());
                                    dataOut = new DataOutputStream(socket.getOutputStream());
                                }
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }

                        }

                    } else {

                        command = Vispect_SDK_CommandCenter.createCommand(new int[]{39, 0});
                        boolean success = send(command.toCode());


                        if (pollCount >= 11) {//每11次循环额外请求一次

                            pollCount = 0;

                            if (Vispect_SDK_AppContext.getInstance().getDeviceVersion() >= 13000) {//设备版本13000及以上
                                command = Vispect_SDK_CommandCenter.createCommand(new int[]{40, 2});
                                success = send(command.toCode());
                            } else {//130以前
                                command = Vispect_SDK_CommandCenter.createCommand(new int[]{40, 1});
                                success = send(command.toCode());
                            }

                        }

                        pollCount++;


                        if (success == false && cantoreconnect == true) {

                            Vispect_SDK_XuLog.e("发现发送失败且正在看实时路况，重连Socket");

                            try {

                                if (connectSocket()) {

                                    socket.setReceiveBufferSize(1024 * 256);
                                    socket.setSendBufferSize(1024 * 256);
                                    dataInputStream = new DataInputStream(socket.getInputStream());
                                    dataOut = new DataOutputStream(socket.getOutputStream());
                                }
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }

                        }
                    }

                    // When reconnect is not allowed the service is stopped after each pass, but
                    // the loop keeps running while isRequestingAdas is true.
                    if (cantoreconnect == false) {

                        stop();
                    }

                    try {
                        // An interrupt from closeSocket or onDestroy only ends this sleep; the
                        // loop continues while isRequestingAdas stays true.
                        Thread.sleep(Vispect_SDK_AppConfig.getInstance(Vispect_SDK_SocketConnectService.this).getInterval_ADAS());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }

        });
        Vispect_SDK_AppContext.getInstance().getCachedThreadPool().execute(adasRequestThread);
    }

    boolean connectSocket() {

        try {
            // Closing any previous socket first makes reads and writes on its streams fail until
            // new streams are built.
            if (socket != null) {
                socket.close();
            }
            socket = new Socket();
            // With a 500 ms read timeout, readByte throws SocketTimeoutException after half a
            // second without data, which the receive thread survives; connect also waits at most
            // 500 ms.
            socket.setSoTimeout(500);
            socket.connect(new InetSocketAddress(HOST, PORT), 500);
            Vispect_SDK_XuLog.d(TAG, "连接成功");
            return true;
        } catch (Exception ex) {

            ex.printStackTrace();
            Vispect_SDK_XuLog.e("Socket connect error: " + ex.getMessage());//连接失败打印出来啊
            return false;
        }
    }


    /**
     * msg is hex text with two digits per byte: "1bff1e" is written as 0x1b, 0xff, 0x1e, since
     * "ff" parses to 255 and byteValue keeps its low 8 bits. An odd trailing digit is ignored;
     * null or non-hex text is caught and returns false.
     */
    public static boolean send(String msg) {


        try {

            if (socket != null && socket.isConnected()) {


                if (!socket.isOutputShutdown()) {

                    byte[] array = new byte[msg.length() / 2];

                    for (int i = 0; i < msg.length() / 2; i++) {
                        array[i] = Integer.valueOf(msg.substring(i * 2, (i * 2) + 2), 16).byteValue();
                    }

                    dataOut.write(array);
                }
                isSendSuccess = true;
            } else {

                isSendSuccess = false;
            }
        } catch (Exception e) {
            isSendSuccess = false;
            e.printStackTrace();
        }

        return isSendSuccess;
    }

    /**
     * Frame buffer of 4096 bytes; byteIndex counts stored bytes and is not reset by read
     * exceptions, so a frame broken by a read timeout keeps being assembled.
     */
    static byte[] bytes = new byte[4096];
    static byte byteRead;
    static int byteIndex = 0;

    /**
     * Cuts the stream into frames that start at 0x1b and end at 0x1e (30), undoes 0x1c escapes,
     * checks each frame and passes it to the command center. Since any raw 0x1b restarts a frame
     * and any raw 0x1e ends one, these values and 0x1c inside a frame must arrive as 0x1c plus 1,
     * 2 or 3.
     */
    private class SocketServerReceiveThread extends Thread {

        @Override
        public void run() {

            StringBuilder sb = new StringBuilder();
            while (!isNeedClose) {
                try {

                    while (true) {

                        byteRead = dataInputStream.readByte();
                        if (byteRead == 0x1b) {
                            byteIndex = 0;
                        }
                        // Past 4096 bytes everything, even a 0x1e terminator, is skipped, so an
                        // oversized frame is lost and reading resumes at the next 0x1b.
                        if (byteIndex >= bytes.length) {//超出缓冲区，丢弃直到下一个0x1b
                            continue;
                        }
                        bytes[byteIndex] = byteRead;//保存数据
                        byteIndex++;
                        if (byteIndex > 0 && byteRead == 30) {//读取完毕一个命令

                            sb = new StringBuilder();
                            // Example: stored bytes 1b 05 1c 02 1e give "1b", "05", "1e" for the
                            // escaped pair and "1e" for the terminator, so "1b051e1e"; the escaped
                            // 1e does not stop the loop because continue skips the terminator
                            // test.
                            for (int i = 0; i < byteIndex; i++) {
                                // A 0x1c followed by any value other than 1, 2 or 3 appends
                                // nothing, so both bytes are dropped.
                                if (bytes[i] == 0x1c) {//逆转义
                                    if (i + 1 >= byteIndex) {
                                        break;
                                    }
                                    if (bytes[i + 1] == 1) {
                                        sb.append("1b");
                                    }
                                    if (bytes[i + 1] == 0x2) {
                                        sb.append("1e");
                                    }
                                    if (bytes[i + 1] == 0x3) {
                                        sb.append("1c");
                                    }
                                    //跳过0x1c，循环递增再跳过其后一字节
                                    i++;
                                    continue;
                                }
                                // %02x prints a byte as two digits even when negative, e.g. (byte)
                                // 0xff as "ff".
                                sb.append(String.format("%02x", bytes[i]));
                                if (bytes[i] == 30) {//读到30结束
                                    break;
                                }
                            }
                            try {
                                byte[] data = Vispect_SDK_CodeUtil.stringToByte(sb.toString());
                                // A frame failing the check is dropped, and reading goes on.
                                if (!Vispect_SDK_CodeUtil.checkBleData(data, sb.toString())) {//小校验
                                    continue;
                                }
                                Vispect_SDK_XuLog.e(TAG, "TCP出来的数据 :" + sb.toString());
                                // Parsing runs on this thread, so no further byte is read until
                                // parseData returns.
                                Vispect_SDK_CommandCenter.parseData(sb.toString(), data, 1);
                                sb.setLength(0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }

                } catch (Exception e) {
                    Log.e(TAG, "", e);
                    // Any failure but a read timeout means the link is broken, and only a reconnect
                    // brings a new stream; without one every read would fail at once.
                    if (!cantoreconnect && !(e instanceof SocketTimeoutException)) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Reports the last send result rather than probing the link: false before any send, after a
     * failed send, or once closeSocket has nulled the socket.
     */
    public static boolean isConnect() {

        if (socket == null) {//socket未连接情况
            return false;
        }

        return isSendSuccess;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        acquireWakeLock(this);
        Vispect_SDK_XuLog.e("创建了！");
    }

    @Override
    public void onDestroy() {
        // Interrupts only the polling sleep; isRequestingAdas stays as it was, so the loop keeps
        // going unless closeSocket also ran.
        running = false;
        if (adasRequestThread != null) {
            Thread moribund = adasRequestThread;
            adasRequestThread = null;
            moribund.interrupt();
        }
        releaseWakeLock();
        Vispect_SDK_XuLog.e(TAG, "服务被销毁了");
        super.onDestroy();
    }

}
