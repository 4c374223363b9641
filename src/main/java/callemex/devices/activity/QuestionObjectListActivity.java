/*
 * Shows the question objects under a parent uid and lets the user search them. On resume, if there
 * is a connection and no uid was passed, QuestionHeadingTask fetches headings from the server and
 * then refreshList reads the children from DaoUtils; otherwise refreshList reads them straight
 * away. Returning from a child activity shows the search list again instead. In online mode a
 * query runs as a two-stage chain: SearchOnlineTask searches devices, and its onPostExecute starts
 * SearchOnlineTask2 to search questions, with both appending non-group results to the shared
 * questionObjectList. The two adapters share that list, and refreshList and refreshSearchList
 * switch which adapter the RecyclerView shows.
 */
package callemex.devices.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import callemex.devices.R;
import callemex.devices.adapter.DividerItemDecoration;
import callemex.devices.adapter.ObjectAdapter;
import callemex.devices.adapter.QuestionAdapter;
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

public class QuestionObjectListActivity extends BaseActivity implements View.OnClickListener, OnConnectionEventListener {

    private Context mContext;

    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private QuestionAdapter mQuestionAdapter;
    private ObjectAdapter mObjectAdapter;

    /**
     * Set to 1 after a fresh create and 2 after recreation. onStart plays the right-slide
     * animation only when the value is above 1, so the first start after a fresh create only bumps
     * it to 2, and later restarts, such as coming back from a child screen, animate.
     */
    private int onStartCount = 0;
    /**
     * Incremented once per stage on every online search and written as text into the third slot of
     * the stage parameters.
     */
    private int onStartTaskCount = 0;
    private int onStartTaskCount2 = 0;

    private SearchView searchView;
    private String mTitle;
    /**
     * Holds the last non-empty query; it is only written in this class.
     */
    private String searchString = "";

    /**
     * Shared by both adapters and by both search stages. refreshList and offline search replace
     * the instance, so every refresh hands it to the adapter again with setDeviceObjectList.
     */
    private List<DeviceObject> questionObjectList = new ArrayList<>();

    private EndlessRecyclerViewScrollListener scrollListener;

    /**
     * Every started task is kept here so clearTasks can cancel it. Entries are never removed, so
     * the lists grow by one per online query.
     */
    private List<SearchOnlineTask> mSearchOnlineTaskList = new ArrayList<>();
    private List<SearchOnlineTask2> mSearchOnlineTaskList2 = new ArrayList<>();
    private QuestionHeadingTask questionHeadingTask;

    private String mParentUid = "";

    /**
     * Set by onActivityResult for Utils.RESULT_ACTIVITY_BACK and consumed by the next onResume,
     * which then redisplays the current search results instead of reloading.
     */
    private boolean isBack = false;
    /**
     * Read once in onCreate; ONLINE sends searches to the server, any other value searches through
     * DaoUtils.
     */
    private LoadEnum mLoadEnum = LoadEnum.OFFLINE;

