/*
 * Shows a list of PriceObject names as tappable rows and passes the tapped row's name to an
 * OnSelectPriceListener. The list and listener are set through setters; with no listener set, a
 * tap does nothing. Text size follows the user's setting on each bind.
 */
package callemex.devices.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import callemex.devices.R;
import callemex.devices.listener.OnSelectPriceListener;
import callemex.devices.model.PriceObject;
import callemex.devices.model.TextSizeEnum;
import callemex.devices.utils.Utils;

public class PriceAdapter extends RecyclerView.Adapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Replaced by setPriceObjectList; a null list is shown as empty.
     */
    private List<PriceObject> priceObjectList = new ArrayList<>();
    private OnSelectPriceListener listener;

    public PriceAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setOnSelectPriceListener(OnSelectPriceListener listener) {
        this.listener = listener;
    }

    /**
     * Only swaps the reference; no notify method is called here.
     */
    public void setPriceObjectList(List<PriceObject> priceList) {
        this.priceObjectList = priceList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_price_item, parent, false);
        return new PriceViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final PriceObject priceObject = priceObjectList.get(position);

        // Any setting other than SMALL, MEDIUM or LARGE falls back to medium. The pixel value is
        // applied with COMPLEX_UNIT_PX so it isn't scaled again.
        float textSize;
        TextSizeEnum textSizeEnum = Utils.getTextSizeEnum(context);
        if (textSizeEnum.equals(TextSizeEnum.SMALL)) {
            textSize = context.getResources().getDimension(R.dimen.text_size_small);
        } else if (textSizeEnum.equals(TextSizeEnum.MEDIUM)) {
            textSize = context.getResources().getDimension(R.dimen.text_size_medium);
        } else if (textSizeEnum.equals(TextSizeEnum.LARGE)) {
            textSize = context.getResources().getDimension(R.dimen.text_size_large);
        } else {
            textSize = context.getResources().getDimension(R.dimen.text_size_medium);
        }

        if (holder instanceof PriceViewHolder) {
            PriceViewHolder priceViewHolder = (PriceViewHolder) holder;
            // The typeface is loaded from assets on each bind.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoLight.ttf");
            priceViewHolder.link.setTypeface(typeface);
            priceViewHolder.link.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // The name is displayed as HTML, but the listener receives the raw name string, markup
            // included.
            priceViewHolder.link.setText(Html.fromHtml(priceObject.getName()));
            // The text and its enclosing layout get the same handler, so a tap anywhere in the row
            // selects it. Each bind replaces the listeners from a recycled holder's earlier row.
            priceViewHolder.link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String fileName = priceObject.getName();
                    // Checked at tap time, so a listener set after binding still gets the
                    // callback.
                    if (listener != null) {
                        listener.onSelectPrice(fileName);
                    }
                }
            });
            priceViewHolder.rlName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String fileName = priceObject.getName();
                    if (listener != null) {
                        listener.onSelectPrice(fileName);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return priceObjectList == null ? 0 : priceObjectList.size();
    }

    /**
     * Holds the row's text and container, looked up once per inflated view.
     */
    private static class PriceViewHolder extends RecyclerView.ViewHolder {
        TextView link;
        RelativeLayout rlName;

        public PriceViewHolder(View itemView) {
            super(itemView);
            this.link = (TextView) itemView.findViewById(R.id.link);
            this.rlName = (RelativeLayout) itemView.findViewById(R.id.rlName);
        }
    }
}
