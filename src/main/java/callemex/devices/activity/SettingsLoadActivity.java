/*
 * Shows a list of device objects fetched in the background and lets the user start a device update
 * while a progress panel reports on it. init wires the views and, when a connection exists, runs
 * DeviceObjectListTask, whose onPostExecute replaces deviceObjectList and passes it to the adapter
 * through refreshList. The load button creates an UpdateData that reports through the listener
 * callbacks. onStarted shows the progress panel, and onCompleted or onCancelled hide it.
 * onSetMaxCount fixes the bar maximum and the percent base, and onProgress forwards to
 * postProgress.
 */
package callemex.devices.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import callemex.devices.R;
import callemex.devices.adapter.DividerItemDecoration;
import callemex.devices.adapter.SettingsLoadAdapter;
import callemex.devices.json.ApiController;
import callemex.devices.json.RequestEnum;
import callemex.devices.json.ResponseParser;
import callemex.devices.listener.OnDeviceObjectProgressListener;
import callemex.devices.model.DeviceObject;
import callemex.devices.model.LoadStatusEnum;
import callemex.devices.model.TextSizeEnum;
import callemex.devices.utils.UpdateData;
import callemex.devices.utils.Utils;

public class SettingsLoadActivity extends BaseActivity implements OnDeviceObjectProgressListener {

    /**
     * Lets the inner task and listeners use the activity as a Context without a qualified this.
     */
    private AppCompatActivity activity = this;
    private ProgressBar mProgressBar;
    private ProgressBar mProgressBarGroup;
    private RelativeLayout rlProgressBar;
    private TextView tvProgressHorizontal;
    private Button bLoad;
    private FrameLayout flLoad;
    private float textSize;
    private RecyclerView mRecyclerView;
    private SettingsLoadAdapter mSettingsLoadAdapter;

    private UpdateData updateData = null;

