/*
 * Binds a mixed list of DeviceObject rows, devices and questions, to one RecyclerView item layout.
 * Device rows show an image decoded from Base64 and a parent-group line. Tapping a device opens
 * either a sub-list or a passport screen. Question groups open a nested list. Other question rows
 * hold an answer panel, refilled from DaoUtils on each bind, that a tap expands or collapses. The
 * open flag is stored on each DeviceObject so a rebound row restores its state. expandedPosition
 * and expandedViewHolder mark the row opened last, so opening another row closes that one first.
 * Text size follows the user setting on every bind.
 */
package callemex.devices.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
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
import callemex.devices.activity.QuestionObjectListActivity;
import callemex.devices.database.DaoUtils;
import callemex.devices.model.DeviceObject;
import callemex.devices.model.SearchObjectEnum;
import callemex.devices.model.TextSizeEnum;
import callemex.devices.utils.Utils;

public class ObjectAdapter extends RecyclerView.Adapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Replaced wholesale by setDeviceObjectList and may then be null, which getItemCount treats as
     * zero rows.
     */
    private List<DeviceObject> deviceObjectList = new ArrayList<>();
    /**
     * Holder and adapter position of the answer panel opened last, or null and -1 when none is
     * open; the click handler reads both to collapse that row before opening another.
     */
    private DeviceObjectViewHolder expandedViewHolder = null;
    private int expandedPosition = -1;

    public ObjectAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Swaps the list reference and resets expandedPosition, because positions in the old list mean
     * nothing in the new one; no notify method is called here.
     */
    public void setDeviceObjectList(List<DeviceObject> objectList) {
        this.deviceObjectList = objectList;
        expandedPosition = -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses this one layout; viewType is ignored.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_device_object_item, parent, false);
        return new DeviceObjectViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // position is final so the click listener built below captures the position this holder
        // was bound at.
        final DeviceObject deviceObject = deviceObjectList.get(position);

        // Maps the stored setting to a dimension; any value other than SMALL, MEDIUM or LARGE
        // falls back to medium. getDimension already returns pixels, so each setTextSize call
        // passes COMPLEX_UNIT_PX to avoid a second scaling.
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

        if (holder instanceof DeviceObjectViewHolder) {
            final DeviceObjectViewHolder deviceObjectViewHolder = (DeviceObjectViewHolder) holder;
            // Each bind installs a new listener, replacing the one left from the holder's previous
            // row.
            deviceObjectViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Device groups open a sub-list in a new task, with uid and name as extras.
                    // Single devices open the passport screen for a result, but only when context
                    // is an Activity; otherwise the tap does nothing.
                    if (deviceObject.getSearchObjectEnum().equals(SearchObjectEnum.DEVICE)) {
                        if (deviceObject.isGroup()) {
                            Intent intent = new Intent(context, DeviceObjectListActivity.class);
                            intent.putExtra("uid", deviceObject.getUid());
                            intent.putExtra("name", deviceObject.getName());
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } else {
                            Intent intent = new Intent(context, DevicePassportActivity.class);
                            intent.putExtra("uid", deviceObject.getUid());
                            intent.putExtra("name", deviceObject.getName());
                            if (context instanceof Activity) {
                                ((Activity) context).startActivityForResult(intent, Utils.RESULT_ACTIVITY_BACK);
                            }
                        }
                    } else if (deviceObject.getSearchObjectEnum().equals(SearchObjectEnum.QUESTION)) {
                        // Question groups open a nested question list; single questions toggle
                        // their answer panel in place instead of navigating.
                        if (deviceObject.isGroup()) {
                            Intent intent = new Intent(context, QuestionObjectListActivity.class);
                            intent.putExtra("uid", deviceObject.getUid());
                            intent.putExtra("name", deviceObject.getName());
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } else {
                            // Tapping the open row closes it; tapping another row first closes the
                            // open one, both its views and its model flag, then opens this one.
                            // Example: with row 2 open, tapping row 5 collapses row 2 and sets
                            // expandedPosition to 5; tapping row 5 again collapses it and resets
                            // the holder to null and the position to -1.
                            if (expandedPosition == position) {
                                deviceObjectViewHolder.llAnswers.setVisibility(View.GONE);
                                deviceObjectViewHolder.expand.setImageResource(R.drawable.ic_keyboard_arrow_down_white_24dp);
                                deviceObjectList.get(position).setExpanded(false);
                                expandedViewHolder = null;
                                expandedPosition = -1;
                            } else {
                                if (expandedViewHolder != null && expandedPosition >= 0) {
                                    expandedViewHolder.llAnswers.setVisibility(View.GONE);
                                    expandedViewHolder.expand.setImageResource(R.drawable.ic_keyboard_arrow_down_white_24dp);
                                    deviceObjectList.get(expandedPosition).setExpanded(false);
                                }
                                deviceObjectViewHolder.llAnswers.setVisibility(View.VISIBLE);
                                deviceObjectViewHolder.expand.setImageResource(R.drawable.ic_keyboard_arrow_up_white_24dp);
                                deviceObjectList.get(position).setExpanded(true);
                                expandedViewHolder = deviceObjectViewHolder;
                                expandedPosition = position;
                            }
                        }
                    }
                }
            });
            deviceObjectViewHolder.objectName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // Names are rendered as HTML, so markup in them shows as formatting.
            deviceObjectViewHolder.objectName.setText(Html.fromHtml(deviceObject.getName()));

            // Device rows: the arrow is made INVISIBLE, not GONE, so it keeps its space. The
            // answer panel and parent line are reset because a recycled holder may have shown them
            // for another row.
            if (deviceObject.getSearchObjectEnum().equals(SearchObjectEnum.DEVICE)) {
                deviceObjectViewHolder.objectImage.setVisibility(View.VISIBLE);
                String imageBase64 = deviceObject.getImage();

                deviceObjectViewHolder.expand.setVisibility(View.INVISIBLE);
                deviceObjectViewHolder.llAnswers.setVisibility(View.GONE);
                deviceObjectViewHolder.llParentName.setVisibility(View.GONE);
                try {
                    // Strips any data-URI prefix up to the first comma. With no comma, indexOf
                    // gives -1 and the whole string is decoded. A null image throws here and is
                    // caught, clearing whatever bitmap the recycled holder last had.
                    imageBase64 = imageBase64.substring(imageBase64.indexOf(",") + 1);
                    // For "data:image/png;base64," followed by the payload, the comma sits at
                    // index 21, so decoding starts at index 22. Base64.decode throws
                    // IllegalArgumentException on malformed input. decodeByteArray returns null
                    // for bytes that are not an image, so both cases leave the view with no
                    // bitmap.
                    byte[] imageBytes = Base64.decode(imageBase64, Base64.DEFAULT);
                    Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    deviceObjectViewHolder.objectImage.setImageBitmap(decodedImage);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    deviceObjectViewHolder.objectImage.setImageBitmap(null);
                } finally {
                    // The image view stays visible even when decoding fails, showing an empty
                    // area.
                    deviceObjectViewHolder.objectImage.setVisibility(View.VISIBLE);
                }
                // The object's own group name is shown first. Otherwise its parent is looked up by
                // parent uid. That row appears only when its group name is non-empty, and the text
                // displayed is that row's name.
                if (!Utils.isEmptyString(deviceObject.getGroupName())) {
                    deviceObjectViewHolder.llParentName.setVisibility(View.VISIBLE);
                    deviceObjectViewHolder.parentName.setText(deviceObject.getGroupName());
                    deviceObjectViewHolder.parentName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                } else {
                    DeviceObject subGroup = DaoUtils.getSubgroup(deviceObject.getParentUid());
                    if (subGroup != null && !Utils.isEmptyString(subGroup.getGroupName())) {
                        deviceObjectViewHolder.llParentName.setVisibility(View.VISIBLE);
                        deviceObjectViewHolder.parentName.setText(subGroup.getName());
                        deviceObjectViewHolder.parentName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    } else {
                        deviceObjectViewHolder.llParentName.setVisibility(View.GONE);
                    }
                }
            } else if (deviceObject.getSearchObjectEnum().equals(SearchObjectEnum.QUESTION)) {
                // Question rows never show an image or a parent line.
                deviceObjectViewHolder.objectImage.setVisibility(View.GONE);
                deviceObjectViewHolder.llParentName.setVisibility(View.GONE);
                if (!deviceObject.isGroup()) {

                    // Restores the panel from the model flag, so a row scrolled off while open
                    // comes back open.
                    if (deviceObjectList.get(position).isExpanded()) {
                        deviceObjectViewHolder.llAnswers.setVisibility(View.VISIBLE);
                        deviceObjectViewHolder.expand.setImageResource(R.drawable.ic_keyboard_arrow_up_white_24dp);

                    } else {
                        deviceObjectViewHolder.llAnswers.setVisibility(View.GONE);
                        deviceObjectViewHolder.expand.setImageResource(R.drawable.ic_keyboard_arrow_down_white_24dp);
                    }
                    deviceObjectViewHolder.objectImage.setVisibility(View.GONE);
                    // Cleared before refilling so repeated binds of one holder don't stack answers
                    // from earlier rows.
                    deviceObjectViewHolder.llAnswers.removeAllViews();
                    // Tints the arrow with the app colour; SRC_ATOP keeps the drawable's shape and
                    // replaces its colour.
                    deviceObjectViewHolder.expand.setColorFilter(context.getResources().getColor(R.color.callemex), PorterDuff.Mode.SRC_ATOP);
                    deviceObjectViewHolder.expand.setVisibility(View.VISIBLE);

                    // Answers are read from the database on every bind. Each answer adds a 1 px
                    // divider and then a TextView, so three answers give six children.
                    for (DeviceObject questionAnswer : DaoUtils.readQuestionAnswerList(deviceObject.getUid())) {
                        View divider = new View(context);
                        LinearLayout.LayoutParams layoutParamsDivider = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                1
                        );
                        // The theme-aware getColor overload exists only from API 23 (M); older
                        // devices use the deprecated one-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            divider.setBackgroundColor(context.getResources().getColor(R.color.background, context.getTheme()));
                        } else {
                            //noinspection deprecation
                            divider.setBackgroundColor(context.getResources().getColor(R.color.background));
                        }

                        deviceObjectViewHolder.llAnswers.addView(divider, layoutParamsDivider);
                        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoLight.ttf");
                        TextView textView = new TextView(context);
                        textView.setTypeface(typeface);
                        textView.setText(questionAnswer.getName());
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        // dp values are converted to pixels and truncated by the int cast. At
                        // density 2.0, 15, 10 and 30 dp become 30, 20 and 60 px. The wider left
                        // inset indents answers under their question.
                        int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
                        int bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
                        int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
                        int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources().getDisplayMetrics());
                        layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                        // Answers longer than five lines are cut off.
                        textView.setMaxLines(5);
                        textView.setPadding(left, top, right, bottom);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            textView.setTextColor(context.getResources().getColor(R.color.background, context.getTheme()));
                        } else {
                            //noinspection deprecation
                            textView.setTextColor(context.getResources().getColor(R.color.background));
                        }

                        deviceObjectViewHolder.llAnswers.addView(textView, layoutParams);
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return deviceObjectList == null ? 0 : deviceObjectList.size();
    }

    /**
     * Caches the item layout's views once per inflated row so binding does not repeat
     * findViewById.
     */
    private static class DeviceObjectViewHolder extends RecyclerView.ViewHolder {
        ImageView objectImage;
        TextView objectName;
        TextView parentName;
        Context context;
        LinearLayout llAnswers;
        LinearLayout llParentName;
        ImageView expand;

        public DeviceObjectViewHolder(View itemView) {
            super(itemView);
            this.objectImage = (ImageView) itemView.findViewById(R.id.objectImage);
            this.objectName = (TextView) itemView.findViewById(R.id.objectName);
            this.parentName = (TextView) itemView.findViewById(R.id.parentName);
            this.llAnswers = (LinearLayout) itemView.findViewById(R.id.llAnwers);
            this.llParentName = (LinearLayout) itemView.findViewById(R.id.llParentName);
            this.expand = (ImageView) itemView.findViewById(R.id.expand);
        }
    }
}
