/*
 * Runs the device data sync as AsyncTasks and reports progress to optional listeners.
 * ChangedDeviceListTask does a full load when the stored last-update date is 2017-01-01, and
 * otherwise an incremental load of devices changed since that date, in either OFFLINE or CUSTOMIZE
 * mode. It then fetches each selected device's passport into the database and its PDF file, loads
 * the question list, and on success stores the new update dates. DevicePassportTask and DeviceTask
 * fetch one device's passport or data plus its PDF. Listeners are read from the outer instance
 * when each callback runs, so one set after a start misses onStarted.
 */
package callemex.devices.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import callemex.devices.R;
import callemex.devices.database.DaoUtils;
import callemex.devices.json.ApiController;
import callemex.devices.json.RequestEnum;
import callemex.devices.json.ResponseParser;
import callemex.devices.listener.OnDeviceObjectProgressListener;
import callemex.devices.listener.OnDevicePassportProgressListener;
import callemex.devices.model.DeviceObject;
import callemex.devices.model.DevicePassport;
import callemex.devices.model.LoadEnum;
import callemex.devices.model.LoadStatusEnum;
import callemex.devices.model.SearchObjectEnum;
import callemex.devices.model.SettingLoad;

public class UpdateData {
    /**
     * Passed to every task this instance starts and used for their Toasts and stored settings.
     */
    private Context mContext;

    /**
     * Only the latest list task is kept, so stopUpdateDevices cancels that one and no earlier run.
     */
    private ChangedDeviceListTask mChangedDeviceListTask;

    private OnDeviceObjectProgressListener mDeviceObjectProgressListener;
    private OnDevicePassportProgressListener mDevicePassportProgressListener;

    /**
     * Set by each startUpdateDevices call and read in onPostExecute; true keeps the stored update
     * dates unchanged.
     */
    private boolean isCustomizeHandStart = false;

    public UpdateData(Context context){
        mContext = context;
    }

    public void setOnDeviceObjectProgressListener(OnDeviceObjectProgressListener progressListener){
        mDeviceObjectProgressListener = progressListener;
    }

    public void setOnDevicePassportProgressListener(OnDevicePassportProgressListener devicePassportProgressListener){
        mDevicePassportProgressListener = devicePassportProgressListener;
    }

