/*
 * Drives the catalogue screens against the API server in four situations. The first is offline,
 * after loading the device tree into the database. The second is online, through the activities'
 * own requests. The third is online with the server stopped. The fourth is the favourite star on
 * the passport screen. Each step clicks a row found by its text, builds the activity that click
 * started from its intent, and compares the shown texts in order.
 */
package callemex.devices;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import callemex.devices.activity.DeviceObjectListActivity;
import callemex.devices.activity.DevicePassportActivity;
import callemex.devices.activity.MainActivity;
import callemex.devices.database.DaoUtils;
import callemex.devices.model.LoadEnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CatalogueTest extends AppTestBase {
    /**
     * Uids the server's tree must contain. SMOKE_DETECTOR is expected to be a device listed under
     * DETECTORS.
     */
    private static final String DETECTORS = "a0000000-0000-0000-0000-000000000012";
    private static final String SMOKE_DETECTOR = "a0000000-0000-0000-0000-000000000121";

    @Test
    public void offlineCatalogueOpensGroupsThenPassports() throws Exception {
        loadDeviceTree();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList("Адресные системы", "Безадресные системы", "Источники питания", "Избранное"), texts(list(main)));
        // a row that showed the favourites' tinted star, bound again to a group
        RecyclerView.Adapter adapter = list(main).getAdapter();
        // The holder is created by hand with view type 0, so the same holder can be forced to
        // rebind. Binding it at position 3, the favourites row, and then at position 0 checks that
        // the tint is cleared instead of carried over.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list(main), 0);
        adapter.bindViewHolder(holder, 3);
        adapter.bindViewHolder(holder, 0);
        assertNull(((ImageView) holder.itemView.findViewById(R.id.objectImage)).getColorFilter());
        // the divider stands between the rows
        assertEquals(1, list(main).getChildAt(1).getTop() - list(main).getChildAt(0).getBottom());

        row(list(main), "Адресные системы").performClick();
        // The click only records an intent; openStarted builds the activity from it.
        Activity groups = openStarted(main);
        assertEquals(Arrays.asList("Приёмно-контрольные приборы", "Извещатели"), texts(list(groups)));

        row(list(groups), "Извещатели").performClick();
        Activity devices = openStarted(groups);
        assertEquals(Arrays.asList("Извещатель пожарный дымовой ИП-А1", "Извещатель пожарный ручной ИПР-А1"), texts(list(devices)));

        row(list(devices), "Извещатель пожарный дымовой ИП-А1").performClick();
        // The passport screen is checked only through the intent's class and uid extra, without
        // building it.
        Intent passport = shadowOf(devices).getNextStartedActivity();
        assertEquals(DevicePassportActivity.class.getName(), passport.getComponent().getClassName());
        assertEquals(SMOKE_DETECTOR, passport.getStringExtra("uid"));
    }

    @Test
    public void onlineCatalogueLoadsTheChildrenFirst() throws Exception {
        setLoadEnum(LoadEnum.ONLINE);
        Intent intent = new Intent().putExtra("uid", DETECTORS).putExtra("name", "Извещатели");
        DeviceObjectListActivity activity = Robolectric.buildActivity(DeviceObjectListActivity.class, intent).setup().get();
        // Online loading runs in the background, so the test waits until two rows are laid out.
        waitFor(() -> list(activity).getChildCount() == 2);
        assertEquals(Arrays.asList("Извещатель пожарный дымовой ИП-А1", "Извещатель пожарный ручной ИПР-А1"), texts(list(activity)));
    }

    @Test
    public void onlineCatalogueWithTheServerStoppedTellsTheUser() throws Exception {
        setLoadEnum(LoadEnum.ONLINE);
        // The server is stopped before the screen is built, so its first request fails.
        server.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two toasts are expected. One is the disconnect message with the exception's message
        // appended. The other is the list error.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.error_disconnect) + "Connection refused"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Device object list error"));
    }

    @Test
    public void starStoresAFavouriteThatTheFavouritesRowOpens() throws Exception {
        loadDeviceTree();
        Intent intent = new Intent().putExtra("uid", SMOKE_DETECTOR).putExtra("name", "ИП-А1");
        DevicePassportActivity passport = Robolectric.buildActivity(DevicePassportActivity.class, intent).setup().get();
        // The star is the menu item's action view, found only after the menu exists.
        View star = actionView(passport, R.id.action_favorite);
        star.performClick();
        assertTrue(DaoUtils.isFavoriteDevice(SMOKE_DETECTOR));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        row(list(main), "Избранное").performClick();
        // The favourites row opens a list holding just the starred device.
        assertEquals(Arrays.asList("Извещатель пожарный дымовой ИП-А1"), texts(list(openStarted(main))));

        // Clicking the same star again removes the favourite.
        star.performClick();
        assertFalse(DaoUtils.isFavoriteDevice(SMOKE_DETECTOR));
    }
}
