/*
 * Checks the settings screens. On the main screen it covers text size, the autoupdate interval
 * with its service start and stop, the load mode, and the storage place, each stored through Utils
 * preferences. It also checks that unknown stored values fall back to defaults. In the load tree,
 * ticks move between a parent and its children and are stored through DaoUtils, and the load
 * itself fetches passports only for the selected groups. Spinner changes need the main looper
 * idled before their effect shows.
 */
package callemex.devices;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {
    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 86400000L;
    /**
     * uids of the two child groups shown under the address-systems row.
     */
    private static final String CONTROLLERS = "a0000000-0000-0000-0000-000000000011";
    private static final String DETECTORS = "a0000000-0000-0000-0000-000000000012";

    @Test
    public void settingsAreStoredAndTakeEffect() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Context app = RuntimeEnvironment.getApplication();

        ((Spinner) settings.findViewById(R.id.sTextSize)).setSelection(2);
        // The spinner's selection callback is posted to the main looper, so it runs only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TextSizeEnum.LARGE, Utils.getTextSizeEnum(app));
        // The title's size now matches the large dimension, so the change also applies to the open
        // screen.
        assertEquals(settings.getResources().getDimension(R.dimen.text_size_large),
                ((TextView) settings.findViewById(R.id.tvAutoupdateTitle)).getTextSize(), 0f);

        settings.findViewById(R.id.radio_onemonth).performClick();
        assertEquals(AutoupdateEnum.ONE_MONTH, Utils.getAutoupdateEnum(app));
        // One month is 30 days, or 2,592,000,000 ms ahead of now, and the 1000 ms tolerance covers
        // the time between the click and this check.
        assertEquals(System.currentTimeMillis() + 30 * DAY, Utils.getNextUpdateDateTime(app), 1000);
        // Choosing an interval starts the Autoupdate service.
        assertEquals(Autoupdate.class.getName(), shadowOf(settings).getNextStartedService().getComponent().getClassName());
        settings.findViewById(R.id.radio_never).performClick();
        assertEquals(Autoupdate.class.getName(), shadowOf(settings).getNextStoppedService().getComponent().getClassName());
        // Choosing "never" stops the service and starts nothing else.
        assertNull(shadowOf(settings).getNextStartedService());

        settings.findViewById(R.id.radio_online).performClick();
        assertEquals(LoadEnum.ONLINE, Utils.getLoadEnum(app));
        // Online mode hides the load frame.
        assertEquals(View.GONE, settings.findViewById(R.id.flLoad).getVisibility());
        settings.findViewById(R.id.radio_customize).performClick();
        assertEquals(LoadEnum.CUSTOMIZE, Utils.getLoadEnum(app));
        // In customise mode the load button opens the load tree screen.
        settings.findViewById(R.id.bLoad).performClick();
        assertEquals(SettingsLoadActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        settings.findViewById(R.id.radio_memory_card).performClick();
        assertEquals(StorageEnum.CARD, Utils.getStorageEnum(app));
    }

    @Test
    public void unknownStoredTextsGiveTheDefaults() {
        // commit() writes synchronously, so the activity built next reads these unknown names.
        DevicesApp.getPrefs().edit().putString(Utils.APP_PREFERENCES_LOAD, "SOMETIMES")
                .putString(Utils.APP_PREFERENCES_STORAGE, "CLOUD").putString(Utils.APP_PREFERENCES_TEXTSIZE, "HUGE").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Each unknown value falls back to a default: offline loading, device memory and spinner
        // position 1.
        assertTrue(((RadioButton) settings.findViewById(R.id.radio_offline)).isChecked());
        assertTrue(((RadioButton) settings.findViewById(R.id.radio_device_memory)).isChecked());
        assertEquals(1, ((Spinner) settings.findViewById(R.id.sTextSize)).getSelectedItemPosition());
    }

    @Test
    public void parentTickSelectsItsChildrenWhoseDevicesTheLoadFetches() throws Exception {
        setLoadEnum(LoadEnum.CUSTOMIZE);
        SettingsLoadActivity load = openTree();
        // The tree has three top-level rows.
        assertEquals(3, list(load).getAdapter().getItemCount());
        View address = row(list(load), "Адресные системы");
        // The parent row's texts are its own title followed by its two children's titles.
        assertEquals(Arrays.asList("Адресные системы", "Приёмно-контрольные приборы", "Извещатели"), texts(address));

        address.findViewById(R.id.cbSelect).performClick();
        LinearLayout children = (LinearLayout) address.findViewById(R.id.llChildren);
        // The first view in each child row is that child's checkbox.
        for (int i = 0; i < children.getChildCount(); i++) {
            assertTrue(((CheckBox) ((LinearLayout) children.getChildAt(i)).getChildAt(0)).isChecked());
        }
        // The parent tick stores both children as selected, while a uid outside this branch stays
        // unselected.
        assertTrue(DaoUtils.isSettingLoadSelected(CONTROLLERS));
        assertTrue(DaoUtils.isSettingLoadSelected(DETECTORS));
        assertFalse(DaoUtils.isSettingLoadSelected("a0000000-0000-0000-0000-000000000001"));

        load.findViewById(R.id.bLoad).performClick();
        // The progress bar shows during the load and is hidden when the load ends.
        assertEquals(View.VISIBLE, load.findViewById(R.id.rl_progress_bar).getVisibility());
        waitFor(() -> load.findViewById(R.id.rl_progress_bar).getVisibility() == View.GONE);
        // Each of these four devices under the two selected groups now has a stored passport.
        for (String uid : new String[]{"a0000000-0000-0000-0000-000000000111", "a0000000-0000-0000-0000-000000000112",
                "a0000000-0000-0000-0000-000000000121", "a0000000-0000-0000-0000-000000000122"}) {
            assertNotNull(DaoUtils.readDevicePassportByDevice(uid));
        }
        // A device outside the selected groups gets no passport.
        assertNull(DaoUtils.readDevicePassportByDevice("b0000000-0000-0000-0000-000000000021"));
        // The last-update value stays at its default after this load.
        assertEquals(Utils.DEFAULT_LAST_UPDATE, Utils.getLastUpdate(load));
    }

    @Test
    public void childTicksSetTheParentTick() throws Exception {
        // No load mode is set here.
        View address = row(list(openTree()), "Адресные системы");
        CheckBox parent = (CheckBox) address.findViewById(R.id.cbSelect);
        // The second child row holds the detectors checkbox as its first child.
        View detectors = ((LinearLayout) ((LinearLayout) address.findViewById(R.id.llChildren)).getChildAt(1)).getChildAt(0);
        detectors.performClick();
        // Ticking one child is enough to tick the parent, and only that child is stored as
        // selected.
        assertTrue(parent.isChecked());
        assertTrue(DaoUtils.isSettingLoadSelected(DETECTORS));
        assertFalse(DaoUtils.isSettingLoadSelected(CONTROLLERS));
        detectors.performClick();
        // Unticking the only ticked child clears the parent tick.
        assertFalse(parent.isChecked());
        assertFalse(DaoUtils.isSettingLoadSelected(DETECTORS));
    }

    @Test
    public void deviceTreeWithTheServerStoppedIsReported() throws Exception {
        server.stop();
        SettingsLoadActivity load = Robolectric.buildActivity(SettingsLoadActivity.class).setup().get();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Device object list error"));
        // After the failed load the load frame stays hidden.
        assertEquals(View.GONE, load.findViewById(R.id.flLoad).getVisibility());
    }

    /**
     * Builds the load screen and returns it once the load frame is visible, which is when the tree
     * rows can be read.
     */
    private static SettingsLoadActivity openTree() throws Exception {
        SettingsLoadActivity load = Robolectric.buildActivity(SettingsLoadActivity.class).setup().get();
        waitFor(() -> load.findViewById(R.id.flLoad).getVisibility() == View.VISIBLE);
        return load;
    }
}
