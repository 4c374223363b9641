/*
 * Callback interface that passes a URL string when a price is selected.
 */
package callemex.devices.listener;

public interface OnSelectPriceListener {
	
	public void onSelectPrice(String url);
	
}
