/*
 * Sets up the custom update mode screen and reads the uid and title extras from the launching
 * intent, defaulting the uid to the all-zero UUID string. onCreate and onStart share onStartCount
 * to choose the animation: left-slide on a fresh creation, right-slide on later starts or after
 * recreation. The nested task fetches the question heading list and only toggles the progress bar
 * around the request.
 */
package callemex.devices.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.UUID;

import callemex.devices.R;
import callemex.devices.json.ApiController;
import callemex.devices.json.RequestEnum;
import callemex.devices.model.DeviceObject;

public class SelectCustomUpdateActivity extends BaseActivity {

    private ProgressBar mProgressBar;

    private int onStartCount = 0;
    private String mParentUid = "";
    private String mTitle = "";

    /**
     * Called when the activity is first created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_select_custom_update_mode);

        // получим предыдущую активность
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("uid")) {
                mParentUid = intent.getStringExtra("uid");
            } else {
                mParentUid = (new UUID(0L, 0L)).toString();
            }
            if (intent.hasExtra("name")) {
                mTitle = intent.getStringExtra("name");
            }
        }
        // 1 means freshly created, so the first onStart only bumps it to 2. Recreation starts at
        // 2, so the right-slide animation plays at once.
        onStartCount = 1;
        if (savedInstanceState == null) {
            this.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        } else {
            onStartCount = 2;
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
    protected void onResume() {
        super.onResume();
    }

    private class SelectCustomUpdateTask extends AsyncTask<Void, Void, ArrayList<DeviceObject>> {
        Context mContext;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        public SelectCustomUpdateTask(Context context) {
            this.mContext = context;
        }

        @Override
        protected ArrayList<DeviceObject> doInBackground(Void... params) {
            // Fetch the question headings from the server
            return ApiController.getInstance(null).getQuestionHeadingList(RequestEnum.GET_QUESTIONS, "");
        }

        /**
         * The fetched list is ignored; only the progress bar is hidden.
         */
        @Override
        protected void onPostExecute(ArrayList<DeviceObject> result) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

}
