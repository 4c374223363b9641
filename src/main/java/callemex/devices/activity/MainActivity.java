/*
 * Main screen listing device objects: the top level read from the local database, or in online
 * mode fetched through ApiController first. onResume chooses what to load from the saved load
 * mode. The search box switches the RecyclerView to ObjectAdapter and fills the shared
 * deviceObjectList, locally through DaoUtils.search or online through a chain of two AsyncTasks: a
 * device search, then a question search. onActivityResult sets isBack so the next onResume redraws
 * the search results instead of reloading. Background tasks report disconnects back to
 * onDisconnect, which hides the keyboard and progress bar and shows a toast.
 */
package callemex.devices.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import callemex.devices.R;
import callemex.devices.adapter.DeviceAdapter;
import callemex.devices.adapter.DividerItemDecoration;
import callemex.devices.adapter.ObjectAdapter;
import callemex.devices.database.DaoUtils;
import callemex.devices.json.ApiController;
import callemex.devices.json.RequestEnum;
import callemex.devices.json.ResponseParser;
import callemex.devices.listener.EndlessRecyclerViewScrollListener;
import callemex.devices.listener.OnChangeLoadMethodListener;
import callemex.devices.listener.OnConnectionEventListener;
import callemex.devices.listener.OnSelectFavoriteListener;
import callemex.devices.model.DeviceObject;
import callemex.devices.model.LoadEnum;
import callemex.devices.model.SearchObjectEnum;
import callemex.devices.model.StorageEnum;
import callemex.devices.utils.FileUtils;
import callemex.devices.utils.Utils;

public class MainActivity extends BaseActivity implements OnChangeLoadMethodListener, OnConnectionEventListener, OnSelectFavoriteListener {
    public static final int REQUEST_CODE_LIST = 100;
    private static final int ZXING_CAMERA_PERMISSION = 1;
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private ObjectAdapter mObjectAdapter;
    private SearchView searchView;
    private Context mContext;
    private Class<?> mClss;
    private DeviceAdapter mDeviceAdapter;
    /**
     * Starts as OFFLINE. It is overwritten from Utils.getLoadEnum on each onResume that is not a
     * return from REQUEST_CODE_LIST, and also by onChange.
     */
    private LoadEnum mLoadEnum = LoadEnum.OFFLINE;
    /**
     * This is the list both adapters display. refreshList and offline search replace it, and the
     * online search tasks append to it.
     */
    private List<DeviceObject> deviceObjectList = new ArrayList<>();
    /**
     * Every started search task is kept here, so clearTasks can cancel any still running when the
     * query changes or is cleared.
     */
    private List<SearchOnlineTask> mSearchOnlineTaskList = new ArrayList<>();
    private List<SearchOnlineTask2> mSearchOnlineTaskList2 = new ArrayList<>();
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * Set by onActivityResult for REQUEST_CODE_LIST. The next onResume consumes it by redrawing
     * the search results, then resets it.
     */
    private boolean isBack = false;
    /**
     * Time of the last back press in milliseconds. It is static, so all instances share it, and it
     * starts at 0.
     */
    private static long back_pressed;
    private int onStartCount = 0;
    private int onStartTaskCount = 0;
    private int onStartTaskCount2 = 0;
    private String searchString = "";

    private DeviceObjectListTask deviceObjectListTask;

