/*
 * Shows a vertical list of news items, reloaded from the server each time the screen resumes. init
 * binds a NewsAdapter to the RecyclerView. onResume starts NewsObjectListTask when a connection
 * exists. Its background step asks the shared ApiController for all news, and its UI-thread step
 * either reports the parser's last message or passes the rows to refreshList. onCreate and onStart
 * share onStartCount to choose which slide animation to play.
 */
package callemex.devices.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import callemex.devices.R;
import callemex.devices.adapter.DividerItemDecoration;
import callemex.devices.adapter.NewsAdapter;
import callemex.devices.json.ApiController;
import callemex.devices.json.RequestEnum;
import callemex.devices.json.ResponseParser;
import callemex.devices.listener.EndlessRecyclerViewScrollListener;
import callemex.devices.model.NewsObject;
import callemex.devices.utils.Utils;

public class NewsActivity extends BaseActivity {

    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private EndlessRecyclerViewScrollListener scrollListener;
    private NewsAdapter mNewsObjectAdapter;

    private List<NewsObject> newsObjectList = new ArrayList<>();

    private String mTitle;
    private String mParentUid;
    /**
     * Transition counter: it is 1 after a fresh onCreate and 2 after a restored one or after the
     * first onStart. From 2 on, every onStart plays the right-slide animation, for example when
     * returning from another screen.
     */
    private int onStartCount=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        DrawerAction.init(this, 2);

        mTitle = getResources().getString(R.string.drawer_item_news);

        onStartCount=1;

        if (savedInstanceState == null) {
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        } else {
            onStartCount=2;
        }

        init();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if(onStartCount > 1) {
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        }
        else if(onStartCount == 1){
            onStartCount++;
        }
    }


    @Override
    public void onBackPressed() {

            super.onBackPressed();
    }

    private void init() {
        mProgressBar = (ProgressBar) this.findViewById(R.id.progress_bar);

        mRecyclerView = (RecyclerView) this.findViewById(R.id.recycler_view);
        mNewsObjectAdapter = new NewsAdapter(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider, 30, 30));

        mNewsObjectAdapter.setNewsObjectList(newsObjectList);
        mRecyclerView.setAdapter(mNewsObjectAdapter);
    }

    /**
     * Swaps in new data. The old list, which the adapter still holds, is emptied first. The field
     * then points at the new list, and the adapter is rebound and told to redraw every row. The
     * null check covers a call made before init has created the adapter.
     */
    private void refreshList(List<NewsObject> list) {
        newsObjectList.clear();
        newsObjectList = list;

        if (mNewsObjectAdapter != null) {
            mNewsObjectAdapter.setNewsObjectList(this.newsObjectList);
            mNewsObjectAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the screen reloads the whole list. With no
        // connection, only a toast is shown and the current rows stay.
        if(Utils.hasConnection(this)) {
            NewsObjectListTask newsObjectListTask = new NewsObjectListTask();
            // The thread pool executor lets this load run alongside other AsyncTasks instead of
            // queueing behind them on the default serial executor.
            newsObjectListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else Toast.makeText(this, getResources().getString(R.string.no_connection), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private class NewsObjectListTask extends AsyncTask<Void, Void, ArrayList<NewsObject>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<NewsObject> doInBackground(Void... voids) {

            return ApiController.getInstance(null).getNewsObjectList(RequestEnum.GET_ALL_NEWS);
        }

        @Override
        protected void onPostExecute(ArrayList<NewsObject> result) {
            mProgressBar.setVisibility(View.GONE);

            // A null result means the request or parsing failed. The text shown is the last
            // message recorded by the shared ResponseParser.
            if (result == null) {
                Toast.makeText(NewsActivity.this, "News object list error: " + ResponseParser.getInstance().getLastMessage(), Toast.LENGTH_LONG).show();
            } else {
                refreshList(result);
            }
        }
    }

}
