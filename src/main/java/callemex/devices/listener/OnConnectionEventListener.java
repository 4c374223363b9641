/*
 * Callback interface that delivers a text message on a disconnect event.
 */
package callemex.devices.listener;

public interface OnConnectionEventListener {
	
	public void onDisconnect(String message);
	
}
