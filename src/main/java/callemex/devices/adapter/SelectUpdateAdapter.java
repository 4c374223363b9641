/*
 * RecyclerView adapter that shows one row per DeviceObject from its list, each with a checkbox and
 * the object's name. onCreateViewHolder inflates the row layout and wraps it in a holder that
 * caches both views, and onBindViewHolder fills those views from the list entry at the bound
 * position.
 */
package callemex.devices.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import callemex.devices.R;
import callemex.devices.model.DeviceObject;
import callemex.devices.widget.nontriggeringcheckbox.CheckBox;

@Deprecated
public class SelectUpdateAdapter extends RecyclerView.Adapter {

    private List<DeviceObject> deviceObjectList = new ArrayList<>();
    private LayoutInflater inflater;
    private Context mContext;

    public SelectUpdateAdapter(Context context) {
        this.mContext = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_device_select_custom_update_item,
                parent,
                false);
        return new SelectUpdateViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final DeviceObject deviceObject = deviceObjectList.get(position);
        if (holder instanceof SelectUpdateViewHolder) {
            SelectUpdateViewHolder selectUpdateViewHolder = (SelectUpdateViewHolder) holder;
            // Each bind resets the checkbox to unchecked, so a recycled row does not keep the
            // check state of the object it showed before.
            selectUpdateViewHolder.cbSelect.setChecked(false);
            selectUpdateViewHolder.objectName.setText(deviceObject.getName());
        }
    }

    @Override
    public int getItemCount() {
        // The null check makes the adapter report zero rows instead of throwing when the list
        // reference is null.
        return deviceObjectList == null ? 0 : deviceObjectList.size();
    }

    /**
     * Looks up the checkbox and name views once per inflated row so binding does not repeat
     * findViewById.
     */
    private static class SelectUpdateViewHolder extends RecyclerView.ViewHolder {
        CheckBox cbSelect;
        TextView objectName;

        public SelectUpdateViewHolder(View itemView) {
            super(itemView);
            cbSelect = (CheckBox) itemView.findViewById(R.id.cbSelect);
            objectName = (TextView) itemView.findViewById(R.id.objectName);
        }
    }
}