    /**
     * Without a connection nothing is started and no listener callback fires; an exception while
     * starting is only printed.
     */
    public void startUpdateDevices(boolean customizeHandStart){
        isCustomizeHandStart = customizeHandStart;

        try {
            //если есть интернет проверить обновление
            if (Utils.hasConnection(mContext)) {

                mChangedDeviceListTask = new ChangedDeviceListTask(mContext);
                mChangedDeviceListTask.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * cancel(true) interrupts the worker thread, so a Thread.sleep in progress throws and
     * doInBackground returns null; AsyncTask then calls onCancelled instead of onPostExecute.
     */
    public void stopUpdateDevices(){

        try {
            //если есть рабочий процесс остановить
            if (mChangedDeviceListTask != null) {
                mChangedDeviceListTask.cancel(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call starts an independent task that is not kept, so it cannot be stopped through this
     * class.
     */
    public void startGetPassport(String deviceUID){
        try {
            //если есть интернет загрузить паспорт
            if (Utils.hasConnection(mContext)) {

                DevicePassportTask task = new DevicePassportTask(mContext, deviceUID);
                task.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class ChangedDeviceListTask extends AsyncTask<Void, Integer, String> {
        private Context mContext;
        private LoadStatusEnum mLoadStatusEnum;
        boolean isUpdated = false;

        /**
         * The full load fills deviceObjectList and the incremental load fills objectUidList;
         * onPostExecute checks both sizes to decide whether to post a notification.
         */
        List<DeviceObject> deviceObjectList = new ArrayList<>();
        List<String> objectUidList = new ArrayList<>();

        ChangedDeviceListTask(Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(mDeviceObjectProgressListener != null){
                mDeviceObjectProgressListener.onStarted();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // lastUpdate is returned unchanged on success, so onPostExecute only tells success
            // (non-null) from failure (null).
            String lastUpdate = Utils.getLastUpdate(mContext);
            LoadEnum loadEnum = Utils.getLoadEnum(mContext);

            deviceObjectList.clear();

            try {
                //DEVICES
                mLoadStatusEnum = LoadStatusEnum.LOAD_DEVICE_TREE;
                // A value of 100 with a new status marks a phase change; during passport loading
                // the values are instead device counts 1..n after onSetMaxCount(n).
                publishProgress(100);

                if(lastUpdate.equals("2017-01-01")){
                    if(loadEnum.equals(LoadEnum.OFFLINE)){
                        // The returned list is only checked for null; the devices processed
                        // afterwards are read from the local database.
                        if (ApiController.getInstance(null).getDeviceObjectList(RequestEnum.GET_ROOT_DEVICES) == null) {
                            return null;
                        }
                        deviceObjectList = DaoUtils.readDeviceList();

                        isUpdated = true;
                    }
                    //загрузить дочерние устройства из настроек
                    else if(loadEnum.equals(LoadEnum.CUSTOMIZE)){

                        // Each saved DEVICE setting names a root; its tree is fetched and its leaf
                        // devices are collected recursively.
                        List<SettingLoad> settingLoadList = DaoUtils.readSettingsLoadList(SearchObjectEnum.DEVICE);

                        for(SettingLoad sl : settingLoadList) {
                            DeviceObject deviceObject = ApiController.getInstance(null).getDeviceObjectWithChildren(RequestEnum.GET_DEVICE_AND_CHILDREN, sl.getUid());

                            getCustomizeDeviceList(deviceObject);
                        }

                        isUpdated = true;
                    }

                    mLoadStatusEnum = LoadStatusEnum.WAIT_DEVICE_PASSPORTS;
                    publishProgress(100);
                    // Holds the WAIT status for two seconds before passport loading; an interrupt
                    // from cancel lands in the catch below and ends the task.
                    Thread.sleep(2000);

                    //загрузка паспортов
                    mLoadStatusEnum = LoadStatusEnum.LOAD_DEVICE_PASSPORTS;

                    if (deviceObjectList != null && deviceObjectList.size() > 0) {
                        // onSetMaxCount is called here on the worker thread, not through
                        // publishProgress, so the listener must handle calls made off the UI
                        // thread.
                        if(mDeviceObjectProgressListener != null) {
                            mDeviceObjectProgressListener.onSetMaxCount(deviceObjectList.size());
                        }

                        // The return values of the passport and download calls are ignored, so one
                        // failed device does not stop the loop; with 3 devices, progress goes 1,
                        // 2, 3.
                        for (int i = 0; i < deviceObjectList.size(); i++) {
                            DeviceObject deviceObject = deviceObjectList.get(i);

                            //скачать полученный паспорт в БД
                            ApiController.getInstance(null).getDevicePassport(mContext, RequestEnum.GET_PASSPORT, deviceObject.getUid());
                            //скачать полученный паспорт устройства
                            FileUtils.downloadDevice(mContext, RequestEnum.DOWNLOAD_FILE, deviceObject.getUid());

                            publishProgress(i + 1);
                        }
                    }
                }
                else {

                    objectUidList.clear();

                    //загрузить все дочерние устройства для обновления данных
                    if (loadEnum.equals(LoadEnum.OFFLINE)) {
                        // OFFLINE asks the server for the UIDs changed since lastUpdate; a null
                        // answer aborts the whole run.
                        objectUidList = ApiController.getInstance(null).getChangedDeviceObjectList(RequestEnum.GET_CHANGED_DEVICES, lastUpdate);
                        if (objectUidList == null) {
                            return null;
                        }
                        isUpdated = true;
                    }
                    //загрузить дочерние устройства из настроек
                    else if (loadEnum.equals(LoadEnum.CUSTOMIZE)) {
                        List<SettingLoad> settingLoadList = DaoUtils.readSettingsLoadList(SearchObjectEnum.DEVICE);

                        for (SettingLoad sl : settingLoadList) {
                            ArrayList<DeviceObject> deviceObjects = ApiController.getInstance(null).getChangedDevicesObjectWithChildren(RequestEnum.GET_CHANGED_DEVICE_AND_CHILDREN, sl.getUid(), lastUpdate);
                            if(deviceObjects != null && deviceObjects.size() > 0) {
                                for (DeviceObject dObj : deviceObjects) {
                                    // Groups are skipped; only leaf device UIDs are queued for
                                    // download.
                                    if (!dObj.isGroup()) {
                                        objectUidList.add(dObj.getUid());
                                    }
                                }
                            }
                        }
                        isUpdated = true;
                    }

                    mLoadStatusEnum = LoadStatusEnum.WAIT_DEVICE_PASSPORTS;
                    publishProgress(100);
                    Thread.sleep(2000);

                    //загрузка паспортов
                    mLoadStatusEnum = LoadStatusEnum.LOAD_DEVICE_PASSPORTS;

                    if (objectUidList != null && objectUidList.size() > 0) {
                        if(mDeviceObjectProgressListener != null) {
                            mDeviceObjectProgressListener.onSetMaxCount(objectUidList.size());
                        }

                        for (int i = 0; i < objectUidList.size(); i++) {
                            String deviceObjectUid = objectUidList.get(i);
                            //устройство сохраняется в БД вместе с дочерними
                            DeviceObject deviceObject = ApiController.getInstance(null).getDeviceObjectWithChildren(RequestEnum.GET_DEVICE_AND_CHILDREN, deviceObjectUid);

                            // Null answers and groups are skipped but still advance the progress
                            // count.
                            if (deviceObject != null && !deviceObject.isGroup()) {
                                //скачать полученный паспорт в БД
                                ApiController.getInstance(null).getDevicePassport(mContext, RequestEnum.GET_PASSPORT, deviceObject.getUid());
                                //скачать полученный паспорт устройства
                                FileUtils.downloadDevice(mContext, RequestEnum.DOWNLOAD_FILE, deviceObject.getUid());
                            }

                            publishProgress(i + 1);
                        }
                    }
                }

                mLoadStatusEnum = LoadStatusEnum.LOAD_QUESTIONS;
                publishProgress(100);
                //сервер недоступен: обновление не выполнено, дата не сохраняется
                if (ApiController.getInstance(null).getQuestionHeadingList(RequestEnum.GET_QUESTIONS, "") == null) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                //ошибка обновления: дата не сохраняется
                return null;
            }

            return lastUpdate;
        }

        /**
         * Runs on the UI thread and pairs each value with whichever status the field holds at that
         * moment.
         */
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if(mDeviceObjectProgressListener != null) {
                mDeviceObjectProgressListener.onProgress(values[0], mLoadStatusEnum);
            }
        }

        /**
         * Обработка результата
         * @param result
         */
        @Override
        protected void onPostExecute(String result) {
            // onCompleted fires for both success and failure, before any Toast.
            if(mDeviceObjectProgressListener != null) {
                mDeviceObjectProgressListener.onCompleted();
            }

            if(result == null){
                Toast.makeText(mContext, "Device object list error: " + ResponseParser.getInstance().getLastMessage(), Toast.LENGTH_LONG).show();
            }
            else {
                // A hand-started run leaves every stored update time as it was.
                if (!isCustomizeHandStart) {
                    //получить текущую дату
                    Date currentDateTime = Calendar.getInstance().getTime();

                    // The date is stored with day precision and becomes the since-date of the next
                    // incremental load; the exact time is saved separately in milliseconds.
                    String newLastUpdate = DateFormatter.dateToString(currentDateTime, DateFormatter.DATEFORMAT_YYYY_MM_DD);
                    Utils.setLastUpdate(mContext, newLastUpdate);

                    long currentMilliseconds = currentDateTime.getTime();
                    Utils.setLastUpdateDateTime(mContext, currentMilliseconds);

                    // The next update time and the notification are set only when a listener
                    // exists; Autoupdate creates UpdateData without one, so its runs store the
                    // dates but no new next-update time.
                    if(mDeviceObjectProgressListener != null) {
                        //calc next update datetime
                        int days = Utils.getAutoupdateEnum(mContext).getValue();
                        // Example: a 7-day setting adds 604,800,000 ms to the current time.
                        long nextMilliseconds = currentMilliseconds + (days*(24 * 60 * 60 * 1000L));
                        Utils.setNextUpdateDateTime(mContext, nextMilliseconds);

                        //show notification
                        if(deviceObjectList.size() > 0 || objectUidList.size() > 0) {
                            // Reached only when at least one device or UID was queued in this run.
                            NotificationUtils.getInstance(mContext).createInfoNotification(mContext.getResources().getString(R.string.update_complete));
                        }

                    }
                }
            }
        }

        /**
         * A cancelled run still ends the listener's progress, but shows no Toast and saves no
         * dates.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

            if(mDeviceObjectProgressListener != null) {
                mDeviceObjectProgressListener.onCompleted();
            }
        }

        /**
         * Рекурсивно получить все дочерние устройства
         * @param deviceObject
         */
        private void getCustomizeDeviceList(DeviceObject deviceObject) {

            // Leaf devices are collected; each group is fetched again with its children and
            // descended into, so the recursion is as deep as the tree.
            for (DeviceObject deviceObjectChild : deviceObject.getChildren()) {
                if(deviceObjectChild.isGroup() == false){
                    deviceObjectList.add(deviceObjectChild);
                }
                else {
                    DeviceObject deviceObjectChildWithChildren = ApiController.getInstance(null).getDeviceObjectWithChildren(RequestEnum.GET_DEVICE_AND_CHILDREN, deviceObjectChild.getUid());
                    getCustomizeDeviceList(deviceObjectChildWithChildren);
                }
            }
        }
    }

    /**
     * Loads one device's passport into the database and its PDF, then hands the passport to the
     * passport listener; the PDF outcome does not affect the result.
     */
    private class DevicePassportTask extends AsyncTask<Void, Void, DevicePassport> {
        private Context mContext;
        private String deviceUID;

        public DevicePassportTask(Context context, String deviceUID) {
            this.mContext = context;
            this.deviceUID = deviceUID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(mDevicePassportProgressListener != null){
                mDevicePassportProgressListener.onStarted();
            }
        }

        /**
         * Загрузка паспорта устройства
         * @param params
         * @return
         */
        @Override
        protected DevicePassport doInBackground(Void... params) {
            DevicePassport passport = ApiController.getInstance(null).getDevicePassport(mContext, RequestEnum.GET_PASSPORT, deviceUID);
            //скачать полученный паспорт устройства
            FileUtils.downloadDevice(mContext, RequestEnum.DOWNLOAD_FILE, deviceUID);

            return passport;
        }

        /**
         * Отобразить результат
         * @param result
         */
        @Override
        protected void onPostExecute(DevicePassport result) {
            // A null passport shows the parser's last message, and the listener's onCompleted is
            // not called.
            if(result == null){
                Toast.makeText(mContext, "Device passport error: " + ResponseParser.getInstance().getLastMessage(), Toast.LENGTH_LONG).show();
            }
            else{
                if(mDevicePassportProgressListener != null){
                    mDevicePassportProgressListener.onCompleted(result);
                }
            }
        }
    }

    /**
     * Loads one device without children plus its PDF, and reports it through the passport
     * listener's onDeviceResponse; the same listener also receives onStarted.
     */
    private class DeviceTask extends AsyncTask<Void, Void, DeviceObject> {
        private Context mContext;
        private String deviceUID;

        public DeviceTask(Context context, String deviceUID) {
            this.mContext = context;
            this.deviceUID = deviceUID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(mDevicePassportProgressListener != null){
                mDevicePassportProgressListener.onStarted();
            }
        }

        /**
         * Загрузка устройства по uid
         * @param params
         * @return
         */
        @Override
        protected DeviceObject doInBackground(Void... params) {
            DeviceObject device = ApiController.getInstance(null).getDevice(RequestEnum.GET_DEVICE_WITHOUT_CHILDREN, deviceUID);
            FileUtils.downloadDevice(mContext, RequestEnum.DOWNLOAD_FILE, deviceUID);

            return device;
        }

        /**
         * Отобразить результат
         * @param result
         */
        @Override
        protected void onPostExecute(DeviceObject result) {
            if(result == null){
                Toast.makeText(mContext, "Device error: " + ResponseParser.getInstance().getLastMessage(), Toast.LENGTH_LONG).show();
            }
            else{
                if(mDevicePassportProgressListener != null){
                    mDevicePassportProgressListener.onDeviceResponse(result);
                }
            }
        }
    }
}
