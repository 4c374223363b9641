/*
 * Binds a list of DeviceObject items to rows that show an HTML-rendered name and an image, and
 * routes taps by item. A row whose uid is "favorite_uid" shows a tinted star and calls the
 * OnSelectFavoriteListener. A tap on any other row starts DeviceObjectListActivity for a group or
 * DevicePassportActivity otherwise, passing the uid and name as extras. The list is set from
 * outside and read again on each bind.
 */
package callemex.devices.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import callemex.devices.R;
import callemex.devices.activity.DeviceObjectListActivity;
import callemex.devices.activity.DevicePassportActivity;
import callemex.devices.listener.OnSelectFavoriteListener;
import callemex.devices.model.DeviceObject;
import callemex.devices.model.SearchObjectEnum;
import callemex.devices.model.TextSizeEnum;
import callemex.devices.utils.Utils;

public class DeviceAdapter extends RecyclerView.Adapter {

    private Intent mData;
    FragmentManager fragmentManager;
    private Context context;
    private List<DeviceObject> deviceObjectList = new ArrayList<>();
    private SearchObjectEnum filters;
    private boolean isSearch = false;
    private LayoutInflater inflater;
    private OnSelectFavoriteListener listener;

    public DeviceAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * May stay null, in which case tapping the favorites row does nothing.
     */
    public void setOnSelectFavoriteListener(OnSelectFavoriteListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the caller's list itself, so later changes to it appear once the caller notifies the
     * adapter; a null list counts as empty.
     */
    public void setDeviceObjectList(List<DeviceObject> objectList) {
        this.deviceObjectList = objectList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_device_object_item, parent, false);
        return new DeviceObjectViewHolder(v);
    }

    @Override

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final DeviceObject deviceObject = deviceObjectList.get(position);
        // The size preference is read on every bind, so a changed setting reaches rows as they
        // rebind; an unknown size falls back to medium.
        TextSizeEnum textSizeEnum = Utils.getTextSizeEnum(context);
        float textSize;
        if (textSizeEnum.equals(TextSizeEnum.SMALL)) {
            textSize = context.getResources().getDimension(R.dimen.text_size_small);
        } else if (textSizeEnum.equals(TextSizeEnum.MEDIUM)) {
            textSize = context.getResources().getDimension(R.dimen.text_size_medium);
        } else if (textSizeEnum.equals(TextSizeEnum.LARGE)) {
            textSize = context.getResources().getDimension(R.dimen.text_size_large);
        } else {
            textSize = context.getResources().getDimension(R.dimen.text_size_medium);
        }
        if (holder instanceof DeviceObjectViewHolder) {
            DeviceObjectViewHolder deviceObjectViewHolder = (DeviceObjectViewHolder) holder;
            deviceObjectViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The favorites placeholder is recognised only by this literal uid and never
                    // opens an activity.
                    if (deviceObject.getUid().equals("favorite_uid")) {
                        if (listener != null) {
                            listener.onSelectFavorite();
                        }
                    } else {
                        Intent intent;
                        // Groups open another list level and single objects open their passport
                        // screen; both get the uid and name as extras.
                        if (deviceObject.isGroup()) {
                            intent = new Intent(context, DeviceObjectListActivity.class);
                        } else {
                            intent = new Intent(context, DevicePassportActivity.class);
                        }
                        intent.putExtra("uid", deviceObject.getUid());
                        // Needed so startActivity works when the adapter's context is not an
                        // Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("name", deviceObject.getName());
                        context.startActivity(intent);
                    }
                }
            });
            deviceObjectViewHolder.objectName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // Names may carry HTML markup, which is rendered rather than shown as raw tags.
            deviceObjectViewHolder.objectName.setText(Html.fromHtml(deviceObject.getName()));
            deviceObjectViewHolder.objectImage.setVisibility(View.VISIBLE);
            String imageBase64 = deviceObject.getImage();
            // This adapter fills none of the expand icon, answers or parent-name views, so each
            // bind hides them again in case the holder was reused.
            deviceObjectViewHolder.expand.setVisibility(View.INVISIBLE);
            deviceObjectViewHolder.llAnswers.setVisibility(View.GONE);
            deviceObjectViewHolder.llParentName.setVisibility(View.GONE);
            try {
                if (deviceObject.getUid().equals("favorite_uid")) {
                    // SRC_ATOP keeps the star's shape from its alpha but paints it in the favorite
                    // colour.
                    deviceObjectViewHolder.objectImage.setImageResource(R.drawable.ic_star_white_48dp);
                    deviceObjectViewHolder.objectImage.setColorFilter(context.getResources().getColor(R.color.favorite_yes), PorterDuff.Mode.SRC_ATOP);
                } else {
                    // A recycled holder may have shown the tinted favorites star.
                    deviceObjectViewHolder.objectImage.clearColorFilter();
                    // Drops everything up to the first comma, such as a data-URI prefix. With no
                    // comma, indexOf returns -1 and the whole string is decoded. A null or invalid
                    // image throws, and the catch clears the bitmap a recycled holder had.
                    byte[] imageBytes = Base64.decode(imageBase64.substring(imageBase64.indexOf(",") + 1), Base64.DEFAULT);
                    Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    deviceObjectViewHolder.objectImage.setImageBitmap(decodedImage);
                }
            } catch (Exception e) {
                e.printStackTrace();
                deviceObjectViewHolder.objectImage.setImageBitmap(null);
            } finally {
                // The image view ends up visible whether decoding worked or not.
                deviceObjectViewHolder.objectImage.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is never asked for a row.
        return deviceObjectList == null ? 0 : deviceObjectList.size();
    }


    /**
     * Looks up the row's child views once per inflated row, so binds skip the findViewById calls.
     */
    private static class DeviceObjectViewHolder extends RecyclerView.ViewHolder {

        Context context;
        ImageView objectImage;
        TextView objectName;
        TextView parentName;
        LinearLayout llAnswers;
        LinearLayout llParentName;
        ImageView expand;

        public DeviceObjectViewHolder(View itemView) {
            super(itemView);
            objectImage = (ImageView) itemView.findViewById(R.id.objectImage);
            objectName = (TextView) itemView.findViewById(R.id.objectName);
            parentName = (TextView) itemView.findViewById(R.id.parentName);
            llAnswers = (LinearLayout) itemView.findViewById(R.id.llAnwers);
            llParentName = (LinearLayout) itemView.findViewById(R.id.llParentName);
            expand = (ImageView) itemView.findViewById(R.id.expand);
        }
    }

}
