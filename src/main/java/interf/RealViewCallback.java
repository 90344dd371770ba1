/*
 * Listener contract receiving a byte buffer with its length, a DrawShape list, three floats, a
 * speed string and a command id through onErro.
 */
package interf;

import bean.DrawShape;

import java.util.ArrayList;

public interface RealViewCallback {

	void onGetPixData(byte[] bs, int length);

	void onGetADASRecInfo(ArrayList<DrawShape> arrayList);

	void onGetSensorData(float f1, float f2,float x);

	void onGetSpeedData(String nowSpeed);

	void onErro(int commandId);

}
