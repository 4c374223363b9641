/*
 * Shows and saves the app's settings: how often to auto-update, how to load data, where to store
 * it, and the text size. The stored value for each group is read from Utils when the screen is
 * created and checks the matching control, and each click writes the new choice back through Utils
 * at once. The load button either opens SettingsLoadActivity or runs an UpdateData job. This
 * activity registers as that job's progress listener, so the progress panel is shown, advanced and
 * hidden by callbacks. The text size in pixels is shared by the spinner handler and changeSize,
 * which applies it to every settings label and button.
 */
package callemex.devices.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import callemex.devices.R;
import callemex.devices.adapter.SpinnerAdapter;
import callemex.devices.listener.OnChangeLoadMethodListener;
import callemex.devices.listener.OnDeviceObjectProgressListener;
import callemex.devices.model.AutoupdateEnum;
import callemex.devices.model.LoadEnum;
import callemex.devices.model.LoadStatusEnum;
import callemex.devices.model.StorageEnum;
import callemex.devices.model.TextSizeEnum;
import callemex.devices.service.Autoupdate;
import callemex.devices.utils.FileUtils;
import callemex.devices.utils.UpdateData;
import callemex.devices.utils.Utils;

/**
 * Extends BaseActivity and receives the update job's callbacks through
 * OnDeviceObjectProgressListener.
 */
public class SettingsActivity extends BaseActivity implements OnDeviceObjectProgressListener {

    private RelativeLayout rlProgressBar;
    private ProgressBar mProgressBar;
    private TextView tvProgressHorizontal;
    private Button bLoad;
    /**
     * Stays null until the first load from the button, so the radio handlers check it before
     * stopping a job.
     */
    private UpdateData updateData = null;
    /**
     * Holds the activity for the anonymous listeners, where a bare this would mean the listener
     * itself.
     */
    private AppCompatActivity activity = this;
    private RadioButton onedayRadioButton, sevendayRadioButton, onemonthRadioButton, neverRadioButton;
    private RadioButton customizeRadioButton, onlineRadioButton, offlineRadioButton;
    private RadioButton deviceRadioButton, cardRadioButton;
    private FrameLayout flLoad;
    private TextView tvAutoupdateTitle, tvLoadTitle, tvStorageTitle, tvTextSizeTitle;
    private AutoupdateEnum autoupdateEnum = AutoupdateEnum.NEVER;
    private LoadEnum loadEnum = LoadEnum.CUSTOMIZE;
    private StorageEnum storageEnum = StorageEnum.DEVICE;
    private TextSizeEnum textSizeEnum = TextSizeEnum.MEDIUM;
    /**
     * A pixel size from Resources.getDimension, which is why changeSize sets it with
     * COMPLEX_UNIT_PX.
     */
    private float textSize;
    /**
     * Set only at the end of onCreate. Spinner callbacks that arrive before then must not call
     * changeSize, because views it touches are still null until the later init methods run.
     */
    private boolean isCreatedActivity = false;
    private boolean mFromPreview = false;
    /**
     * Lifecycle counter for the slide animations: 1 after a fresh create, 2 once the first onStart
     * has run or after a restore.
     */
    private int onStartCount = 0;
    /**
     * Total item count from onSetMaxCount. It is the divisor for the percentage in postProgress
     * and stays 0 until a job reports its maximum.
     */
    private int maxCountLoad = 0;