    /**
     * UUID "корневой" папки.
     */
    String mParentUid = new UUID(0, 0).toString();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_main);
        // EXIT set to true finishes the activity at once. On first start PreviewActivity opens and
        // this activity finishes. onCreate carries on after finish() in both cases, so init still
        // runs.
        boolean exit = getIntent().getBooleanExtra("EXIT", false);
        if(exit){
            this.finish();
        }
        if (Utils.isFirstStart(this)) {
            startActivity(new Intent(this, PreviewActivity.class));
            finish();
        }
        DrawerAction.init(this, 0);

        // Fresh launch: count 1 and the left-side slide, and the first onStart only bumps the
        // count to 2. Restore from saved state: count 2, so every onStart, the first included,
        // plays the right-side slide.
        onStartCount = 1;
        if (savedInstanceState == null) {
            this.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        } else {
            onStartCount = 2;
        }

        init();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (onStartCount > 1) {
            this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        } else if (onStartCount == 1) {
            onStartCount++;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A return from REQUEST_CODE_LIST keeps the current results. Otherwise the load mode is
        // read again. Online mode needs a connection and runs the fetch task; offline mode reads
        // the database at once.
        if (!isBack) {
            mLoadEnum = Utils.getLoadEnum(this);

            if (mLoadEnum.equals(LoadEnum.ONLINE)) {
                if (Utils.hasConnection(this)) {
                    deviceObjectListTask = new DeviceObjectListTask(this);
                    deviceObjectListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toast.makeText(mContext, getResources().getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                }
            } else {
                refreshList();
            }
        } else {
            refreshSearchList();
            isBack = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this request code marks a return, and any result code counts, including a cancel.
        if (requestCode == REQUEST_CODE_LIST) {
            isBack = true;
        }
    }

    @Override
    public void onBackPressed() {
        // An open search view is collapsed first, and that press does not count toward exiting.
        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
            searchView.clearFocus();
        } else {
            // Exits only on a second press within 2000 ms. Example: a press at 10000 ms shows the
            // toast and stores 10000. A press at 11500 passes, since 12000 > 11500, and exits; one
            // at 12500 only shows the toast again.
            if (back_pressed + 2000 > System.currentTimeMillis()) super.onBackPressed();
            else
                Toast.makeText(mContext, getResources().getString(R.string.double_back_pressed), Toast.LENGTH_SHORT).show();

            back_pressed = System.currentTimeMillis();
        }
    }

    private void init() {
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mObjectAdapter = new ObjectAdapter(this);
        mDeviceAdapter = new DeviceAdapter(this);
        mDeviceAdapter.setOnSelectFavoriteListener(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider, 30, 30));
        mObjectAdapter.setDeviceObjectList(deviceObjectList);
        mDeviceAdapter.setDeviceObjectList(deviceObjectList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // On API 23 and above, storage permissions are requested first. checkDataFolder then
        // prepares the data folder for the configured storage. Any exception is only printed, so
        // the screen still opens.
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                getExternalStorageFiles();
            }

            StorageEnum storageEnum = Utils.getStorageEnum(this);
            FileUtils.checkDataFolder(getApplicationContext(), storageEnum);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void refreshList() {
        deviceObjectList.clear();
        // Replaces the list with the root level from the database and appends a synthetic
        // favorite_uid entry, so Favorites is always the last row.
        deviceObjectList = DaoUtils.readDeviceObjectList(mParentUid);
        DeviceObject mDeviceObject = new DeviceObject();
        mDeviceObject.setUid("favorite_uid");
        mDeviceObject.setName(getResources().getString(R.string.favorite));
        deviceObjectList.add(mDeviceObject);
        mRecyclerView.setAdapter(mDeviceAdapter);

        if (mDeviceAdapter != null) {
            mDeviceAdapter.setDeviceObjectList(deviceObjectList);
            mDeviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the given list in DeviceAdapter as it is, without adding a Favorites row.
     */
    private void refreshListOnline(ArrayList<DeviceObject> deviceObjectList) {
        mRecyclerView.setAdapter(mDeviceAdapter);

        if (mDeviceAdapter != null) {
            mDeviceAdapter.setDeviceObjectList(deviceObjectList);
            mDeviceAdapter.notifyDataSetChanged();
        }
    }

    private void refreshSearchList() {
        // Switches the RecyclerView to ObjectAdapter and hands it the current deviceObjectList,
        // which the search paths fill.
        mRecyclerView.setAdapter(mObjectAdapter);

        if (mDeviceAdapter != null) {
            mObjectAdapter.setDeviceObjectList(deviceObjectList);
            mObjectAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dashboard, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // An empty query cancels pending searches, hides the progress bar and returns to
                // the root list.
                if (s.isEmpty()) {
                    mProgressBar.setVisibility(View.GONE);
                    clearTasks();
                    refreshList();
                } else {
                    // Old results are cleared before a new search. Online: earlier tasks are
                    // cancelled, and a device search runs on the serial executor with
                    // {SEARCH_DEVICES value, query}. Offline: DaoUtils.search replaces the list
                    // and it is redrawn at once.
                    deviceObjectList.clear();
                    refreshSearchList();
                    if (mLoadEnum.equals(LoadEnum.ONLINE)) {
                        String[] params = {RequestEnum.SEARCH_DEVICES.getValue(), s};
                        clearTasks();
                        SearchOnlineTask searchOnlineTask = new SearchOnlineTask(mContext);
                        searchOnlineTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
                        mSearchOnlineTaskList.add(searchOnlineTask);
                        searchString = s;
                    } else {
                        deviceObjectList = DaoUtils.search(s);
                        refreshSearchList();
                        searchString = s;
                    }
                }

                // Returning false leaves default handling of the text change to SearchView.
                return false;
            }
        });
        DrawerAction.setSearchView(searchView);

        return true;
    }

        /**
         * Cancels every tracked task not already cancelled, interrupting its background thread.
         * Both lists keep their entries.
         */
        private void clearTasks(){
        for (SearchOnlineTask task : mSearchOnlineTaskList) {
            if (!task.isCancelled()) {
                task.cancel(true);
            }
        }
        for (SearchOnlineTask2 task : mSearchOnlineTaskList2) {
            if (!task.isCancelled()) {
                task.cancel(true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ZXING_CAMERA_PERMISSION:
                // Only request code 1 is handled. If the permission is granted, the activity class
                // held in mClss is started when set; otherwise a toast asks for the camera
                // permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mClss != null) {
                        Intent intent = new Intent(MainActivity.this, mClss);
                        startActivity(intent);
                    }
                } else Toast.makeText(mContext, "Please grant camera permission to use the QR Scanner", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class DeviceObjectListTask extends AsyncTask<Void, Void, ArrayList<DeviceObject>> implements OnConnectionEventListener {
        private OnConnectionEventListener mOnConnectionEventListener = MainActivity.this;
        private String parentuid = new UUID(0, 0).toString();
        private Context mContext;

        public DeviceObjectListTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<DeviceObject> doInBackground(Void... params) {
            return ApiController.getInstance(this).getChildrenList(RequestEnum.GET_CHILDREN, parentuid);
        }

        @Override
        protected void onPostExecute(ArrayList<DeviceObject> result) {
            mProgressBar.setVisibility(View.GONE);

            if (result == null)
                Toast.makeText(mContext, "Device object list error: " + ResponseParser.getInstance().getLastMessage(), Toast.LENGTH_LONG).show();
            else
                refreshList();
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        public void onDisconnect(String disconnectMessage) {
            if (mOnConnectionEventListener != null) {
                mOnConnectionEventListener.onDisconnect(disconnectMessage);
            }
        }
    }

    @Override
    public void onChange(LoadEnum loadEnum) {
        // Updates the mode used by the next search. A regular onResume later reads it again from
        // Utils.
        mLoadEnum = loadEnum;
    }

    @Override
    public void onDisconnect(String disconnectMessage) {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        mProgressBar.setVisibility(View.GONE);
        Toast.makeText(mContext, getResources().getString(R.string.error_disconnect) + disconnectMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * First step of an online search. It searches devices for params[1] and appends each non-group
     * result to deviceObjectList without redrawing. It then starts SearchOnlineTask2 for questions
     * with the same text. A thrown exception is printed and leaves mDeviceList empty, so the chain
     * still goes on.
     */
    private class SearchOnlineTask extends AsyncTask<String, Void, List<DeviceObject>> implements OnConnectionEventListener {
        private OnConnectionEventListener mOnConnectionEventListener = MainActivity.this;
        private String mSubString = "";
        private String mRequest = "";
        private ArrayList<DeviceObject> mDeviceList = new ArrayList<>();
        private String[] mParams = {"", "", ""};
        private Context mContext;

        public SearchOnlineTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<DeviceObject> doInBackground(String... params) {
            mRequest = params[0];
            mSubString = params[1];

            onStartTaskCount++;
            mParams[2] = Integer.toString(onStartTaskCount);

            try {
                mDeviceList = ApiController.getInstance(this).searchDevicesOnline(mSubString);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return mDeviceList;
        }

        @Override
        protected void onPostExecute(List<DeviceObject> deviceObjects) {
            if (deviceObjects != null) {
                for (DeviceObject deviceObject : deviceObjects) {
                    if (!deviceObject.isGroup()) {
                        deviceObjectList.add(deviceObject);
                    }
                }
            }

            // Reuses mParams for the question search as {SEARCH_QUESTIONS value, same query,
            // counter}. SearchOnlineTask2 gets this task as its disconnect listener, so its
            // disconnects pass through here to the activity.
            mParams[0] = RequestEnum.SEARCH_QUESTIONS.getValue();
            mParams[1] = mSubString;
            onStartTaskCount2++;
            mParams[2] = Integer.toString(onStartTaskCount2);
            mProgressBar.setVisibility(View.GONE);
            SearchOnlineTask2 searchOnlineTask2 = new SearchOnlineTask2(this);
            searchOnlineTask2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mParams);
            mSearchOnlineTaskList2.add(searchOnlineTask2);
            // Called only after the follow-up task has started and this task's results are already
            // appended.
            cancel(true);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        public void onDisconnect(String disconnectMessage) {
            if (mOnConnectionEventListener != null) {
                mOnConnectionEventListener.onDisconnect(disconnectMessage);
            }
        }
    }

    /**
     * Second step of an online search. It runs the question search with params[0] and params[1],
     * tags each non-group result as QUESTION, and appends it after the device results.
     */
    private class SearchOnlineTask2 extends AsyncTask<String, Void, List<DeviceObject>> implements OnConnectionEventListener {
        private OnConnectionEventListener mOnConnectionEventListener;
        private String mSubString = "";
        private String mRequest = "";
        private ArrayList<DeviceObject> mDeviceList = new ArrayList<>();
        String[] mParams = {RequestEnum.SEARCH_DEVICES.getValue(), "", ""};

        public SearchOnlineTask2(OnConnectionEventListener onConnectionEventListener) {
            mOnConnectionEventListener = onConnectionEventListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<DeviceObject> doInBackground(String... params) {
            mRequest = params[0];
            mSubString = params[1];

            try {
                mDeviceList = ApiController.getInstance(this).searchDevicesOnline(mRequest, mSubString);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return mDeviceList;
        }

        @Override
        protected void onPostExecute(List<DeviceObject> deviceObjects) {
            if (deviceObjects != null) {
                for (DeviceObject deviceObject : deviceObjects) {
                    if (!deviceObject.isGroup()) {
                        deviceObject.setSearchObjectEnum(SearchObjectEnum.QUESTION);
                        deviceObjectList.add(deviceObject);
                    }
                }
            }

            // Only this step calls refreshSearchList, so the adapter is told of both result sets
            // here, with devices ahead of questions.
            refreshSearchList();
            mProgressBar.setVisibility(View.GONE);
            cancel(true);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        public void onDisconnect(String disconnectMessage) {
            if (mOnConnectionEventListener != null) {
                mOnConnectionEventListener.onDisconnect(disconnectMessage);
            }
        }
    }

    @Override
    public void onSelectFavorite() {
        Intent intent = new Intent(MainActivity.this, FavoriteActivity.class);
        startActivity(intent);
    }

    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * Запрашивает разрешения на чтение и запись внешнего хранилища, если они не выданы.
     * Всегда возвращает null.
     */
    @Nullable
    public File [] getExternalStorageFiles()
    {
        // Requests both permissions together when either one is missing. The answer arrives in
        // onRequestPermissionsResult with REQUEST_CODE_LIST as its code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            this.requestMultiplePermissions();
        }
        return null;
    }

    public void requestMultiplePermissions(){
        ActivityCompat.requestPermissions(
                MainActivity.this, new
                        String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE

                }, REQUEST_CODE_LIST);
    }

}
