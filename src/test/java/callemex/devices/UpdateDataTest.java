/*
 * Tests that drive the offline data load end to end: through the settings screen's buttons and
 * through the Autoupdate service, both against the `server` provided by AppTestBase. Each test
 * then checks what the load left behind. That covers the rows read back with DaoUtils, the
 * passport PDFs under the files directory, the progress bar, the last-update date and next-update
 * time kept by Utils, notifications and toasts. The helpers prepare the two entry points:
 * selectControllers stores a load choice before a customized load, and loadFromSettings presses
 * the buttons and blocks until the progress panel is gone.
 */
package callemex.devices;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import callemex.devices.activity.SettingsActivity;
import callemex.devices.database.DaoUtils;
import callemex.devices.json.ResponseParser;
import callemex.devices.model.AutoupdateEnum;
import callemex.devices.model.DeviceObject;
import callemex.devices.model.LoadEnum;
import callemex.devices.model.SearchObjectEnum;
import callemex.devices.model.SettingLoad;
import callemex.devices.service.Autoupdate;
import callemex.devices.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateDataTest extends AppTestBase {
    /**
     * One hour in milliseconds (60 × 60 × 1000), so the one-month period is checked as 30 × 24 ×
     * HOUR = 2,592,000,000 ms.
     */
    private static final long HOUR = 3600000L;
    /**
     * Uids that must match objects in the served data: the group picked for a customized load, and
     * two devices expected to come out as not changed and changed after 2026-01-01.
     */
    private static final String CONTROLLERS = "a0000000-0000-0000-0000-000000000011";
    private static final String UNCHANGED = "a0000000-0000-0000-0000-000000000111";
    private static final String CHANGED = "a0000000-0000-0000-0000-000000000112";

    @Test
    public void offlineLoadStoresTheWholeTreeEveryPassportAndPdfThenTheQuestions() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Utils.setAutoupdateEnum(app, AutoupdateEnum.ONE_MONTH.getValue());
        SettingsActivity settings = loadFromSettings();

        // Six stored devices is the whole tree, and every one of them must have both a passport
        // row and a non-empty PDF file.
        assertEquals(6, DaoUtils.readDeviceList().size());
        for (DeviceObject device : DaoUtils.readDeviceList()) {
            assertNotNull(DaoUtils.readDevicePassportByDevice(device.getUid()));
            assertTrue(new File(app.getFilesDir(), "passports/" + device.getUid() + ".pdf").length() > 0);
        }
        ProgressBar progress = (ProgressBar) settings.findViewById(R.id.progress);
        // The bar's maximum is expected to equal the six devices loaded.
        assertEquals(6, progress.getMax());
        assertTrue(progress.getProgress() > 0);
        // Questions hang under the all-zero root uid, the same parent the server uses for root
        // objects.
        assertEquals(2, DaoUtils.readQuestionObjectList("00000000-0000-0000-0000-000000000000").size());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), Utils.getLastUpdate(app));
        // ONE_MONTH must set the next update 30 days from now; the 10,000 ms tolerance absorbs the
        // time the load itself took.
        assertEquals(System.currentTimeMillis() + 30 * 24 * HOUR, Utils.getNextUpdateDateTime(app), 10000);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // "android.text" is the extras key under which a notification keeps its body text.
        assertEquals(app.getString(R.string.update_complete),
                shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));
    }

    @Test
    public void offlineUpdateFetchesOnlyWhatChangedSinceTheLastDate() throws Exception {
        // A last-update date that is already set turns the load into an incremental one, so only
        // CHANGED should get a passport.
        Utils.setLastUpdate(RuntimeEnvironment.getApplication(), "2026-01-01");
        loadFromSettings();
        assertNotNull(DaoUtils.readDeviceObject(CHANGED));
        assertNotNull(DaoUtils.readDevicePassportByDevice(CHANGED));
        assertNull(DaoUtils.readDevicePassportByDevice(UNCHANGED));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), Utils.getLastUpdate(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void updateWithTheServerStoppedTellsTheUserAndKeepsTheDate() throws Exception {
        // With the server down, the very first request fails, and the failed load must leave the
        // date at its default.
        server.stop();
        loadFromSettings();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Device object list error"));
        assertEquals(Utils.DEFAULT_LAST_UPDATE, Utils.getLastUpdate(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void autoupdateRunsTheUpdateWhenItIsDueThenEveryPeriod() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        setLoadEnum(LoadEnum.CUSTOMIZE);
        selectControllers();
        Utils.setLastUpdate(app, "2026-01-01");
        Utils.setAutoupdateEnum(app, AutoupdateEnum.ONE_MONTH.getValue());
        Utils.setNextUpdateDateTime(app, System.currentTimeMillis() + HOUR);

        // Flags 0 and start id 1; the service is expected to post its update for the time stored
        // at the line above.
        ServiceController<Autoupdate> service = Robolectric.buildService(Autoupdate.class).create().startCommand(0, 1);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The first run is due one hour after now, as set through setNextUpdateDateTime; 1000 ms
        // covers clock drift.
        assertEquals(HOUR, looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis(), 1000);
        // Running the due task performs the update and must post the next one a full month (30 ×
        // 24 × HOUR) later.
        looper.runOneTask();
        assertEquals(30 * 24 * HOUR, looper.getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis(), 1000);

        // started again, the service keeps one chain of updates; destroyed, none
        Handler first = service.get().handler;
        Runnable firstRun = Autoupdate.runnable;
        // Starting again with id 2 must remove the callback posted by the first start.
        service.startCommand(0, 2);
        assertFalse(first.hasCallbacks(firstRun));
        service.destroy();
        assertFalse(service.get().handler.hasCallbacks(Autoupdate.runnable));

        // The update completes off the looper task, so the test polls until the date moves away
        // from 2026-01-01.
        waitFor(() -> !Utils.getLastUpdate(app).equals("2026-01-01"));
        assertNotNull(DaoUtils.readDevicePassportByDevice(CHANGED));
        assertNull(DaoUtils.readDevicePassportByDevice(UNCHANGED));
    }

    @Test
    public void autoupdateWithTheServerStoppedKeepsTheDate() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        setLoadEnum(LoadEnum.CUSTOMIZE);
        selectControllers();
        Utils.setAutoupdateEnum(app, AutoupdateEnum.ONE_MONTH.getValue());
        server.stop();

        Robolectric.buildService(Autoupdate.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The condition ends the wait on either outcome, a toast or a changed date; the assertion
        // below then tells them apart.
        waitFor(() -> ShadowToast.shownToastCount() > 0 || !Utils.getLastUpdate(app).equals(Utils.DEFAULT_LAST_UPDATE));
        assertEquals(Utils.DEFAULT_LAST_UPDATE, Utils.getLastUpdate(app));
    }

    @Test
    public void aTreeChildWithoutItsKeysIsNotStored() throws Exception {
        // The child carries only uid and name, without lastUpdateTime, isGroup or parentUid, so
        // the parent alone is expected to be stored.
        ResponseParser.getInstance().parseDeviceObject(new JSONObject("{\"uid\": \"group\", \"name\": \"Группа\", \"lastUpdateTime\": \"\","
                + " \"isGroup\": true, \"parentUid\": \"root\", \"children\": [{\"uid\": \"device\", \"name\": \"Прибор\"}]}"));
        assertNotNull(DaoUtils.readDeviceObject("group"));
        assertNull(DaoUtils.readDeviceObject("device"));
    }

    /**
     * Ticks the controllers group to be loaded, as the choice of what to load does.
     */
    private static void selectControllers() {
        // A SettingLoad row of type DEVICE marks the group as chosen for a customized load.
        SettingLoad selected = new SettingLoad();
        selected.setUid(CONTROLLERS);
        selected.setSearchObjectEnum(SearchObjectEnum.DEVICE);
        DaoUtils.writeSettingLoad(selected);
    }

    /**
     * Runs the offline data update from the settings' load button, as the user does.
     */
    private static SettingsActivity loadFromSettings() throws Exception {
        // setup() takes the activity through create, start and resume, so its views can be
        // clicked.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The offline mode has to be selected before the load button is pressed.
        settings.findViewById(R.id.radio_offline).performClick();
        settings.findViewById(R.id.bLoad).performClick();
        View progress = settings.findViewById(R.id.rl_progress_bar);
        // The panel being visible right after the click shows the load runs asynchronously; the
        // wait below ends when it hides again.
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.GONE);
        return settings;
    }
}
