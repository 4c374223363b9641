/*
 * Shows a device passport page built from stored text and image items and, below them, a link that
 * opens the device's PDF document in an external viewer. onCreate reads the "uid" argument and
 * fixes the PDF location as that uid plus ".pdf" inside the data folder of the selected storage.
 * Each onResume picks the text size, reloads the passport and calls setItems. setItems clears the
 * layout, adds HTML text views and tappable images, then appends the link only when the PDF file
 * exists, is non-empty and can be read. Tapping the link builds a view intent whose URI form
 * depends on the storage setting and shows a chooser.
 */
package callemex.devices.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import callemex.devices.R;
import callemex.devices.activity.ImageActivity;
import callemex.devices.database.DaoUtils;
import callemex.devices.model.DevicePassport;
import callemex.devices.model.DevicePassportItem;
import callemex.devices.model.StorageEnum;
import callemex.devices.model.TextSizeEnum;
import callemex.devices.utils.FileUtils;
import callemex.devices.utils.Utils;

public class DeviceSecondPageFragment extends Fragment {

    /**
     * Container rebuilt by setItems; it is null until onCreateView has run.
     */
    private LinearLayout mSecondPageLayout;
    private ProgressBar mProgressBar;

    private String mDeviceUid;
    private String mFileUrl;
    private DevicePassport mPassport;

    /**
     * Location of this device's PDF, computed once in onCreate. A later change of the storage
     * setting does not move it, while image paths in setItems are resolved again on each rebuild.
     */
    private File mFilePath;

    /**
     * Pixel text size chosen in onResume; it is 0 before the first resume.
     */
    private float textSize = 0f;

