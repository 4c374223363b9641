/*
 * Screen that lists the child device objects of one parent uid, taken from the launching intent,
 * and searches them from the toolbar. In online mode onResume runs a background fetch and then
 * reloads the list from the local database; in offline mode it reads the database directly. Typing
 * a query switches the recycler view to the search adapter. Offline it queries DaoUtils; online it
 * runs a device search whose completion starts a question search, both appending to the shared
 * deviceObjectList. Returning with the back request code redraws the current search results
 * instead of reloading.
 */
package callemex.devices.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import callemex.devices.R;
import callemex.devices.adapter.DeviceAdapter;
import callemex.devices.adapter.DividerItemDecoration;
import callemex.devices.adapter.ObjectAdapter;
import callemex.devices.database.DaoUtils;
import callemex.devices.json.ApiController;
import callemex.devices.json.RequestEnum;
import callemex.devices.json.ResponseParser;
import callemex.devices.listener.EndlessRecyclerViewScrollListener;
import callemex.devices.listener.OnConnectionEventListener;
import callemex.devices.model.DeviceObject;
import callemex.devices.model.LoadEnum;
import callemex.devices.model.SearchObjectEnum;
import callemex.devices.utils.Utils;

public class DeviceObjectListActivity extends BaseActivity implements OnConnectionEventListener {
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private Toolbar mToolbar;
    private DeviceAdapter mDeviceAdapter;
    private ObjectAdapter mObjectAdapter;
    private String mTitle;
    private DeviceObjectListTask deviceObjectListTask;
    /**
     * Points at the activity; DeviceObjectListTask forwards disconnect errors through it.
     */
    private OnConnectionEventListener mOnConnectionEventListener = this;
    private EndlessRecyclerViewScrollListener scrollListener;
    private Context mContext;
    private SearchView searchView;
    /**
     * Starts offline and is read again from Utils in onCreate and in each onResume that is not a
     * return from a child screen.
     */
    private LoadEnum mLoadEnum = LoadEnum.OFFLINE;
    /**
     * Every started device search is kept here so that clearTasks can cancel it; the question
     * searches it starts go into the second list.
     */
    private List<SearchOnlineTask> mSearchOnlineTaskList = new ArrayList<>();
    private List<SearchOnlineTask2> mSearchOnlineTaskList2 = new ArrayList<>();
    private static long back_pressed;
    /**
     * Set by onActivityResult and consumed by the next onResume, which then shows the search
     * results without reloading.
     */
    private boolean isBack = false;
    /**
     * Drives the transitions: 1 after a fresh onCreate, 2 after a recreation or after the first
     * onStart.
     */
    private int onStartCount = 0;
    /**
     * Run counters, each incremented per run of its task type and stored in the third slot of that
     * task's parameter array.
     */
    private int onStartTaskCount = 0;
    private int onStartTaskCount2 = 0;
    private String searchString = "";

