/*
 * Two callbacks that report whether a socket connect succeeded or timed out.
 */
package interf;

public interface SocketConnectStateListener {

	void success();

	void timeout();

}
