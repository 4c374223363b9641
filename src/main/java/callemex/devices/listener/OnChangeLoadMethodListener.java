/*
 * Callback interface that hands a listener the newly chosen LoadEnum.
 */
package callemex.devices.listener;

import callemex.devices.model.LoadEnum;

public interface OnChangeLoadMethodListener {
	
	public void onChange(LoadEnum loadEnum);
	
}