    /**
     * Shared by both adapters and all tasks. refreshList and the offline search replace the
     * reference, so every refresh hands the current list to the adapter again.
     */
    private List<DeviceObject> deviceObjectList = new ArrayList<>();
    /**
     * Empty unless the intent carries a uid; used for both the database read and the online
     * children request.
     */
    private String mParentUid = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_object_list);

        mContext = this;
        DrawerAction.init(this, 0);
        mLoadEnum = Utils.getLoadEnum(this);

        final Intent intent = getIntent();
        if(intent != null) {
            if(intent.hasExtra("uid")) {
                mParentUid = intent.getStringExtra("uid");
            }
            if(intent.hasExtra("name")) {
                mTitle = intent.getStringExtra("name");
            }
        }
        // A fresh start plays the left slide here. After recreation the count starts at 2, so
        // onStart plays the right slide instead.
        onStartCount = 1;
        // Set up the activity animation
        if (savedInstanceState == null) {
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        } else {
            onStartCount = 2;
        }

        init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Later starts, such as coming back from another screen, play the right slide. The first
        // start after a fresh create only moves the count from 1 to 2.
        if (onStartCount > 1) {
            this.overridePendingTransition(R.anim.anim_slide_in_right,
                    R.anim.anim_slide_out_right);
        } else if (onStartCount == 1) {
            onStartCount++;
        }
    }

    @Override
    public void onBackPressed() {
        // With an open search field, back only collapses it; a later press closes the screen.
        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
            searchView.clearFocus();
        }
        else
            super.onBackPressed();

    }
    private void init() {
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        mDeviceAdapter = new DeviceAdapter(this);
        mObjectAdapter = new ObjectAdapter(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setHasFixedSize(false);

        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider, 30, 30));

        // Both adapters start on the same list object. No adapter is attached until onResume calls
        // refreshList or refreshSearchList.
        mDeviceAdapter.setDeviceObjectList(deviceObjectList);
        mObjectAdapter.setDeviceObjectList(deviceObjectList);

        // Replaces the manager set above with an equivalent vertical one.
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        if(mToolbar != null) {
            mToolbar.setTitle(mTitle);
        }
    }

    private void refreshList(){
        // Clearing before the reference is replaced also empties the old list object that an
        // adapter may still hold.
        deviceObjectList.clear();
        deviceObjectList = DaoUtils.readDeviceObjectList(mParentUid);
        mRecyclerView.setAdapter(mDeviceAdapter);
        if(mDeviceAdapter != null) {
            mDeviceAdapter.setDeviceObjectList(deviceObjectList);
            mDeviceAdapter.notifyDataSetChanged();
        }
    }
    private void refreshSearchList(){
        // Shows whatever deviceObjectList holds now, without reading the database. Search code
        // fills or replaces the list around this call.
        mRecyclerView.setAdapter(mObjectAdapter);
        if(mObjectAdapter != null) {
            mObjectAdapter.setDeviceObjectList(deviceObjectList);
            mObjectAdapter.notifyDataSetChanged();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Each non-return resume reloads. Online with no connection, only a toast is shown and no
        // list is loaded.
        if(!isBack) {
            mLoadEnum = Utils.getLoadEnum(this);
            if (mLoadEnum.equals(LoadEnum.ONLINE)) {
                if (Utils.hasConnection(this)) {
                    deviceObjectListTask = new DeviceObjectListTask(mParentUid);
                    deviceObjectListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toast.makeText(mContext, getResources().getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                }
            } else
                refreshList();
        }
        else {
            // Keeps the results the user left when opening a child screen; the flag is reset so
            // the next resume reloads normally.
            refreshSearchList();
            isBack = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Compares the request code, not the result code, so any return from an activity started
        // with this code counts as a back return.
        if (requestCode == Utils.RESULT_ACTIVITY_BACK) {
            isBack = true;
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dashboard, menu);

        // Search in the local database or online as the user types
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                // Submitting is consumed and does nothing; results come only from text changes.
                return true;
            }

            public boolean onQueryTextChange(final String s) {
                // An emptied query cancels pending online searches and goes back to the children
                // of mParentUid.
                if (s.isEmpty()){
                    mProgressBar.setVisibility(View.GONE);
                    clearTasks();
                    refreshList();
                } else {
                    deviceObjectList.clear();
                    // The shown adapter may hold the cleared list, so the list is shown at once.
                    refreshSearchList();
                    if (mLoadEnum.equals(LoadEnum.ONLINE)) {
                         // Every change of the query starts an online search, also when it grows
                         // by several characters at once, as when text is pasted.
                         String[] params = {RequestEnum.SEARCH_DEVICES.getValue(), s};
                         clearTasks();
                         SearchOnlineTask mSearchOnlineTask = new SearchOnlineTask(DeviceObjectListActivity.this);
                         // The serial executor runs device searches one after another. Older ones
                         // are cancelled just before, and a cancelled AsyncTask gets onCancelled
                         // instead of onPostExecute, so its results are not appended.
                         mSearchOnlineTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
                         mSearchOnlineTaskList.add(mSearchOnlineTask);
                         searchString = s;
                    }
                    else {
                        // The offline search returns a new list, so refreshSearchList runs again
                        // to give it to the adapter.
                        deviceObjectList = DaoUtils.search(s);
                        refreshSearchList();
                        searchString = s;
                    }
                }
                // Returning false leaves the SearchView's default handling, such as showing
                // suggestions, in place.
                return false;
            }
        });
        DrawerAction.setToolbarTitle(mTitle);
        DrawerAction.setSearchView(searchView);
        return true;
    }

    /**
     * Cancels both device and question searches. cancel(true) may interrupt doInBackground, and
     * tasks already marked cancelled are skipped.
     */
    private void clearTasks() {
        for (final SearchOnlineTask searchOnlineTask : mSearchOnlineTaskList) {
            if (!searchOnlineTask.isCancelled())
                searchOnlineTask.cancel(true);
        }
        for (final SearchOnlineTask2 searchOnlineTask : mSearchOnlineTaskList2) {
            if (!searchOnlineTask.isCancelled())
                searchOnlineTask.cancel(true);
        }
    }
    @Override
    public void onDisconnect(String error) {
        // Hides the soft keyboard from the focused view, if any, then the progress bar, and
        // appends the error text to the disconnect message.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        mProgressBar.setVisibility(View.GONE);
        Toast.makeText(mContext, getResources().getString(R.string.error_disconnect) + error, Toast.LENGTH_SHORT).show();

    }
    private class DeviceObjectListTask extends AsyncTask<Void, Void, ArrayList<DeviceObject>> implements OnConnectionEventListener {
        private String sParentuid;
        public DeviceObjectListTask(String parentUid){
            sParentuid = parentUid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<DeviceObject> doInBackground(Void... params) {

            // Passes the task as the listener; its onDisconnect forwards to the activity, which
            // hides the progress and tells the user.
            return ApiController.getInstance(this).getChildrenList(RequestEnum.GET_CHILDREN, sParentuid);
        }

        @Override
        protected void onPostExecute(ArrayList<DeviceObject> result) {
            mProgressBar.setVisibility(View.GONE);
            // A null result shows the parser's last message. Otherwise the result is only checked
            // for null, and the list shown is read back from the database by refreshList.
            if (result == null)
                Toast.makeText(mContext, "Device object list error: " + ResponseParser.getInstance().getLastMessage(), Toast.LENGTH_LONG).show();
            else {
                refreshList();
            }
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        public void onDisconnect(String error) {
            if (mOnConnectionEventListener != null) {
                mOnConnectionEventListener.onDisconnect(error);
            }
        }
    }

    private class SearchOnlineTask extends AsyncTask<String, Void, List<DeviceObject>> implements OnConnectionEventListener {
        /**
         * Disconnect errors go straight to the activity.
         */
        private OnConnectionEventListener mOnConnectionEventListener = DeviceObjectListActivity.this;
        private String mSubString = "";
        private String mRequest = "";
        private ArrayList<DeviceObject> mDeviceList = new ArrayList<>();
        /**
         * Reused as the argument array for the question search started in onPostExecute: request
         * type, query, run number.
         */
        private String[] mParams = {"", "", ""};
        private Context mContext;
        public SearchOnlineTask(final Context context){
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
                // Any exception is only logged. mDeviceList then keeps its earlier value, an empty
                // list on the first run, so onPostExecute still starts the question search.
                mDeviceList = ApiController.getInstance(this).searchDevicesOnline(mSubString);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mDeviceList;
        }

        @Override
        protected void onPostExecute(List<DeviceObject> result) {
            if (result != null) {
                for (final DeviceObject deviceObject : result) {
                    // Group objects are left out of search results.
                    if (!deviceObject.isGroup()) {
                        // These are appended without notifying the adapter. They appear when the
                        // question search calls refreshSearchList.
                        deviceObjectList.add(deviceObject);
                    }
                }
            }
            // Each finished device search starts a question search for the same text on the thread
            // pool, so question results land after device results.
            mParams[0] = RequestEnum.SEARCH_QUESTIONS.getValue();
            mParams[1] = mSubString;
            onStartTaskCount2++;
            mParams[2] = Integer.toString(onStartTaskCount2);
            mProgressBar.setVisibility(View.GONE);
            SearchOnlineTask2 searchOnlineTask2 = new SearchOnlineTask2(this);
            searchOnlineTask2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mParams);
            mSearchOnlineTaskList2.add(searchOnlineTask2);

            // onPostExecute is already running, so this only marks the task as cancelled, and
            // clearTasks then skips it.
            cancel(true);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        public void onDisconnect(String error) {
            if (mOnConnectionEventListener != null) {
                mOnConnectionEventListener.onDisconnect(error);
            }
        }
    }
    /**
     * Runs the question search started by SearchOnlineTask and shows the combined results when it
     * finishes.
     */
    private class SearchOnlineTask2 extends AsyncTask<String, Void, List<DeviceObject>> implements OnConnectionEventListener {
        private OnConnectionEventListener mOnConnectionEventListener;
        private String mSubString = "";
        private String mRequest = "";
        private ArrayList<DeviceObject> mDeviceList = new ArrayList<>();
        String[] mParams = {RequestEnum.SEARCH_DEVICES.getValue(), "", ""};
        /**
         * Receives the device search that started it, which forwards errors on to the activity.
         */
        public SearchOnlineTask2(OnConnectionEventListener onConnectionEventListener){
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
                // The two-argument search takes the request type from params[0], the question
                // search value when started by SearchOnlineTask.
                mDeviceList = ApiController.getInstance(this).searchDevicesOnline(mRequest, mSubString);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mDeviceList;
        }

        @Override
        protected void onPostExecute(List<DeviceObject> result) {
            if (result != null) {
                for (final DeviceObject deviceObject : result) {
                    if (!deviceObject.isGroup()) {
                        // Marked QUESTION, unlike the device results appended before them.
                        deviceObject.setSearchObjectEnum(SearchObjectEnum.QUESTION);
                        deviceObjectList.add(deviceObject);
                    }
                }
            }
            // Notifies the adapter of the device results appended earlier together with these.
            refreshSearchList();
            mProgressBar.setVisibility(View.GONE);
            // As in SearchOnlineTask, this only marks the task cancelled so that clearTasks skips
            // it.
            cancel(true);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        public void onDisconnect(String error) {
            if (mOnConnectionEventListener != null) {
                mOnConnectionEventListener.onDisconnect(error);
            }
        }
    }
}
