/*
 * Callback interface for a load: start, progress with a LoadStatusEnum stage, maximum count,
 * completion or cancellation.
 */
package callemex.devices.listener;

import callemex.devices.model.LoadStatusEnum;

public interface OnDeviceObjectProgressListener {
	
	public void onStarted();
	
	public void onProgress(int progress, LoadStatusEnum loadStatus);
	
	public void onCompleted();
	
	public void onCancelled();
	
	public void onSetMaxCount(int maxCount);
	
}