    /**
     * Optional single observer. Setting it again replaces the old one, and null turns
     * notifications off.
     */
    private OnChangeLoadMethodListener mOnChangeLoadMethodListener;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // DrawerAction is given this activity and the value 10 before any settings view is looked
        // up.
        DrawerAction.init(this, 10);
        Intent intent = getIntent();
        // The extra is read only when present. A missing extra leaves mFromPreview false, and the
        // default true is only a fallback for getBooleanExtra.
        if (intent != null && intent.hasExtra("fromPreview")) {
            mFromPreview = intent.getBooleanExtra("fromPreview", true);
        }
        onStartCount = 1;
        // A fresh start plays the left slide-in. A restore skips it and sets the counter to 2, so
        // the next onStart plays the right slide instead.
        if (savedInstanceState == null) {
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        } else {
            onStartCount = 2;
        }
        // The spinner is set up before initView, and changeSize is called only after every radio
        // group exists. Moving changeSize earlier would dereference null views.
        initTextSizeSpinner();
        initView();
        initAutoupdateRadioGroup();
        initLoadRadioGroup();
        initStorageRadioGroup();
        changeSize();
        isCreatedActivity = true;
        // Permissions are requested at runtime only on Android 6.0 (M) and later. Older versions
        // grant them at install.
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M){
            getExternalStorageFiles();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Example: after a fresh create the counter is 1, so the first onStart only raises it to
        // 2. Returning later from another activity finds 2 and plays the right slide.
        if (onStartCount > 1) {
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        } else if (onStartCount == 1) {
            onStartCount++;
        }
    }

    @Override
    public void onBackPressed() {
        // When opened from the preview, a new MainActivity is started on a cleared task before the
        // normal back handling finishes this screen. The user then lands on a fresh main screen,
        // not the back stack.
        if (mFromPreview) {
            Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    @Nullable
    public File[] getExternalStorageFiles() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestMultiplePermissions();
        }
        return null;
    }

    public void requestMultiplePermissions() {
        // Read and write are requested together under Utils.PERMISSION_REQUEST_CODE. The grant
        // result goes to the activity's permission callback.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                Utils.PERMISSION_REQUEST_CODE);

    }

    private void initView() {
        rlProgressBar = (RelativeLayout) findViewById(R.id.rl_progress_bar);
        tvProgressHorizontal = (TextView) findViewById(R.id.tv_progress_horizontal);
        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        bLoad = (Button) findViewById(R.id.bLoad);
        bLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button depends on the current load method. CUSTOMIZE opens the detailed
                // settings screen, and other methods start a device update.
                if (loadEnum.equals(LoadEnum.CUSTOMIZE)) {
                    Intent intent = new Intent(activity, SettingsLoadActivity.class);
                    // A negative request code makes startActivityForResult deliver no result, so
                    // this acts like a plain start.
                    activity.startActivityForResult(intent, -1);
                } else {
                    // The bar is reset before a new UpdateData replaces any earlier one.
                    // Registering this activity before startUpdateDevices makes sure the first
                    // callbacks are received.
                    mProgressBar.setProgress(0);
                    updateData = new UpdateData(getApplicationContext());
                    updateData.setOnDeviceObjectProgressListener(SettingsActivity.this);
                    updateData.startUpdateDevices(false);
                }
            }
        });

        flLoad = (FrameLayout) findViewById(R.id.flLoad);

        tvAutoupdateTitle = (TextView) findViewById(R.id.tvAutoupdateTitle);
        tvLoadTitle = (TextView) findViewById(R.id.tvLoadTitle);
        tvStorageTitle = (TextView) findViewById(R.id.tvStorageTitle);
    }

    private void initAutoupdateRadioGroup() {
        onedayRadioButton = (RadioButton) findViewById(R.id.radio_oneday);
        onedayRadioButton.setOnClickListener(autoupdateRadioButtonClickListener);
        sevendayRadioButton = (RadioButton) findViewById(R.id.radio_sevenday);
        sevendayRadioButton.setOnClickListener(autoupdateRadioButtonClickListener);
        onemonthRadioButton = (RadioButton) findViewById(R.id.radio_onemonth);
        onemonthRadioButton.setOnClickListener(autoupdateRadioButtonClickListener);
        neverRadioButton = (RadioButton) findViewById(R.id.radio_never);
        neverRadioButton.setOnClickListener(autoupdateRadioButtonClickListener);
        // The stored interval checks one of the four buttons. A value matching none of them leaves
        // all four unchecked.
        autoupdateEnum = Utils.getAutoupdateEnum(SettingsActivity.this);
        if (autoupdateEnum.equals(AutoupdateEnum.ONE_DAY)) {
            onedayRadioButton.setChecked(true);
        } else if (autoupdateEnum.equals(AutoupdateEnum.SEVEN_DAY)) {
            sevendayRadioButton.setChecked(true);
        } else if (autoupdateEnum.equals(AutoupdateEnum.ONE_MONTH)) {
            onemonthRadioButton.setChecked(true);
        } else if (autoupdateEnum.equals(AutoupdateEnum.NEVER)) {
            neverRadioButton.setChecked(true);
        }
    }

    View.OnClickListener autoupdateRadioButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.radio_oneday:
                    autoupdateEnum = AutoupdateEnum.ONE_DAY;
                    break;
                case R.id.radio_sevenday:
                    autoupdateEnum = AutoupdateEnum.SEVEN_DAY;
                    break;
                case R.id.radio_onemonth:
                    autoupdateEnum = AutoupdateEnum.ONE_MONTH;
                    break;
                case R.id.radio_never:
                    autoupdateEnum = AutoupdateEnum.NEVER;
                    break;
                default:
                    autoupdateEnum = AutoupdateEnum.NEVER;
                    break;
            }
            // Any running Autoupdate service is stopped first, so a changed interval never leaves
            // the old schedule running. It is restarted below only for a positive day count.
            stopService(new Intent(SettingsActivity.this, Autoupdate.class));
            int days = autoupdateEnum.getValue();
            Utils.setAutoupdateEnum(SettingsActivity.this, days);

            Date currentDateTime = Calendar.getInstance().getTime();
            long currentMilliseconds = currentDateTime.getTime();
            // The 86400L literal keeps the product in long arithmetic. For example, 30 days gives
            // 86400 × 30 × 1000 = 2,592,000,000 ms, which would overflow an int. For 7 days the
            // next update is now + 604,800,000 ms.
            long nextMilliseconds = currentMilliseconds + 86400L * days * 1000;
            Utils.setNextUpdateDateTime(SettingsActivity.this, nextMilliseconds);

            // With zero days the next time saved is simply now, and the service stays stopped.
            if (days > 0) {
                startService(new Intent(SettingsActivity.this, Autoupdate.class));
            }
        }
    };

    private void initLoadRadioGroup() {
        customizeRadioButton = (RadioButton) findViewById(R.id.radio_customize);
        customizeRadioButton.setOnClickListener(loadRadioButtonClickListener);
        onlineRadioButton = (RadioButton) findViewById(R.id.radio_online);
        onlineRadioButton.setOnClickListener(loadRadioButtonClickListener);
        offlineRadioButton = (RadioButton) findViewById(R.id.radio_offline);
        offlineRadioButton.setOnClickListener(loadRadioButtonClickListener);
        // Restores the stored method and the matching button state: CUSTOMIZE and OFFLINE show the
        // load frame with their own labels, and ONLINE hides it and blanks the label.
        loadEnum = Utils.getLoadEnum(SettingsActivity.this);
        if (loadEnum.equals(LoadEnum.CUSTOMIZE)) {
            customizeRadioButton.setChecked(true);
            flLoad.setVisibility(View.VISIBLE);
            bLoad.setText(getResources().getString(R.string.settings_button));
        } else if (loadEnum.equals(LoadEnum.ONLINE)) {
            onlineRadioButton.setChecked(true);
            flLoad.setVisibility(View.GONE);
            bLoad.setText("");
        } else if (loadEnum.equals(LoadEnum.OFFLINE)) {
            offlineRadioButton.setChecked(true);
            flLoad.setVisibility(View.VISIBLE);
            bLoad.setText(getResources().getString(R.string.load_button));
        }
    }

    View.OnClickListener loadRadioButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.radio_customize:
                    loadEnum = LoadEnum.CUSTOMIZE;
                    bLoad.setText(getResources().getString(R.string.settings_button));
                    flLoad.setVisibility(View.VISIBLE);
                    // Switching to CUSTOMIZE or ONLINE stops a running update job. Choosing
                    // OFFLINE keeps it running.
                    if (updateData != null) updateData.stopUpdateDevices();
                    break;
                case R.id.radio_online:
                    loadEnum = LoadEnum.ONLINE;
                    if (updateData != null) updateData.stopUpdateDevices();
                    bLoad.setText("");
                    flLoad.setVisibility(View.GONE);
                    break;
                case R.id.radio_offline:
                    loadEnum = LoadEnum.OFFLINE;
                    bLoad.setText(getResources().getString(R.string.load_button));
                    flLoad.setVisibility(View.VISIBLE);
                    break;
                default:
                    loadEnum = LoadEnum.OFFLINE;
                    bLoad.setText(getResources().getString(R.string.load_button));
                    flLoad.setVisibility(View.VISIBLE);
                    break;
            }
            // The choice is saved before the observer is told, so an observer that reads it back
            // through Utils sees the new method.
            Utils.setLoadEnum(SettingsActivity.this, loadEnum.getValue());

            if (mOnChangeLoadMethodListener != null) {
                mOnChangeLoadMethodListener.onChange(loadEnum);
            }
        }
    };

    public void setOnChangeLoadMethodListener(OnChangeLoadMethodListener onChangeLoadMethodListener) {
        mOnChangeLoadMethodListener = onChangeLoadMethodListener;
    }

    private void initStorageRadioGroup() {
        deviceRadioButton = (RadioButton) findViewById(R.id.radio_device_memory);
        deviceRadioButton.setOnClickListener(storageRadioButtonClickListener);
        cardRadioButton = (RadioButton) findViewById(R.id.radio_memory_card);
        cardRadioButton.setOnClickListener(storageRadioButtonClickListener);
        // Same pattern as the other groups: a stored value other than DEVICE or CARD leaves both
        // buttons unchecked.
        storageEnum = Utils.getStorageEnum(SettingsActivity.this);
        if (storageEnum.equals(StorageEnum.DEVICE)) {
            deviceRadioButton.setChecked(true);
        } else if (storageEnum.equals(StorageEnum.CARD)) {
            cardRadioButton.setChecked(true);
        }
    }

    View.OnClickListener storageRadioButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.radio_device_memory:
                    storageEnum = StorageEnum.DEVICE;
                    break;
                case R.id.radio_memory_card:
                    storageEnum = StorageEnum.CARD;
                    break;
                default:
                    storageEnum = StorageEnum.DEVICE;
                    break;
            }
            // After saving the choice, FileUtils.checkDataFolder is called with the new storage
            // type, so the data folder is checked each time the selection changes.
            Utils.setStorageEnum(SettingsActivity.this, storageEnum.getValue());
            FileUtils.checkDataFolder(getApplicationContext(), storageEnum);
        }
    };

    private void initTextSizeSpinner() {
        tvTextSizeTitle = (TextView) findViewById(R.id.tvTextSizeTitle);
        final Spinner sTextSize = (Spinner) findViewById(R.id.sTextSize);
        // Selection state is cleared while the adapter and initial position are set, and restored
        // at the end of this method.
        sTextSize.setSelected(false);
        String[] textSizes = {getString(R.string.settings_text_size_small), getString(R.string.settings_text_size_medium), getString(R.string.settings_text_size_large)};
        // The same SpinnerAdapter instance is captured by the listener so it can restyle its items
        // to the chosen size.
        final SpinnerAdapter adapter = new SpinnerAdapter(this, R.layout.spinner_text, textSizes);
        sTextSize.setAdapter(adapter);
        sTextSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions match the order of the textSizes array: 0 small, 1 medium, 2
                // large. Any other position falls back to medium.
                switch (position) {
                    case 0:
                        textSizeEnum = TextSizeEnum.SMALL;
                        textSize = getResources().getDimension(R.dimen.text_size_small);
                        // Each branch resizes the adapter's items and refreshes them with
                        // notifyDataSetChanged. The settings labels are resized separately by
                        // changeSize.
                        adapter.setTextSize(textSize);
                        adapter.notifyDataSetChanged();
                        break;
                    case 1:
                        textSizeEnum = TextSizeEnum.MEDIUM;
                        textSize = getResources().getDimension(R.dimen.text_size_medium);
                        adapter.setTextSize(textSize);
                        adapter.notifyDataSetChanged();
                        break;
                    case 2:
                        textSizeEnum = TextSizeEnum.LARGE;
                        textSize = getResources().getDimension(R.dimen.text_size_large);
                        adapter.setTextSize(textSize);
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        textSizeEnum = TextSizeEnum.MEDIUM;
                        textSize = getResources().getDimension(R.dimen.text_size_medium);
                        adapter.setTextSize(textSize);
                        adapter.notifyDataSetChanged();
                        break;
                }
                // The first selection callback can arrive during setup. Here the guard skips
                // changeSize, and onCreate applies the size itself once all views exist.
                if (isCreatedActivity) {
                    changeSize();
                }
                // Saved on every selection, including the initial one, which writes back the value
                // just read.
                Utils.setTextSizeEnum(SettingsActivity.this, textSizeEnum.getValue());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The listener is attached before the stored size is applied, so the setSelection below
        // also goes through the handler. textSize is set here as well, so onCreate's changeSize
        // has a value even before that callback runs.
        textSizeEnum = Utils.getTextSizeEnum(SettingsActivity.this);
        if (textSizeEnum.equals(TextSizeEnum.SMALL)) {
            sTextSize.setSelection(0);
            textSize = getResources().getDimension(R.dimen.text_size_small);
        } else if (textSizeEnum.equals(TextSizeEnum.MEDIUM)) {
            sTextSize.setSelection(1);
            textSize = getResources().getDimension(R.dimen.text_size_medium);
        } else if (textSizeEnum.equals(TextSizeEnum.LARGE)) {
            sTextSize.setSelection(2);
            textSize = getResources().getDimension(R.dimen.text_size_large);
        } else {
            sTextSize.setSelection(1);
            textSize = getResources().getDimension(R.dimen.text_size_medium);
        }
        sTextSize.setSelected(true);
    }

    @Override
    public void onStarted() {
        // Shows the progress panel when the update job starts. Completion and cancellation both
        // hide it again.
        rlProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCompleted() {
        rlProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onProgress(int currentProgress, LoadStatusEnum loadStatusEnum) {
        // Zero and negative progress reports are ignored, so the label and bar keep their last
        // values.
        if (currentProgress > 0)
            postProgress(currentProgress, loadStatusEnum);
    }

    @Override
    public void onSetMaxCount(int maxCount) {
        // The bar's maximum and the stored divisor are set together, so the bar position and the
        // percentage text use the same total.
        mProgressBar.setMax(maxCount);
        maxCountLoad = maxCount;
    }

    @Override
    public void onCancelled() {
        rlProgressBar.setVisibility(View.GONE);
    }

    private void postProgress(final int progress, LoadStatusEnum loadStatusEnum) {
        String strProgress = "";
        // Only the passport-loading stage moves the bar and shows a percentage. The device-tree
        // and waiting stages show a fixed status string, and any other status blanks the label.
        if (loadStatusEnum.equals(LoadStatusEnum.LOAD_DEVICE_PASSPORTS)) {
            try {
                // Integer division truncates. For example, progress 37 of maxCountLoad 120 gives
                // 3700 / 120 = 30 %. If onSetMaxCount has not yet set a nonzero maximum, the
                // division throws ArithmeticException. It is caught here, the bar is not moved and
                // the label is cleared to "".
                strProgress = String.valueOf(progress * 100 / maxCountLoad) + " %";
                mProgressBar.setProgress(progress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (loadStatusEnum.equals(LoadStatusEnum.LOAD_DEVICE_TREE)) {
            strProgress = getString(R.string.load_status_device_tree);
        } else if (loadStatusEnum.equals(LoadStatusEnum.WAIT_DEVICE_PASSPORTS)) {
            strProgress = getString(R.string.load_status_wait_passport);
        }
        tvProgressHorizontal.setText(strProgress);
    }

    private void changeSize() {
        // Each settings title, radio button, the load button and the progress label receive the
        // same pixel size. A view added to the layout must also be added here to follow the text
        // size setting.
        tvTextSizeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tvAutoupdateTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        onedayRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        sevendayRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        onemonthRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        neverRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tvLoadTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        customizeRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        onlineRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        offlineRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tvStorageTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        deviceRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        cardRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        bLoad.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tvProgressHorizontal.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
}
