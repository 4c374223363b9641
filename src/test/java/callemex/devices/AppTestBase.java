/*
 * Base for the Robolectric tests. Before each test it starts a fresh ApiServer and writes its url
 * into the app's API preference, so every ApiController request goes to that server. After each
 * test it stops the server and resets static state that would otherwise carry into the next test.
 * The helpers find views by walking only visible views in layout order. They wait for background
 * work by idling the main looper in a loop, and they read the intents that screens started from
 * the activity shadows.
 */
package callemex.devices;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import apistub.ApiServer;
import callemex.devices.database.DaoUtils;
import callemex.devices.json.ApiController;
import callemex.devices.json.RequestEnum;
import callemex.devices.model.LoadEnum;
import callemex.devices.utils.NotificationUtils;
import callemex.devices.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Robolectric starts it (DevicesApp, then the screens a test opens), past its first
 * start, with its API setting pointed at the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Replaced before every test, so no requests or state pass from one test to the next.
     */
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer();
        // commit() writes synchronously, so the url is stored before any activity the test builds
        // reads it.
        DevicesApp.getPrefs().edit().putString(Utils.APP_PREFERENCES_API_URL, server.url()).commit();
        Utils.setNotFirstStart(DevicesApp.getContext());
        // Both storage permissions are granted up front, so a test never meets a request for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The database helper, the notifications and the file provider's folders outlive the
     * application of a test.
     */
    @After
    public void stopServer() throws Exception {
        server.stop();
        DaoUtils.releaseDataBaseHelper();
        // The private static field is cleared through reflection. The next test then creates a new
        // instance tied to its own application. set(null, …) works because the field is static.
        Field instance = NotificationUtils.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // FileProvider caches its path setup per authority in this static map. Clearing it makes
        // the next test read the paths again.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    protected static void setLoadEnum(LoadEnum loadEnum) {
        // Stores the enum's value string, the same form LoadEnum.toLoadEnum reads back.
        Utils.setLoadEnum(RuntimeEnvironment.getApplication(), loadEnum.getValue());
    }

    /**
     * Stores the whole device tree, as the offline data update does.
     */
    protected static void loadDeviceTree() {
        // Runs synchronously on the test thread and discards the result, because the parser stores
        // what it parses. The null listener means a failed connection is not reported anywhere.
        ApiController.getInstance(null).getDeviceObjectList(RequestEnum.GET_ROOT_DEVICES);
    }

    /**
     * The app's AsyncTasks run on other threads and post their results to the main looper.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Deadline of 20 seconds. fail throws an AssertionError, which is what ends the loop on
        // timeout.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs what background threads have posted to the main looper before checking, so the
            // first check already sees any result that was posted.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Gives the background threads time to work between passes, so each pass takes about
            // 20 ms plus the idle.
            Thread.sleep(20);
        }
    }

    /**
     * The shown views under root, in layout order.
     */
    private static List<View> shown(View root) {
        List<View> shown = new ArrayList<>();
        // A view that is invisible or gone hides its whole subtree. The walk is depth-first, so a
        // parent comes before its children.
        if (root.getVisibility() == View.VISIBLE) {
            shown.add(root);
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    shown.addAll(shown(((ViewGroup) root).getChildAt(i)));
                }
            }
        }
        return shown;
    }

    protected static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View view : shown(root)) {
            // Empty texts are skipped, so the list holds only text that is actually shown.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    protected static View withText(View root, String text) {
        for (View view : shown(root)) {
            // The first match in the depth-first walk wins. Returns null when no shown view has
            // the text.
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
                return view;
            }
        }
        return null;
    }

    /**
     * The action view of the toolbar's menu item, once the menu is made.
     */
    protected static View actionView(Activity activity, int id) throws Exception {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Idles the main looper until the menu item exists, failing after 20 seconds. The item is
        // then read again outside the lambda.
        waitFor(() -> toolbar.getMenu().findItem(id) != null);
        return toolbar.getMenu().findItem(id).getActionView();
    }

    protected static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    /**
     * The row of the list that shows text.
     */
    protected static View row(RecyclerView list, String text) {
        // Only children that are laid out are searched, so a row scrolled out of view throws the
        // AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Starts the activity that activity started last, with its intent.
     */
    @SuppressWarnings("unchecked")
    protected static Activity openStarted(Activity activity) throws Exception {
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call sees
        // the one after it. The class named in the intent is loaded and built with that same
        // intent, extras included.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup().get();
    }

    /**
     * The data of the PDF that activity handed to a viewer through the chooser.
     */
    protected static String openedPdf(Activity activity) {
        // The started intent is a chooser, and the actual view intent is carried inside it as
        // EXTRA_INTENT.
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        return view.getDataString();
    }

    protected static void noConnection() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile and Wi-Fi are both reported as disconnected.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
    }
}
