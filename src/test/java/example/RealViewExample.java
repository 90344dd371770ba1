/*
 * Runs the SDK against a live device as a host app would. It installs callbacks that print
 * connection results and every decoded frame, starts the socket service through Robolectric, lets
 * it run for three seconds, and then closes the socket. Nothing is asserted, so the output is the
 * only result.
 */
package example;

import android.content.Intent;
import bean.DrawShape;
import controller.Vispect_SDK_CommandCenter;
import interf.RealViewCallback;
import interf.SocketConnectStateListener;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import service.Vispect_SDK_SocketConnectService;

/**
 * Does a host app's part: Robolectric stands in for the Android host that starts the service.
 * Not a test; with the device (or stubs/AdasDevice.java) listening, run
 * mvn -q test -Dtest=RealViewExample -Dadas.host=127.0.0.1
 */
@RunWith(RobolectricTestRunner.class)
public class RealViewExample {

    @Test
    public void run() throws Exception {
        Vispect_SDK_SocketConnectService.setConnectStateListener(new SocketConnectStateListener() {
            public void success() {
                System.out.println("connected");
            }

            public void timeout() {
                System.out.println("connect timed out");
            }
        });
        // parseData reads this static callback on each frame and drops every command except id 1
        // while it is null, so it is set before the service starts.
        Vispect_SDK_CommandCenter.setRealViewCallback(new RealViewCallback() {
            public void onGetPixData(byte[] bs, int length) {
                System.out.println("picture: " + length + " bytes");
            }

            public void onGetADASRecInfo(ArrayList<DrawShape> shapes) {
                for (DrawShape s : shapes) {
                    System.out.println("shape: " + s.getLeftTop() + " " + s.getRightBtm() + " target " + s.getTarget()
                            + " alarmType " + s.getAlarmType() + " distance " + s.getDistance() + " ttc " + s.getTtc()
                            + " headway " + s.getHeadway() + " horizontal " + s.getHorizontal()
                            + " isFont " + s.getIsFont());
                }
            }

            public void onGetSensorData(float f1, float f2, float x) {
                System.out.println("sensor: " + f1 + " " + f2 + " " + x);
            }

            public void onGetSpeedData(String nowSpeed) {
                System.out.println("speed: " + nowSpeed);
            }

            public void onErro(int i) {
                System.out.println("unknown command: " + i);
            }
        });
        // Both static flags are set before the service is built.
        Vispect_SDK_SocketConnectService.cangetsensor = true;
        Vispect_SDK_SocketConnectService.setCantoreconnect(true);
        // buildService drives onCreate and then onStartCommand with flags 0 and startId 1.
        Robolectric.buildService(Vispect_SDK_SocketConnectService.class, new Intent()).create().startCommand(0, 1);
        // This thread only sleeps, and frames arriving during these three seconds are printed by
        // the callbacks above.
        Thread.sleep(3000);
        Vispect_SDK_SocketConnectService.closeSocket();
    }
}
