/*
 * Lists downloadable price files from the server and opens the chosen one as a PDF, downloading it
 * first when needed. The list path works like a simple loader: onResume starts
 * PriceObjectListTask, whose result reaches PriceAdapter through refreshList. The adapter calls
 * onSelectPrice with a file name. That method checks the device-storage data folder, then either
 * offers to open or re-download a stored copy, or starts PriceTask straight away. PriceTask
 * downloads through FileUtils and passes the file to openPDF, which hands it to an external viewer
 * through FileProvider.
 */
package callemex.devices.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import callemex.devices.R;
import callemex.devices.adapter.DividerItemDecoration;
import callemex.devices.adapter.PriceAdapter;
import callemex.devices.json.ApiController;
import callemex.devices.json.RequestEnum;
import callemex.devices.json.ResponseParser;
import callemex.devices.listener.EndlessRecyclerViewScrollListener;
import callemex.devices.listener.OnSelectPriceListener;
import callemex.devices.model.PriceObject;
import callemex.devices.model.StorageEnum;
import callemex.devices.utils.DateFormatter;
import callemex.devices.utils.FileUtils;
import callemex.devices.utils.Utils;

public class PriceActivity extends BaseActivity implements OnSelectPriceListener {

    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private EndlessRecyclerViewScrollListener scrollListener;
    private PriceAdapter mPriceObjectAdapter;

    private List<PriceObject> priceObjectList = new ArrayList<>();

    private String mTitle;
    private String mParentUid;
    /**
     * Transition counter: it is 1 after a fresh create and 2 after a restore or after the first
     * onStart. From 2 on, onStart plays the right-slide animation.
     */
    private int onStartCount=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price);

        DrawerAction.init(this, 3);

        mTitle = getResources().getString(R.string.drawer_item_price);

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
        mPriceObjectAdapter = new PriceAdapter(this);
        // Registers this activity so that row selections arrive in onSelectPrice.
        mPriceObjectAdapter.setOnSelectPriceListener(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider, 30, 30));

        mPriceObjectAdapter.setPriceObjectList(priceObjectList);
        mRecyclerView.setAdapter(mPriceObjectAdapter);
    }

    /**
     * Empties the list the adapter currently holds, points the field at the new list, then rebinds
     * the adapter and redraws all rows. The null check covers a call made before init.
     */
    private void refreshList(List<PriceObject> list) {
        priceObjectList.clear();
        priceObjectList = list;

        if (mPriceObjectAdapter != null) {
            mPriceObjectAdapter.setPriceObjectList(this.priceObjectList);
            mPriceObjectAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the price list on every resume. Without a connection, only a toast is shown and
        // the current rows stay.
        if(Utils.hasConnection(this)) {
            PriceObjectListTask priceObjectListTask = new PriceObjectListTask();
            // Uses the thread pool executor, so the list load does not wait behind a PriceTask,
            // which runs on the default serial executor.
            priceObjectListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else Toast.makeText(this, getResources().getString(R.string.no_connection), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private class PriceObjectListTask extends AsyncTask<Void, Void, ArrayList<PriceObject>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<PriceObject> doInBackground(Void... voids) {

            return ApiController.getInstance(null).getPriceObjectList(RequestEnum.GET_PRICES);
        }

        @Override
        protected void onPostExecute(ArrayList<PriceObject> result) {
            mProgressBar.setVisibility(View.GONE);

            // A null result means the request or parsing failed, and the toast shows the shared
            // ResponseParser's last message.
            if (result == null) {
                Toast.makeText(PriceActivity.this, "Price object list error: " + ResponseParser.getInstance().getLastMessage(), Toast.LENGTH_LONG).show();
            } else {
                refreshList(result);
            }
        }
    }

    @Override
    public void onSelectPrice(String priceName) {
        // Looks for a local copy named priceName inside the data folder that FileUtils returns for
        // device storage.
        final File rootFolder = FileUtils.checkDataFolder(getApplicationContext(), StorageEnum.DEVICE);
        final File downloadFile = new File(rootFolder.getPath() + File.separator + priceName);

        if(downloadFile.exists()){
            // The copy's last-modified time tells the user how old it is, shown as day, full month
            // name, year and time to the second.
            String formattedDate = DateFormatter.dateToString(new Date(downloadFile.lastModified()), "dd MMMM yyyy HH:mm:ss");

            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(getString(R.string.price_dialog_button_title));
            alertDialog.setMessage(getString(R.string.price_dialog_button_message, formattedDate));

            // Opening the stored copy needs no network access.
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.price_dialog_positiv_buitton), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openPDF(downloadFile);
                    dialog.cancel();
                }
            });

            // Downloads the file again under the same name. The name passed is the last path
            // segment of priceName, which for a plain file name is priceName itself.
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.price_dialog_neutral_buitton), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PriceTask priceTask = new PriceTask(getApplicationContext(), downloadFile.getName());
                    priceTask.execute();
                    dialog.cancel();
                }
            });

            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, (getString(R.string.price_dialog_negative_buitton)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                   dialog.cancel();
                }
            });

            alertDialog.show();

        }else{
            // With no local copy, the download starts at once without asking.
            PriceTask priceTask = new PriceTask(getApplicationContext(), downloadFile.getName());
            priceTask.execute();
        }
    }

    private void openPDF(File file) {

        Intent intentUrl = new Intent(Intent.ACTION_VIEW);
        // Read permission lets the chosen viewer open the content URI. The authority string must
        // match a FileProvider declared in the app manifest, or getUriForFile throws.
        intentUrl.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), "ru.callemex.devices.fileprovider", file);

        intentUrl.setDataAndType(fileUri, "application/pdf");
        // A chooser is used so the user picks which installed app shows the PDF. Its title is a
        // fixed label followed by the file name.
        Intent intent = Intent.createChooser(intentUrl, "Открыть " + file.getName());
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getResources().getString(R.string.error_pdf_reader), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Downloads one price file off the UI thread, showing the progress bar meanwhile, and opens it
     * on success. It is started with plain execute(), so downloads run one after another on the
     * serial executor.
     */
    private class PriceTask extends AsyncTask<Void, Void, File> {
        /**
         * The application context, used for the download and for the error toast.
         */
        private Context mContext;

        private String priceName;

        public PriceTask(Context context, String priceName) {
            mContext = context;
            this.priceName=priceName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected File doInBackground(Void... voids) {

            return FileUtils.downloadPrice(mContext, RequestEnum.DOWNLOAD_PRICE, priceName);
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(File result) {
            mProgressBar.setVisibility(View.GONE);

            // A null file means the download failed. The toast shows the shared ResponseParser's
            // last message, and nothing is opened.
            if (result == null) {
                Toast.makeText(mContext, "Price error: " + ResponseParser.getInstance().getLastMessage(), Toast.LENGTH_LONG).show();
            } else {
                openPDF(result);
            }
        }
    }
}
