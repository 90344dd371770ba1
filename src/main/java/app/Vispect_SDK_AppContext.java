package app;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import service.Vispect_SDK_SocketConnectService;
import utils.Vispect_SDK_CodeUtil;

/**
 * State shared across the SDK: one cached thread pool, and what the device last said of itself.
 */
public class Vispect_SDK_AppContext {

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static final Vispect_SDK_AppContext instance = new Vispect_SDK_AppContext();

	/**
	 * A cached pool adds threads on demand, so long-lived loops such as the receive and polling
	 * tasks can each hold a thread without blocking short tasks.
	 */
	private final ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
	/**
	 * Volatile because the receive side writes it and the polling thread reads it.
	 */
	private volatile int deviceVersion;
	/** Bit 0: zoned time supported; bit 1: extended zoned time supported. */
	private volatile int timeFlags;

	public static Vispect_SDK_AppContext getInstance() {
		return instance;
	}

	public ExecutorService getCachedThreadPool() {
		return cachedThreadPool;
	}

	public int getDeviceVersion() {
		return deviceVersion;
	}

	public boolean hasZonedTimeSupport() {
		return (timeFlags & 1) != 0;
	}

	public boolean hasExtendedZonedTimeSupport() {
		return (timeFlags & 2) != 0;
	}

	/** Stores the version and flags that the device sends with its time request. */
	public void setDeviceInfo(int deviceVersion, int timeFlags) {
		// The two fields are written one after the other, so a reader may briefly see the new
		// version with the old flags.
		this.deviceVersion = deviceVersion;
		this.timeFlags = timeFlags;
	}

	public void sendData(byte[] data) {
		// send takes a hex string and turns it back into bytes, so the frame goes through hex
		// here.
		Vispect_SDK_SocketConnectService.send(Vispect_SDK_CodeUtil.bytesToString(data));
	}
}
