package callemex.devices;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import callemex.devices.activity.SettingsActivity;
import callemex.devices.activity.SettingsLoadActivity;
import callemex.devices.database.DaoUtils;
import callemex.devices.model.AutoupdateEnum;
import callemex.devices.model.LoadEnum;
import callemex.devices.model.StorageEnum;
import callemex.devices.model.TextSizeEnum;
import callemex.devices.service.Autoupdate;
import callemex.devices.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {
    private static final long DAY = 86400000L;

    @Test
    public void settingsAreStoredAndTakeEffect() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Context app = RuntimeEnvironment.getApplication();

        ((Spinner) settings.findViewById(R.id.sTextSize)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TextSizeEnum.LARGE, Utils.getTextSizeEnum(app));
        assertEquals(settings.getResources().getDimension(R.dimen.text_size_large),
                ((TextView) settings.findViewById(R.id.tvAutoupdateTitle)).getTextSize(), 0f);

        settings.findViewById(R.id.radio_onemonth).performClick();
        assertEquals(AutoupdateEnum.ONE_MONTH, Utils.getAutoupdateEnum(app));
        assertEquals(System.currentTimeMillis() + 30 * DAY, Utils.getNextUpdateDateTime(app), 1000);
        assertEquals(Autoupdate.class.getName(), shadowOf(settings).getNextStartedService().getComponent().getClassName());
        settings.findViewById(R.id.radio_never).performClick();
        assertEquals(Autoupdate.class.getName(), shadowOf(settings).getNextStoppedService().getComponent().getClassName());
        assertEquals(null, shadowOf(settings).getNextStartedService());

        settings.findViewById(R.id.radio_online).performClick();
        assertEquals(LoadEnum.ONLINE, Utils.getLoadEnum(app));
        assertEquals(View.GONE, settings.findViewById(R.id.flLoad).getVisibility());
        settings.findViewById(R.id.radio_customize).performClick();
        assertEquals(LoadEnum.CUSTOMIZE, Utils.getLoadEnum(app));
        settings.findViewById(R.id.bLoad).performClick();
        assertEquals(SettingsLoadActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        settings.findViewById(R.id.radio_memory_card).performClick();
        assertEquals(StorageEnum.CARD, Utils.getStorageEnum(app));
    }

    @Test
    public void unknownStoredTextsGiveTheDefaults() {
        DevicesApp.getPrefs().edit().putString(Utils.APP_PREFERENCES_LOAD, "SOMETIMES")
                .putString(Utils.APP_PREFERENCES_STORAGE, "CLOUD").putString(Utils.APP_PREFERENCES_TEXTSIZE, "HUGE").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((RadioButton) settings.findViewById(R.id.radio_offline)).isChecked());
        assertTrue(((RadioButton) settings.findViewById(R.id.radio_device_memory)).isChecked());
        assertEquals(1, ((Spinner) settings.findViewById(R.id.sTextSize)).getSelectedItemPosition());
    }

    @Test
    public void offlineLoadStoresTheWholeTreeEveryPassportAndPdfThenTheQuestions() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Utils.setAutoupdateEnum(app, AutoupdateEnum.ONE_MONTH.getValue());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.radio_offline).performClick();
        settings.findViewById(R.id.bLoad).performClick();
        View progress = settings.findViewById(R.id.rl_progress_bar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.GONE);

        assertEquals(6, DaoUtils.readDeviceList().size());
        for (callemex.devices.model.DeviceObject device : DaoUtils.readDeviceList()) {
            assertTrue(DaoUtils.readDevicePassportByDevice(device.getUid()) != null);
            assertTrue(new File(app.getFilesDir(), "passports/" + device.getUid() + ".pdf").length() > 0);
        }
        ProgressBar bar = (ProgressBar) settings.findViewById(R.id.progress);
        assertEquals(6, bar.getMax());
        assertTrue(bar.getProgress() > 0);
        assertEquals(2, DaoUtils.readQuestionObjectList("00000000-0000-0000-0000-000000000000").size());
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), Utils.getLastUpdate(app));
        assertEquals(System.currentTimeMillis() + 30 * DAY, Utils.getNextUpdateDateTime(app), 10000);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.update_complete),
                shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));
    }
}
