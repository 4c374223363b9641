/*
 * Callback interface reporting a passport load's start, each DeviceObject response, and completion
 * with the resulting DevicePassport.
 */
package callemex.devices.listener;

import callemex.devices.model.DeviceObject;
import callemex.devices.model.DevicePassport;

public interface OnDevicePassportProgressListener {
	
	public void onStarted();
	
	public void onCompleted(DevicePassport devicePassport);
	
	public void onDeviceResponse(DeviceObject deviceObject);
	
}
