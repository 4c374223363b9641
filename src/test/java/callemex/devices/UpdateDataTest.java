package callemex.devices;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import callemex.devices.activity.SettingsActivity;
import callemex.devices.activity.SettingsLoadActivity;
import callemex.devices.database.DaoUtils;
import callemex.devices.model.AutoupdateEnum;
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
    private static final long HOUR = 3600000L;
    private static final String CONTROLLERS = "a0000000-0000-0000-0000-000000000011";
    private static final String DETECTORS = "a0000000-0000-0000-0000-000000000012";
    private static final String[] ADDRESS_DEVICES = {"a0000000-0000-0000-0000-000000000111",
            "a0000000-0000-0000-0000-000000000112", "a0000000-0000-0000-0000-000000000121", "a0000000-0000-0000-0000-000000000122"};
    private static final String CHANGED = "a0000000-0000-0000-0000-000000000112";

    @Test
    public void parentTickSelectsItsChildrenWhoseDevicesTheLoadFetches() throws Exception {
        setLoadEnum(LoadEnum.CUSTOMIZE);
        SettingsLoadActivity load = Robolectric.buildActivity(SettingsLoadActivity.class).setup().get();
        waitFor(() -> load.findViewById(R.id.flLoad).getVisibility() == View.VISIBLE);
        assertEquals(3, list(load).getAdapter().getItemCount());
        View address = row(list(load), "Адресные системы");
        assertEquals(Arrays.asList("Адресные системы", "Приёмно-контрольные приборы", "Извещатели"), texts(address));

        address.findViewById(R.id.cbSelect).performClick();
        LinearLayout children = (LinearLayout) address.findViewById(R.id.llChildren);
        for (int i = 0; i < children.getChildCount(); i++) {
            assertTrue(((CheckBox) ((LinearLayout) children.getChildAt(i)).getChildAt(0)).isChecked());
        }
        assertTrue(DaoUtils.isSettingLoadSelected(CONTROLLERS));
        assertTrue(DaoUtils.isSettingLoadSelected(DETECTORS));
        assertFalse(DaoUtils.isSettingLoadSelected("a0000000-0000-0000-0000-000000000001"));

        load.findViewById(R.id.bLoad).performClick();
        waitFor(() -> load.findViewById(R.id.rl_progress_bar).getVisibility() == View.GONE);
        for (String uid : ADDRESS_DEVICES) {
            assertNotNull(DaoUtils.readDevicePassportByDevice(uid));
        }
        assertNull(DaoUtils.readDevicePassportByDevice("b0000000-0000-0000-0000-000000000021"));
        assertEquals(Utils.DEFAULT_LAST_UPDATE, Utils.getLastUpdate(load));
    }

    @Test
    public void childTicksSetTheParentTick() throws Exception {
        SettingsLoadActivity load = Robolectric.buildActivity(SettingsLoadActivity.class).setup().get();
        waitFor(() -> load.findViewById(R.id.flLoad).getVisibility() == View.VISIBLE);
        View address = row(list(load), "Адресные системы");
        CheckBox parent = (CheckBox) address.findViewById(R.id.cbSelect);
        LinearLayout children = (LinearLayout) address.findViewById(R.id.llChildren);
        ((LinearLayout) children.getChildAt(1)).getChildAt(0).performClick();
        assertTrue(parent.isChecked());
        assertTrue(DaoUtils.isSettingLoadSelected(DETECTORS));
        assertFalse(DaoUtils.isSettingLoadSelected(CONTROLLERS));
        ((LinearLayout) children.getChildAt(1)).getChildAt(0).performClick();
        assertFalse(parent.isChecked());
        assertFalse(DaoUtils.isSettingLoadSelected(DETECTORS));
    }

    @Test
    public void offlineUpdateFetchesOnlyWhatChangedSinceTheLastDate() throws Exception {
        Utils.setLastUpdate(RuntimeEnvironment.getApplication(), "2026-01-01");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.radio_offline).performClick();
        settings.findViewById(R.id.bLoad).performClick();
        waitFor(() -> settings.findViewById(R.id.rl_progress_bar).getVisibility() == View.GONE);
        for (String uid : ADDRESS_DEVICES) {
            assertEquals(uid.equals(CHANGED), DaoUtils.readDevicePassportByDevice(uid) != null);
        }
        assertFalse(Utils.getLastUpdate(settings).equals("2026-01-01"));
    }

    @Test
    public void updateWithTheServerStoppedTellsTheUserAndKeepsTheDate() throws Exception {
        server.stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.radio_offline).performClick();
        settings.findViewById(R.id.bLoad).performClick();
        waitFor(() -> settings.findViewById(R.id.rl_progress_bar).getVisibility() == View.GONE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Device object list error"));
        assertEquals(Utils.DEFAULT_LAST_UPDATE, Utils.getLastUpdate(settings));
    }

    @Test
    public void autoupdateRunsTheUpdateWhenItIsDueThenEveryPeriod() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        setLoadEnum(LoadEnum.CUSTOMIZE);
        SettingLoad selected = new SettingLoad();
        selected.setUid(CONTROLLERS);
        selected.setSearchObjectEnum(SearchObjectEnum.DEVICE);
        DaoUtils.writeSettingLoad(selected);
        Utils.setLastUpdate(app, "2026-01-01");
        Utils.setAutoupdateEnum(app, AutoupdateEnum.ONE_MONTH.getValue());
        Utils.setNextUpdateDateTime(app, System.currentTimeMillis() + HOUR);

        Robolectric.buildService(Autoupdate.class).create().startCommand(0, 1);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        assertEquals(HOUR, looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis(), 1000);
        looper.runOneTask();
        assertEquals(30 * 24 * HOUR, looper.getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis(), 1000);

        waitFor(() -> !Utils.getLastUpdate(app).equals("2026-01-01"));
        assertNotNull(DaoUtils.readDevicePassportByDevice(CHANGED));
        assertNull(DaoUtils.readDevicePassportByDevice(ADDRESS_DEVICES[0]));
    }
}
