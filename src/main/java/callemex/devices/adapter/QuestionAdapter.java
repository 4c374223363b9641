/*
 * Shows a list of question DeviceObjects. Each row is either a group or a single question. A group
 * opens a nested QuestionObjectListActivity. A single question folds out its answers, which are
 * read from DaoUtils on every bind. Each row's open state is kept on its DeviceObject, so a
 * rebound row returns as it was left. expandedPosition and expandedViewHolder mark the row opened
 * last, which the click handler closes before opening a new one. The device item layout is reused,
 * and the views this adapter doesn't need are hidden.
 */
package callemex.devices.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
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
import callemex.devices.activity.QuestionObjectListActivity;
import callemex.devices.database.DaoUtils;
import callemex.devices.model.DeviceObject;
import callemex.devices.model.TextSizeEnum;
import callemex.devices.utils.Utils;

public class QuestionAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Set by setDeviceObjectList; a null list is shown as empty.
     */
    private List<DeviceObject> deviceObjectList = new ArrayList<>();
    /**
     * Holder and position of the row opened last, null and -1 when none is open.
     */
    private QuestionObjectViewHolder expandedViewHolder = null;
    private int expandedPosition = -1;

    public QuestionAdapter(Context context) {
        this.context = context;
    }

    /**
     * Resets expandedPosition because positions from the old list don't carry over to the new one;
     * no notify method is called here.
     */
    public void setDeviceObjectList(List<DeviceObject> objectList) {
        this.deviceObjectList = objectList;
        expandedPosition = -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates the same item layout ObjectAdapter uses, which is why there are image and
        // parent-name views to hide.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_device_object_item, parent, false);
        return new QuestionObjectViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final DeviceObject deviceObject = deviceObjectList.get(position);
        // Any setting other than SMALL, MEDIUM or LARGE falls back to medium. getDimension gives
        // pixels, so text sizes are set with COMPLEX_UNIT_PX to avoid scaling twice.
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

        if (holder instanceof QuestionObjectViewHolder) {
            final QuestionObjectViewHolder questionObjectViewHolder = (QuestionObjectViewHolder) holder;
            // A fresh listener replaces the one from the holder's previous row on each bind.
            questionObjectViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Groups open a nested list in a new task, with uid and name as extras; other
                    // rows toggle their panel in place.
                    if (deviceObject.isGroup()) {
                        Intent intent = new Intent(context, QuestionObjectListActivity.class);
                        intent.putExtra("uid", deviceObject.getUid());
                        intent.putExtra("name", deviceObject.getName());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else {
                        // Tapping the open row closes it and clears the tracked holder and
                        // position. Example: with row 1 open, tapping row 4 closes row 1, clears
                        // its flag, opens row 4 and sets expandedPosition to 4; tapping row 4
                        // again returns it to -1.
                        if (expandedPosition == position) {
                            questionObjectViewHolder.llAnswers.setVisibility(View.GONE);
                            questionObjectViewHolder.expand.setImageResource(R.drawable.ic_keyboard_arrow_down_white_24dp);
                            deviceObjectList.get(position).setExpanded(false);
                            expandedViewHolder = null;
                            expandedPosition = -1;
                        } else {
                            // Skipped when nothing is open; otherwise the earlier row's views and
                            // model flag are closed before this row opens.
                            if (expandedViewHolder != null && expandedPosition >= 0) {
                                expandedViewHolder.llAnswers.setVisibility(View.GONE);
                                expandedViewHolder.expand.setImageResource(R.drawable.ic_keyboard_arrow_down_white_24dp);
                                deviceObjectList.get(expandedPosition).setExpanded(false);
                            }
                            questionObjectViewHolder.llAnswers.setVisibility(View.VISIBLE);
                            questionObjectViewHolder.expand.setImageResource(R.drawable.ic_keyboard_arrow_up_white_24dp);
                            deviceObjectList.get(position).setExpanded(true);
                            expandedViewHolder = questionObjectViewHolder;
                            expandedPosition = position;
                        }
                    }
                }
            });
            questionObjectViewHolder.objectName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // Names are rendered as HTML, so markup shows as formatting.
            questionObjectViewHolder.objectName.setText(Html.fromHtml(deviceObject.getName()));

            // The image and parent-name views are hidden because the shared layout includes them.
            // Group rows hide llAnswers and the expand arrow, which a recycled holder may show.
            questionObjectViewHolder.objectImage.setVisibility(View.GONE);
            questionObjectViewHolder.llParentName.setVisibility(View.GONE);
            if (deviceObject.isGroup()) {
                questionObjectViewHolder.llAnswers.setVisibility(View.GONE);
                // INVISIBLE keeps the arrow's space in the layout, unlike GONE.
                questionObjectViewHolder.expand.setVisibility(View.INVISIBLE);
            } else {

                // Restores the panel from the model flag, so a row scrolled off while open comes
                // back open.
                if (deviceObjectList.get(position).isExpanded()) {
                    questionObjectViewHolder.llAnswers.setVisibility(View.VISIBLE);
                    questionObjectViewHolder.expand.setImageResource(R.drawable.ic_keyboard_arrow_up_white_24dp);

                } else {
                    questionObjectViewHolder.llAnswers.setVisibility(View.GONE);
                    questionObjectViewHolder.expand.setImageResource(R.drawable.ic_keyboard_arrow_down_white_24dp);
                }
                // Emptied before refilling so repeated binds of one holder don't pile up answers
                // from earlier rows.
                questionObjectViewHolder.llAnswers.removeAllViews();
                // SRC_ATOP keeps the arrow's shape and paints it in the app colour.
                questionObjectViewHolder.expand.setColorFilter(context.getResources().getColor(R.color.callemex), PorterDuff.Mode.SRC_ATOP);
                questionObjectViewHolder.expand.setVisibility(View.VISIBLE);
                // Each answer adds a 1 px divider and then a TextView, so four answers give eight
                // children; with no answers the panel stays empty.
                for (DeviceObject questionAnswer : DaoUtils.readQuestionAnswerList(deviceObject.getUid())) {
                    View divider = new View(context);
                    LinearLayout.LayoutParams layoutParamsDivider = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            1
                    );
                    // The theme-aware getColor overload exists only from API 23 (M); older devices
                    // use the deprecated form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        divider.setBackgroundColor(context.getResources().getColor(R.color.background, context.getTheme()));
                    } else {
                        //noinspection deprecation
                        divider.setBackgroundColor(context.getResources().getColor(R.color.background));
                    }

                    questionObjectViewHolder.llAnswers.addView(divider, layoutParamsDivider);
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoLight.ttf");
                    TextView textView = new TextView(context);
                    textView.setTypeface(typeface);
                    textView.setText(questionAnswer.getName());
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    // dp values are converted to pixels and truncated by the int cast. At density
                    // 3.0, 15, 10 and 30 dp become 45, 30 and 90 px, indenting answers further on
                    // the left.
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

                    questionObjectViewHolder.llAnswers.addView(textView, layoutParams);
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
     * Views of the shared item layout, looked up once per inflated row so binding skips
     * findViewById.
     */
    private static class QuestionObjectViewHolder extends RecyclerView.ViewHolder {
        ImageView objectImage;
        TextView objectName;
        TextView parentName;
        Context context;
        LinearLayout llAnswers;
        LinearLayout llParentName;
        ImageView expand;

        public QuestionObjectViewHolder(View itemView) {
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
