/*
 * Lists the devices marked as favorite, reading them again from the database on every resume so
 * that changes made on the passport screen show up when the user comes back. The drawer, toolbar
 * title and slide transitions are set up the same way as on the passport screen.
 */
package callemex.devices.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import callemex.devices.R;
import callemex.devices.adapter.DeviceAdapter;
import callemex.devices.adapter.DividerItemDecoration;
import callemex.devices.database.DaoUtils;
import callemex.devices.listener.EndlessRecyclerViewScrollListener;
import callemex.devices.model.DeviceObject;

public class FavoriteActivity extends BaseActivity {

    private RecyclerView mRecyclerView;
    private List<DeviceObject> deviceObjectList = new ArrayList<>();
    private DeviceAdapter mDeviceAdapter;
    private Context mContext;
    private EndlessRecyclerViewScrollListener scrollListener;
    private Toolbar toolbar;
    private int onStartCount = 0;
    private String mTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        setContentView(R.layout.activity_main);


        // finish() only schedules closing, so the rest of onCreate still runs when the EXIT extra
        // is true.
        boolean exit = getIntent().getBooleanExtra("EXIT", false);

        if (exit) {
            finish();
        }

        DrawerAction.init(this, 0);

        onStartCount = 1;
        if (savedInstanceState == null) {
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        } else {
            onStartCount = 2;
        }

        // Stored here and applied in onResume, because the toolbar title is set again on every
        // resume.
        mTitle = getString(R.string.favorite);
        init();


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Same transition scheme as the passport screen: the first start after a fresh create only
        // moves the count to 2, and every later start plays the slide-right pair.
        if (onStartCount > 1) {
            this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        } else if (onStartCount == 1) {
            onStartCount++;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DrawerAction.setToolbarTitle(mTitle);

        refreshList();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The adapter is handed the current list here but is attached to the RecyclerView only in
     * refreshList.
     */
    private void init() {

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mDeviceAdapter = new DeviceAdapter(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider, 30, 30));
        mDeviceAdapter.setDeviceObjectList(deviceObjectList);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
    }


    /**
     * Обновить список
     */
    private void refreshList() {
        // The list the adapter was holding is emptied first and then replaced by a fresh list from
        // the database. setAdapter and notifyDataSetChanged make the view redraw from the new
        // list.
        deviceObjectList.clear();

        deviceObjectList = DaoUtils.readFavoriteDevices();
        mRecyclerView.setAdapter(mDeviceAdapter);
        if (mDeviceAdapter != null) {
            mDeviceAdapter.setDeviceObjectList(deviceObjectList);
            mDeviceAdapter.notifyDataSetChanged();
        }

    }


}