    /**
     * Called when the activity is first created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getResources().getString(R.string.drawer_item_question);

        setContentView(R.layout.activity_question_object_list);
        mContext = this;
        DrawerAction.init(this, 1);
        mLoadEnum = Utils.getLoadEnum(this);

        // получим предыдущую активность
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("uid")) {
                mParentUid = intent.getStringExtra("uid");
            } else {
                // Without a uid extra the all-zero UUID string is used, and onResume and
                // refreshList compare against it to pick the root branch. If the intent were null,
                // mParentUid would stay empty and be read as an ordinary parent uid.
                mParentUid = (new UUID(0L, 0L)).toString();
            }
            if (intent.hasExtra("name")) {
                mTitle = intent.getStringExtra("name");
            }
        }
        onStartCount = 1;
        if (savedInstanceState == null) {
            // The left-slide entry animation runs only on a fresh creation, not when the activity
            // is recreated from saved state.
            this.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        } else {
            onStartCount = 2;
        }

        init();
    }

    private void init() {
        // Get Views
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        mQuestionAdapter = new QuestionAdapter(this);
        mObjectAdapter = new ObjectAdapter(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setHasFixedSize(false);

        // add a divider after each item for more clarity
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider, 30, 30));

        // Both adapters start on the same list instance so either one can be shown without
        // copying.
        mQuestionAdapter.setDeviceObjectList(questionObjectList);
        mObjectAdapter.setDeviceObjectList(questionObjectList);

        // Setup a new layout manager so we can set it on the list
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // This replaces the manager set a few lines above; a default LinearLayoutManager is also
        // vertical.
        mRecyclerView.setLayoutManager(linearLayoutManager);
    }

    private void refreshList() {
        questionObjectList.clear();
        // In the root case it reads the root's children, and for a child with either of the two
        // fixed names it makes that child the parent and loads its children. If several match, the
        // last one wins. If none match, the list stays empty from the clear above. Once mParentUid
        // changes, later resumes no longer take the root branch.
        if (mParentUid.equals((new UUID(0L, 0L)).toString())) {
            List<DeviceObject> listObjectList = DaoUtils.readQuestionObjectList(mParentUid);
            for (DeviceObject object : listObjectList) {
                if (object.getName().equals("Адресная система") || object.getName().equals("Адресные системы")) {
                    mParentUid = object.getUid();
                    questionObjectList = DaoUtils.readQuestionObjectList(mParentUid);
                }
            }
        } else {
            questionObjectList = DaoUtils.readQuestionObjectList(mParentUid);
        }

        // Setting the adapter here switches the view back from search results to the question
        // list.
        mRecyclerView.setAdapter(mQuestionAdapter);

        if (mQuestionAdapter != null) {
            mQuestionAdapter.setDeviceObjectList(questionObjectList);
            mQuestionAdapter.notifyDataSetChanged();
        }
    }

    private void refreshSearchList() {
        // Shows whatever questionObjectList holds right now. The search tasks append to the list
        // and call this method again to redraw.
        mRecyclerView.setAdapter(mObjectAdapter);

        if (mObjectAdapter != null) {
            mObjectAdapter.setDeviceObjectList(questionObjectList);
            mObjectAdapter.notifyDataSetChanged();
        }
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
        // Without a connection, or with a known parent, the list is read locally at once. Only the
        // root with a connection waits for the server headings first.
        if (!isBack) {
            if (Utils.hasConnection(this)) {
                if (mParentUid.equals((new UUID(0L, 0L)).toString())) {
                    QuestionHeadingTask task = new QuestionHeadingTask(this);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    refreshList();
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
    public void onBackPressed() {
        // Back closes an open search view first and leaves the activity only on a second press.
        if ((searchView != null) && (!searchView.isIconified())) {
            searchView.setIconified(true);
            searchView.clearFocus();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Utils.RESULT_ACTIVITY_BACK) {
            isBack = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dashboard, menu);
        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);

        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String q) {
                // Collapses the search on submit. Returning false leaves the default SearchView
                // handling in place.
                if (searchView.isIconified() == false) {
                    searchView.setIconified(true);
                }
                searchMenuItem.collapseActionView();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // An empty query cancels pending online searches and restores the question list
                // from DaoUtils.
                if (s.isEmpty()) {
                    mProgressBar.setVisibility(View.GONE);
                    clearTasks();
                    refreshList();
                } else {
                    // Clearing and redrawing first makes old results disappear while the new
                    // search runs.
                    questionObjectList.clear();
                    refreshSearchList();
                    if (mLoadEnum.equals(LoadEnum.ONLINE)) {
                        // Every change of the query starts a new online search, also a growth by
                        // several characters at once. Example: "ab" to "abcd" searches.
                        String[] params = {RequestEnum.SEARCH_DEVICES.getValue(), s};
                        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the
                        // chains of earlier queries do not append to the cleared list.
                        clearTasks();

                        SearchOnlineTask mSearchOnlineTask = new SearchOnlineTask(QuestionObjectListActivity.this);
                        // The first stage runs on the serial executor, one search at a time; the
                        // second stage uses the thread pool.
                        mSearchOnlineTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
                        mSearchOnlineTaskList.add(mSearchOnlineTask);

                        searchString = s;
                    } else {
                        // Offline search replaces the list with the DaoUtils result instead of
                        // appending to it.
                        questionObjectList = DaoUtils.search(s);
                        refreshSearchList();

                        searchString = s;
                    }
                }

                return false;
            }
        });
        DrawerAction.setToolbarTitle(mTitle);
        DrawerAction.setSearchView(searchView);

        return true;
    }

    private void clearTasks() {
        for (SearchOnlineTask searchOnlineTask : mSearchOnlineTaskList) {
            if (!searchOnlineTask.isCancelled()) {
                searchOnlineTask.cancel(true);
            }
        }
        for (SearchOnlineTask2 searchOnlineTask : mSearchOnlineTaskList2) {
            if (!searchOnlineTask.isCancelled()) {
                searchOnlineTask.cancel(true);
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onDisconnect(String error) {
        // Hides the soft keyboard of the focused view so the error toast is visible.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        mProgressBar.setVisibility(View.GONE);
        Toast.makeText(mContext, getResources().getString(R.string.error_disconnect) + error,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * First stage of an online search. It fetches matching devices, keeps the non-group ones and
     * then starts the question stage with the same query.
     */
    private class SearchOnlineTask extends AsyncTask<String, Void, List<DeviceObject>> implements OnConnectionEventListener {

