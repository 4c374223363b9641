/*
 * Shows one device passport page built at runtime from stored items: selectable HTML text and
 * tappable image files. onCreate keeps the "uid" argument, and onCreateView finds the container
 * and the progress bar. Every onResume picks the pixel text size from the user's setting, reloads
 * the passport through DaoUtils and, if one is found, calls setItems. setItems hides the progress
 * bar, clears the container and adds one view per non-empty text item or readable image, and each
 * image opens ImageActivity when tapped. startProgress and setPassport let a host show the spinner
 * or supply a passport ahead of a setItems call.
 */
package callemex.devices.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import callemex.devices.R;
import callemex.devices.activity.ImageActivity;
import callemex.devices.database.DaoUtils;
import callemex.devices.model.DevicePassport;
import callemex.devices.model.DevicePassportItem;
import callemex.devices.model.TextSizeEnum;
import callemex.devices.utils.FileUtils;
import callemex.devices.utils.Utils;

public class DeviceThirdPageFragment extends Fragment {

    /**
     * Holds the generated item views; it is assigned in onCreateView and cleared on each rebuild.
     */
    private LinearLayout mThirdPageLayout;
    private ProgressBar mProgressBar;

    private String mDeviceUid;
    private DevicePassport mPassport;

    /**
     * Pixel size used for every TextView; onResume sets it before setItems runs.
     */
    private float textSize = 0f;

    public DeviceThirdPageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            // The empty-string default covers a missing key; without any arguments the uid remains
            // null.
            mDeviceUid = b.getString("uid", "");
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_device_thirdpage, container, false);
        mThirdPageLayout = (LinearLayout) rootView.findViewById(R.id.third_page_layout);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Sizes come back from getDimension already in pixels; any setting other than SMALL,
        // MEDIUM or LARGE gets the medium size.
        TextSizeEnum textSizeEnum = Utils.getTextSizeEnum(getActivity());
        if (textSizeEnum.equals(TextSizeEnum.SMALL)) {
            textSize = getActivity().getResources().getDimension(R.dimen.text_size_small);
        } else if (textSizeEnum.equals(TextSizeEnum.MEDIUM)) {
            textSize = getActivity().getResources().getDimension(R.dimen.text_size_medium);
        } else if (textSizeEnum.equals(TextSizeEnum.LARGE)) {
            textSize = getActivity().getResources().getDimension(R.dimen.text_size_large);
        } else {
            textSize = getActivity().getResources().getDimension(R.dimen.text_size_medium);
        }

        // Reading on each resume picks up data stored while the fragment was paused; a null result
        // keeps the views already shown.
        mPassport = DaoUtils.readDevicePassportByDevice(mDeviceUid);
        if (mPassport != null) {
            setItems();
        }
    }

    /**
     * Guarded so a host may call it before the view is inflated; setItems turns the bar off.
     */
    public void startProgress() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the passport for the next setItems call; nothing is redrawn here.
     */
    public void setPassport(DevicePassport passport) {
        this.mPassport = passport;
    }

    /**
     * Assumes mPassport and the container are non-null. A full rebuild, so repeated calls never
     * duplicate views.
     */
    public void setItems() {

        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }

        // The second argument is 2 here, while the first and second page fragments pass 0 and 1.
        List<DevicePassportItem> passportItemList = DaoUtils.readDevicePassportItemList(mPassport.getUid(), 2);
        mThirdPageLayout.removeAllViews();
        // A single font object is created per rebuild and applied to all text views.
        Typeface mTfRobotoL = Typeface.createFromAsset(getContext().getAssets(),"fonts/RobotoLight.ttf");

        // Shared params for every child: match the parent's width, wrap the height, start-aligned.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

        for (final DevicePassportItem passportItem : passportItemList) {
            if (passportItem.getPassportItemType() == DevicePassportItem.PASSPORT_ITEM_TYPE_TEXT) {
                String passport_value = passportItem.getValue();
                // Blank or missing text adds no view.
                if (passport_value != null && !passport_value.isEmpty()) {
                    TextView mTextView = new TextView(getContext());
                    mTextView.setTypeface(mTfRobotoL);
                    // HTML markup in the value is rendered as styled text.
                    mTextView.setText(Html.fromHtml(passportItem.getValue()));
                    // Padding is 8dp on the sides and 12dp above and below, converted to pixels.
                    mTextView.setPadding((int) Utils.convertDpToPixel(8, getContext()), (int) Utils.convertDpToPixel(12, getContext()),
                            (int) Utils.convertDpToPixel(8, getContext()), (int) Utils.convertDpToPixel(12, getContext()));
                    mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    mTextView.setTextIsSelectable(true);
                    // The overload that takes a theme requires API 23.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mTextView.setTextColor(getContext().getResources().getColor(R.color.primary_text, getContext().getTheme()));
                    } else {
                        mTextView.setTextColor(getContext().getResources().getColor(R.color.primary_text));
                    }
                    mThirdPageLayout.addView(mTextView, layoutParams);
                }
            } else if (passportItem.getPassportItemType() == DevicePassportItem.PASSPORT_ITEM_TYPE_IMAGE) {
                String imageStr = passportItem.getValue();
                // Image names are resolved against the data folder of the currently selected
                // storage.
                final File folderPath = FileUtils.checkDataFolder(getActivity().getApplicationContext(), Utils.getStorageEnum(getActivity()));
                final File imgFile = imageStr == null ? null : new File(folderPath, imageStr);
                // The image is shown only if the file exists, has content and can be read.
                if (imgFile != null && imgFile.exists() && imgFile.length() > 0 && imgFile.canRead()) {
                    // A null bitmap from an undecodable file leaves the ImageView empty.
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    ImageView myImage = new ImageView(getContext());
                    myImage.setImageBitmap(myBitmap);
                    LinearLayout.LayoutParams layoutImageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    myImage.setPadding((int) Utils.convertDpToPixel(8, getContext()), (int) Utils.convertDpToPixel(12, getContext()),
                            (int) Utils.convertDpToPixel(8, getContext()), (int) Utils.convertDpToPixel(12, getContext()));
                    myImage.setLayoutParams(layoutImageParams);
                    myImage.setAdjustViewBounds(true);
                    mThirdPageLayout.addView(myImage, layoutParams);
                    myImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent imageIntent = new Intent(getContext(), ImageActivity.class);
                            imageIntent.putExtra("image", imgFile.getAbsolutePath());
                            // Because the activity starts it, the RESULT_ACTIVITY_IMAGE result
                            // reaches the activity, not this fragment.
                            getActivity().startActivityForResult(imageIntent, Utils.RESULT_ACTIVITY_IMAGE);
                        }
                    });
                }
            }
        }
    }
}
