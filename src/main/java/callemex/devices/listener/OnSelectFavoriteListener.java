/*
 * Callback interface with one no-argument notification for selecting a favourite.
 */
package callemex.devices.listener;

public interface OnSelectFavoriteListener {
	
	public void onSelectFavorite();
	
}
