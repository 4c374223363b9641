package callemex.devices.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner rows drawn at the text size chosen in the settings. Until a size is set the layout's own
 * size is kept.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

    private float textSize = 0f;

    public SpinnerAdapter(Context context, int resource, String[] items) {
        super(context, resource, items);
    }

    /**
     * The size is in pixels, as getDimension returns it.
     */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return resize(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Open list rows get the same size as the closed spinner.
        return resize(super.getDropDownView(position, convertView, parent));
    }

    private View resize(View view) {
        // The row's root view must be a TextView, or the cast throws ClassCastException. Recycled
        // rows are resized on every call, so a new size reaches them too.
        if (textSize > 0) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        return view;
    }
}