    /**
     * Set to 2 only when onCreate receives saved state; it stays 0 on a fresh create, and onStart
     * reads it to choose the transition.
     */
    private int onStartCount = 0;
    /**
     * Total from onSetMaxCount and the divisor for the percent in postProgress, so it is 0 until
     * an update reports its total.
     */
    private int maxCountLoad = 0;
    private List<DeviceObject> deviceObjectList = new ArrayList<>();
    /**
     * Parent uid sent with the first children request in DeviceObjectListTask.
     */
    String parentUid = new UUID(0, 0).toString();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_load);
        DrawerAction.init(this, 10);
        // A fresh start plays the slide-in-left entry transition; a restored one instead marks the
        // count so onStart plays the slide-right transition.
        if (savedInstanceState == null) {
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        } else {
            onStartCount = 2;
        }

        // Must run before init, which applies textSize to the progress label and the load button;
        // any size other than small, medium or large falls back to medium.
        TextSizeEnum textSizeEnum = Utils.getTextSizeEnum(this);
        if (textSizeEnum.equals(TextSizeEnum.SMALL)) {
            textSize = getResources().getDimension(R.dimen.text_size_small);
        } else if (textSizeEnum.equals(TextSizeEnum.MEDIUM)) {
            textSize = getResources().getDimension(R.dimen.text_size_medium);
        } else if (textSizeEnum.equals(TextSizeEnum.LARGE)) {
            textSize = getResources().getDimension(R.dimen.text_size_large);
        } else {
            textSize = getResources().getDimension(R.dimen.text_size_medium);
        }
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        refreshList();
        // Only a count above 1 plays the slide-right transition, and onCreate sets that when
        // restoring; a count of 1 is moved to 2, and 0 does nothing.
        if (onStartCount > 1) {
            this.overridePendingTransition(R.anim.anim_slide_in_right,
                    R.anim.anim_slide_out_right);

        } else if (onStartCount == 1) {
            onStartCount++;
        }
    }

    private void init() {
        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        mProgressBarGroup = (ProgressBar) findViewById(R.id.progress_bar_group);
        rlProgressBar = (RelativeLayout) findViewById(R.id.rl_progress_bar);
        tvProgressHorizontal = (TextView) findViewById(R.id.tv_progress_horizontal);
        tvProgressHorizontal.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mSettingsLoadAdapter = new SettingsLoadAdapter(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this,
                R.drawable.divider, 20, 20));
        // The adapter holds this same list object until onPostExecute swaps in a new one.
        mSettingsLoadAdapter.setDeviceObjectList(deviceObjectList);
        mRecyclerView.setAdapter(mSettingsLoadAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // Without a connection the list is never requested, so onPostExecute never runs and this
        // class never makes flLoad visible.
        if (Utils.hasConnection(activity)) {

            DeviceObjectListTask task = new DeviceObjectListTask();
            // The pool executor runs this task beside other AsyncTasks instead of queueing it on
            // the serial default.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(activity,
                    getResources().getString(R.string.no_connection), Toast.LENGTH_LONG)
                    .show();
        }
        bLoad = (Button) findViewById(R.id.bLoad);
        bLoad.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        bLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press resets the bar and builds a fresh UpdateData with this activity as
                // its progress listener.
                mProgressBar.setProgress(0);
                updateData = new UpdateData(getApplicationContext());
                updateData.setOnDeviceObjectProgressListener(SettingsLoadActivity.this);
                updateData.startUpdateDevices(true);
            }
        });
        flLoad = (FrameLayout) findViewById(R.id.flLoad);
    }

    /**
     * Passes the current reference again because onPostExecute replaces deviceObjectList rather
     * than filling it.
     */
    private void refreshList() {
        if (mSettingsLoadAdapter != null) {
            mSettingsLoadAdapter.setDeviceObjectList(deviceObjectList);
            mSettingsLoadAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStarted() {
        rlProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCompleted() {
        rlProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onProgress(int currentProgress, LoadStatusEnum loadStatusEnum) {
        // Zero or negative progress is dropped, so the label keeps its last text.
        if (currentProgress > 0) {
            postProgress(currentProgress, loadStatusEnum);
        }
    }

    @Override
    public void onSetMaxCount(int maxCount) {
        // Has to arrive before passport progress, because postProgress divides by maxCountLoad.
        mProgressBar.setMax(maxCount);
        maxCountLoad = maxCount;
    }

    @Override
    public void onCancelled() {
        rlProgressBar.setVisibility(View.GONE);
    }

    private void postProgress(final int progress, final LoadStatusEnum loadStatusEnum) {

        String strProgress = "";
        // Passport progress shows a percent in integer arithmetic: progress 37 of maxCountLoad 150
        // gives 3700 / 150 = 24, shown as "24 %". While maxCountLoad is still 0 the division
        // throws and the catch logs it. The bar is then not moved and the label is set empty.
        if (loadStatusEnum.equals(LoadStatusEnum.LOAD_DEVICE_PASSPORTS)) {
            try {
                strProgress = String.valueOf(progress * 100 / maxCountLoad) + " %";
                mProgressBar.setProgress(progress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (loadStatusEnum.equals(LoadStatusEnum.LOAD_DEVICE_TREE)) {
            strProgress = getString(R.string.load_status_device_tree);
        } else if (loadStatusEnum.equals(LoadStatusEnum.WAIT_DEVICE_PASSPORTS)) {
            strProgress = getString(R.string.load_status_wait_passport);
        } else if (loadStatusEnum.equals(LoadStatusEnum.LOAD_QUESTIONS)) {
            strProgress = getString(R.string.load_status_question_tree);
        }
        // Any status not matched above leaves strProgress empty, which clears the label.
        tvProgressHorizontal.setText(strProgress);
    }

    /**
     * Fetches the children of parentUid on a pool thread, plus the children of any root whose name
     * equals the fixed string.
     */
    private class DeviceObjectListTask extends AsyncTask<Void, Void, ArrayList<DeviceObject>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBarGroup.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<DeviceObject> doInBackground(Void... params) {

            // A failed request gives a null rootList, which is passed on so that onPostExecute
            // tells the user.
            ArrayList<DeviceObject> list = new ArrayList<>();
            ArrayList<DeviceObject> rootList = ApiController.getInstance(null).getChildrenList
                    (RequestEnum.GET_CHILDREN, parentUid);
            if (rootList == null) {
                return null;
            }
            for (DeviceObject root : rootList) {
                // Only roots with exactly this name get a second request, and their children are
                // stored as returned, null included.
                if (root.getName().equals("Адресные системы")) {
                    ArrayList<DeviceObject> childList = ApiController.getInstance(null).getChildrenList(RequestEnum.GET_CHILDREN, root.getUid());
                    root.setChildren(childList);
                }
                list.add(root);
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<DeviceObject> result) {
            mProgressBarGroup.setVisibility(View.GONE);
            // Empties the list the adapter currently holds before the result is checked.
            deviceObjectList.clear();
            if (result == null) {
                Toast.makeText(activity,
                        "Device object list error: " + ResponseParser.getInstance()
                                .getLastMessage(), Toast.LENGTH_LONG).show();
            } else {
                // Replaces the reference, so refreshList has to hand the new list to the adapter;
                // the load frame is shown only after a successful fetch.
                deviceObjectList = result;
                refreshList();
                flLoad.setVisibility(View.VISIBLE);
            }
        }
    }
}
