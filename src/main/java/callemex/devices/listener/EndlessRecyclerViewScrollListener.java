package callemex.devices.listener;

import android.support.v7.widget.RecyclerView;

/**
 * Scroll listener for lists that load more rows as they are scrolled. The screens only declare a
 * field of this type and never create one, so it adds nothing to RecyclerView.OnScrollListener.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
	
}