    public DeviceSecondPageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        if (b != null) {
            // An absent key gives an empty uid, and absent arguments leave it null.
            mDeviceUid = b.getString("uid", "");
        }
        // For uid "abc" the file name is "abc.pdf". It is set here because onCreate runs before
        // any setItems call that checks this file.
        String mfileName = mDeviceUid + ".pdf";
        File folderPath = FileUtils.checkDataFolder(getActivity().getApplicationContext(), Utils.getStorageEnum(getActivity()));
        mFilePath = new File(folderPath, mfileName);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_device_secondpage, container, false);
        mSecondPageLayout = (LinearLayout) rootView.findViewById(R.id.second_page_layout);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();
        TextSizeEnum textSizeEnum = Utils.getTextSizeEnum(getActivity());
        // Pixel sizes from getDimension suit COMPLEX_UNIT_PX in setItems; an unlisted setting uses
        // the medium size.
        if (textSizeEnum.equals(TextSizeEnum.SMALL)) {
            textSize = getActivity().getResources().getDimension(R.dimen.text_size_small);
        } else if (textSizeEnum.equals(TextSizeEnum.MEDIUM)) {
            textSize = getActivity().getResources().getDimension(R.dimen.text_size_medium);
        } else if (textSizeEnum.equals(TextSizeEnum.LARGE)) {
            textSize = getActivity().getResources().getDimension(R.dimen.text_size_large);
        } else {
            textSize = getActivity().getResources().getDimension(R.dimen.text_size_medium);
        }

        // Re-read on every resume; if no passport is found, the existing views stay unchanged.
        mPassport = DaoUtils.readDevicePassportByDevice(mDeviceUid);
        if (mPassport != null) {
            setItems();
        }
    }

    /**
     * Safe to call before onCreateView because of the null check; setItems hides the bar.
     */
    public void startProgress() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the passport without redrawing; onResume overwrites it with a database read.
     */
    public void setPassport(DevicePassport passport) {
        this.mPassport = passport;
    }

    /**
     * Needs mPassport and the layout to be non-null, since neither is checked before use.
     */
    public void setItems() {

        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }

        // The second argument is 1 here; the first and third page fragments pass 0 and 2.
        List<DevicePassportItem> passportItemList = DaoUtils.readDevicePassportItemList(mPassport.getUid(), 1);
        // Clearing first keeps repeated resumes from stacking copies of the items and of the PDF
        // link.
        mSecondPageLayout.removeAllViews();
        Typeface mTfRobotoL = Typeface.createFromAsset(getContext().getAssets(),"fonts/RobotoLight.ttf");

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

        // Only text and image items produce views; other types are passed over.
        for (final DevicePassportItem passportItem : passportItemList) {
            if (passportItem.getPassportItemType() == DevicePassportItem.PASSPORT_ITEM_TYPE_TEXT) {
                String passport_value = passportItem.getValue();
                if (passport_value != null && !passport_value.isEmpty()) {
                    TextView mTextView = new TextView(getContext());
                    mTextView.setTypeface(mTfRobotoL);
                    // Stored text is parsed as HTML before display.
                    mTextView.setText(Html.fromHtml(passportItem.getValue()));
                    // Padding is 8dp horizontally and 12dp vertically, converted to pixels for the
                    // current density.
                    mTextView.setPadding((int) Utils.convertDpToPixel(8, getContext()), (int) Utils.convertDpToPixel(12, getContext()),
                            (int) Utils.convertDpToPixel(8, getContext()), (int) Utils.convertDpToPixel(12, getContext()));
                    mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    mTextView.setTextIsSelectable(true);
                    // The two-argument getColor is available only from API 23, so older versions
                    // use the one-argument call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mTextView.setTextColor(getContext().getResources().getColor(R.color.primary_text, getContext().getTheme()));
                    } else {
                        mTextView.setTextColor(getContext().getResources().getColor(R.color.primary_text));
                    }
                    mSecondPageLayout.addView(mTextView, layoutParams);
                }
            } else if (passportItem.getPassportItemType() == DevicePassportItem.PASSPORT_ITEM_TYPE_IMAGE) {
                String imageStr = passportItem.getValue();
                final File folderPath = FileUtils.checkDataFolder(getActivity().getApplicationContext(), Utils.getStorageEnum(getActivity()));
                // A null value gives no file, and the check below then skips the item.
                final File imgFile = imageStr == null ? null : new File(folderPath, imageStr);
                if (imgFile != null && imgFile.exists() && imgFile.length() > 0 && imgFile.canRead()) {
                    // An undecodable file gives a null bitmap, leaving an empty ImageView in the
                    // list.
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    ImageView myImage = new ImageView(getContext());
                    myImage.setImageBitmap(myBitmap);
                    LinearLayout.LayoutParams layoutImageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    myImage.setPadding((int) Utils.convertDpToPixel(8, getContext()), (int) Utils.convertDpToPixel(12, getContext()),
                            (int) Utils.convertDpToPixel(8, getContext()), (int) Utils.convertDpToPixel(12, getContext()));
                    myImage.setLayoutParams(layoutImageParams);
                    myImage.setAdjustViewBounds(true);
                    mSecondPageLayout.addView(myImage, layoutParams);
                    myImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent imageIntent = new Intent(getContext(), ImageActivity.class);
                            imageIntent.putExtra("image", imgFile.getAbsolutePath());
                            // Launched via the activity, so RESULT_ACTIVITY_IMAGE is delivered to
                            // the activity's onActivityResult.
                            getActivity().startActivityForResult(imageIntent, Utils.RESULT_ACTIVITY_IMAGE);
                        }
                    });
                }
            }
        }

        // The link is added after all page items, and only when the PDF is present, non-empty and
        // readable.
        if (mFilePath.exists() && mFilePath.length() > 0 && mFilePath.canRead()) {
            TextView mTextView = new TextView(getContext());
            mTextView.setTypeface(mTfRobotoL);
            mTextView.setText(getContext().getResources().getString(R.string.passport_item));
            // The text is a plain string, so opening the file is handled by the click listener
            // below.
            mTextView.setMovementMethod(LinkMovementMethod.getInstance());
            // Unlike the item views, this padding is in raw pixels: 40 on the left and 10 on the
            // other sides, regardless of screen density.
            mTextView.setPadding(40, 10, 10, 10);
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Colored with the callemex resource instead of primary_text, which the item views
                // use.
                mTextView.setTextColor(getContext().getResources().getColor(R.color.callemex, getContext().getTheme()));
            } else {
                mTextView.setTextColor(getContext().getResources().getColor(R.color.callemex));
            }
            mSecondPageLayout.addView(mTextView, layoutParams);
            mTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri fileUri = null;
                    Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                    // The storage setting is read at click time to choose the URI form; if it is
                    // neither CARD nor DEVICE, the intent gets a null data URI.
                    StorageEnum storageEnum = Utils.getStorageEnum(getActivity());
                    if (storageEnum.equals(StorageEnum.CARD)) {
                        // The card location is passed as a plain file URI.
                        fileUri = Uri.fromFile(mFilePath);
                    } else if (storageEnum.equals(StorageEnum.DEVICE)) {
                        // Read permission is granted to the receiving app so it can open the
                        // content URI; setFlags replaces any flags set earlier on this intent.
                        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // FileProvider serves only files under the paths configured for this
                        // authority, and the authority must match a provider declared in the app
                        // manifest.
                        fileUri = FileProvider.getUriForFile(getActivity(), "ru.callemex.devices.fileprovider", mFilePath);
                    }
                    pdfIntent.setDataAndType(fileUri, "application/pdf");
                    // The chooser title is a hard-coded prefix followed by the localized passport
                    // item label.
                    Intent mPdfIntent = Intent.createChooser(pdfIntent, "Открыть " + getContext().getResources().getString(R.string.passport_item));
                    try {
                        startActivity(mPdfIntent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_pdf_reader), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

}
