/*
 * RecyclerView adapter that binds DeviceObjects to rows with a parent checkbox, a name and, for
 * objects with children, child rows built in code, each with its own checkbox. Checked state is
 * read from and written to SettingLoad records through DaoUtils, keyed by uid with
 * SearchObjectEnum.DEVICE. Toggling a parent writes or deletes records for every child (or for the
 * object itself when it has none) and pushes the state onto the child checkboxes. Toggling a child
 * rewrites the records of all its siblings and checks the parent when at least one child is
 * selected. Rows come from setDeviceObjectList, and the text size is read from Utils on every
 * bind.
 */
package callemex.devices.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import callemex.devices.R;
import callemex.devices.database.DaoUtils;
import callemex.devices.model.DeviceObject;
import callemex.devices.model.SearchObjectEnum;
import callemex.devices.model.SettingLoad;
import callemex.devices.model.TextSizeEnum;
import callemex.devices.utils.Utils;
import callemex.devices.widget.nontriggeringcheckbox.CheckBox;

public class SettingsLoadAdapter extends RecyclerView.Adapter {

    private List<DeviceObject> deviceObjectList = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;

    public SettingsLoadAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_settings_load_item, parent, false);
        return new SettingsLoadViewHolder(v);
    }

    /**
     * Stores the given reference as is; a null list yields zero rows through getItemCount.
     */
    public void setDeviceObjectList(List<DeviceObject> deviceObjectList) {
        this.deviceObjectList = deviceObjectList;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final DeviceObject deviceObject = deviceObjectList.get(position);
        // getDimension returns pixels, which is why the size is applied later with
        // COMPLEX_UNIT_PX. Any enum value other than SMALL, MEDIUM or LARGE falls back to the
        // medium dimension.
        TextSizeEnum textSizeEnum = Utils.getTextSizeEnum(context);
        final float textSize;
        if (textSizeEnum.equals(TextSizeEnum.SMALL)) {
            textSize = context.getResources().getDimension(R.dimen.text_size_small);
        } else if (textSizeEnum.equals(TextSizeEnum.MEDIUM)) {
            textSize = context.getResources().getDimension(R.dimen.text_size_medium);
        } else if (textSizeEnum.equals(TextSizeEnum.LARGE)) {
            textSize = context.getResources().getDimension(R.dimen.text_size_large);
        } else {
            textSize = context.getResources().getDimension(R.dimen.text_size_medium);
        }
        if (holder instanceof SettingsLoadViewHolder) {
            final SettingsLoadViewHolder settingsLoadViewHolder = (SettingsLoadViewHolder) holder;
            settingsLoadViewHolder.objectName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            settingsLoadViewHolder.objectName.setText(deviceObject.getName());
            // The listener is replaced before any setChecked call in this bind, so a recycled
            // holder never runs the previous object's listener against the new row's state.
            settingsLoadViewHolder.cbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Child index i matches row i of llChildren because the rows are added in the
                    // same order further down, and each row's first view is its checkbox.
                    if (deviceObject.getChildren().size() > 0) {
                        for (int i = 0; i < deviceObject.getChildren().size(); i++) {
                            View view = settingsLoadViewHolder.llChildren.getChildAt(i);
                            if (view instanceof LinearLayout) {
                                View checkBoxView = ((LinearLayout) view).getChildAt(0);
                                if (checkBoxView instanceof CheckBox) {
                                    ((CheckBox) checkBoxView).setChecked(isChecked, false);
                                }
                            }
                            deviceObject.getChildren().get(i).setSelected(isChecked);
                            SettingLoad settingLoad = new SettingLoad();
                            settingLoad.setUid(deviceObject.getChildren().get(i).getUid());
                            settingLoad.setSearchObjectEnum(SearchObjectEnum.DEVICE);
                            if (isChecked) {
                                DaoUtils.writeSettingLoad(settingLoad);
                            } else {
                                DaoUtils.deleteSettingLoad(settingLoad);
                            }
                        }
                    } else {
                        // A childless object persists its own uid instead of child uids.
                        SettingLoad settingLoad = new SettingLoad();
                        settingLoad.setUid(deviceObject.getUid());
                        settingLoad.setSearchObjectEnum(SearchObjectEnum.DEVICE);
                        if (isChecked) {
                            DaoUtils.writeSettingLoad(settingLoad);
                        } else {
                            DaoUtils.deleteSettingLoad(settingLoad);
                        }
                    }

                }
            });
            // Recycled holders still hold the previous object's child rows, so they are cleared
            // before rebuilding. Otherwise rows would pile up and the index mapping used by the
            // parent listener would break.
            settingsLoadViewHolder.llChildren.removeAllViews();
            int childCheck = 0;
            if (deviceObject.getChildren().size() > 0) {
                for (final DeviceObject child : deviceObject.getChildren()) {
                    LinearLayout.LayoutParams layoutParamsObject = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    LinearLayout linearLayout = new LinearLayout(context);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        // Margins of 40 are raw pixels. Before API 17 there are no start/end
                        // margins, so left/right padding on the row is used instead.
                        layoutParamsObject.setMarginStart(40);
                        layoutParamsObject.setMarginEnd(40);
                    } else {
                        linearLayout.setPadding(40, 0, 40, 0);
                    }
                    linearLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.border_top));

                    LinearLayout.LayoutParams layoutParamsCheckBox = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParamsCheckBox.gravity = Gravity.CENTER_VERTICAL;
                    ContextThemeWrapper newContext = new ContextThemeWrapper(context, R.style.CallemexRadioButton);
                    CheckBox checkBox = new CheckBox(newContext);
                    checkBox.setPadding(0, 25, 0, 25);
                    checkBox.setOnCheckedChangeListener(null);
                    // Selection is loaded from the stored records before the child listener is
                    // attached, so the setChecked below does not write anything back.
                    child.setSelected(DaoUtils.isSettingLoadSelected(child.getUid()));
                    checkBox.setChecked(child.isSelected());
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            child.setSelected(isChecked);

                            // Every sibling is rewritten, not just this child, and unselected ones
                            // are counted. For example, with three children, unchecking the only
                            // selected one gives uncheckedChildren 3, which equals the size, so
                            // the parent is unchecked; if one stays selected, 2 ≠ 3 and the parent
                            // is checked.
                            int uncheckedChildren = 0;
                            for (DeviceObject tmpChild : deviceObject.getChildren()) {
                                SettingLoad settingLoad = new SettingLoad();
                                settingLoad.setUid(tmpChild.getUid());
                                settingLoad.setSearchObjectEnum(SearchObjectEnum.DEVICE);
                                if (tmpChild.isSelected()) {
                                    DaoUtils.writeSettingLoad(settingLoad);
                                } else {
                                    DaoUtils.deleteSettingLoad(settingLoad);
                                    uncheckedChildren++;
                                }
                            }
                            if (uncheckedChildren == deviceObject.getChildren().size()) {
                                // This uses the CheckBox's two-argument setChecked with false as
                                // the second argument. If the parent's listener ran here, it would
                                // push one state onto every child and rewrite their records.
                                settingsLoadViewHolder.cbSelect.setChecked(false, false);
                            } else {
                                settingsLoadViewHolder.cbSelect.setChecked(true, false);
                            }
                        }
                    });
                    // setTextAppearance(int) exists only from API 23, so older devices keep the
                    // appearance from the theme wrapper only.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        checkBox.setTextAppearance(R.style.CallemexRadioButton);
                    }
                    linearLayout.addView(checkBox, layoutParamsCheckBox);

                    LinearLayout.LayoutParams layoutParamsTextView = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParamsTextView.gravity = Gravity.CENTER_VERTICAL;
                    // The typeface is loaded from assets once per child row on every bind.
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoLight.ttf");
                    TextView textView = new TextView(context);
                    textView.setPadding(0, 25, 0, 25);
                    textView.setTypeface(typeface);
                    textView.setText(child.getName());
                    textView.setMaxLines(5);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    // The theme-aware getColor overload exists only from API 23; older devices use
                    // the deprecated single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        textView.setTextColor(context.getResources().getColor(R.color.primary_text,
                                context.getTheme()));
                    } else {
                        textView.setTextColor(context.getResources().getColor(R.color.primary_text));
                    }
                    linearLayout.addView(textView, layoutParamsTextView);
                    settingsLoadViewHolder.llChildren.addView(linearLayout, layoutParamsObject);
                    // Counts selected children so the parent shows checked when any child is
                    // selected. For example, one of four selected gives childCheck 1, so the
                    // parent is checked.
                    if (child.isSelected()) {
                        childCheck++;
                    }
                }
                settingsLoadViewHolder.cbSelect.setChecked(childCheck > 0, false);
            } else {
                deviceObject.setSelected(DaoUtils.isSettingLoadSelected(deviceObject.getUid()));
                // This one-argument call runs the listener attached above when the state changes.
                // That listener writes or deletes the same record that was just read, so the
                // stored state stays as loaded.
                settingsLoadViewHolder.cbSelect.setChecked(deviceObject.isSelected());
            }
        }
    }

    @Override
    public int getItemCount() {
        // Returns zero for a null list, for example after setDeviceObjectList(null).
        return deviceObjectList == null ? 0 : deviceObjectList.size();
    }

    /**
     * Caches the row views. llChildren is the container that onBindViewHolder clears and refills
     * with child rows on each bind.
     */
    private static class SettingsLoadViewHolder extends RecyclerView.ViewHolder {
        CheckBox cbSelect;
        TextView objectName;
        LinearLayout llName;
        LinearLayout llChildren;

        public SettingsLoadViewHolder(View itemView) {
            super(itemView);
            cbSelect = (CheckBox) itemView.findViewById(R.id.cbSelect);
            objectName = (TextView) itemView.findViewById(R.id.objectName);
            llName = (LinearLayout) itemView.findViewById(R.id.llName);
            llChildren = (LinearLayout) itemView.findViewById(R.id.llChildren);
        }
    }
}