        /**
         * {@link Context}
         */
        private Context mContext;
        private OnConnectionEventListener mOnConnectionEventListener = QuestionObjectListActivity.this;
        private String mSubString = "";
        private String mRequest = "";
        private ArrayList<DeviceObject> mDeviceList = new ArrayList<>();

        /**
         * Reused as the parameters of the second stage: request name, query and counter.
         */
        private String[] mParams = {"", "", ""};

        public SearchOnlineTask(Context context) {
            this.mContext = context;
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
                // The task passes itself as listener so ApiController can report disconnects
                // through onDisconnect. If an exception is thrown, mDeviceList keeps its empty
                // list, so the result is empty rather than null.
                mDeviceList = ApiController.getInstance(this).searchDevicesOnline(mSubString);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return mDeviceList;
        }

        @Override
        protected void onPostExecute(List<DeviceObject> result) {
            if (result != null) {
                for (DeviceObject deviceObject : result) {
                    if (!deviceObject.isGroup()) {
                        questionObjectList.add(deviceObject);
                    }
                }
            }
            // Builds the second-stage parameters from the same query, with the counter for the
            // second stage in the third slot.
            mParams[0] = RequestEnum.SEARCH_QUESTIONS.getValue();
            mParams[1] = mSubString;

            onStartTaskCount2++;
            mParams[2] = Integer.toString(onStartTaskCount2);

            mProgressBar.setVisibility(View.GONE);

            // Passing this task as listener makes second-stage disconnects reach the activity
            // through this task's onDisconnect.
            SearchOnlineTask2 mSearchOnlineTask2 = new SearchOnlineTask2(this);
            mSearchOnlineTask2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mParams);

            mSearchOnlineTaskList2.add(mSearchOnlineTask2);

            this.cancel(true);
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
     * Second stage of an online search. It runs the question request for the query and redraws the
     * search list once its results are added after the device results.
     */
    private class SearchOnlineTask2 extends AsyncTask<String, Void, List<DeviceObject>> implements OnConnectionEventListener {

        private OnConnectionEventListener mOnConnectionEventListener;
        private String mSubString = "";
        private String mRequest = "";
        private ArrayList<DeviceObject> mDeviceList = new ArrayList<>();

        String[] mParams = {RequestEnum.SEARCH_DEVICES.getValue(), "", ""};

        /**
         * The listener passed is the first-stage task, which forwards disconnect events to the
         * activity.
         */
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
                // Unlike the first stage, it passes the request name from the parameters along
                // with the query.
                mDeviceList = ApiController.getInstance(this).searchDevicesOnline(mRequest, mSubString);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return mDeviceList;
        }

        @Override
        protected void onPostExecute(List<DeviceObject> result) {
            if (result != null) {
                for (DeviceObject deviceObject : result) {
                    if (!deviceObject.isGroup()) {
                        // Marks results from this stage as QUESTION before they join the shared
                        // list.
                        deviceObject.setSearchObjectEnum(SearchObjectEnum.QUESTION);
                        questionObjectList.add(deviceObject);
                    }
                }
            }
            refreshSearchList();
            mProgressBar.setVisibility(View.GONE);
            this.cancel(true);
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
     * Fetches the question heading list for the root screen and then reloads the list locally.
     */
    private class QuestionHeadingTask extends AsyncTask<Void, Void, ArrayList<DeviceObject>> {
        private Context sContext;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        public QuestionHeadingTask(Context context) {
            this.sContext = context;
        }

        @Override
        protected ArrayList<DeviceObject> doInBackground(Void... params) {
            // Fetch the question headings from the server
            return ApiController.getInstance(null).getQuestionHeadingList(RequestEnum.GET_QUESTIONS, "");
        }

        @Override
        protected void onPostExecute(ArrayList<DeviceObject> result) {
            mProgressBar.setVisibility(View.GONE);
            // A null result counts as failure and shows the parser's last message. On success the
            // returned list is not used, and refreshList reads from DaoUtils.
            if (result == null) {
                // Return any errors
                Toast.makeText(QuestionObjectListActivity.this, "FAQ list error: " + ResponseParser.getInstance().getLastMessage(), Toast.LENGTH_LONG).show();
            } else {
                refreshList();
            }
        }
    }

}
