/*
 * Checks the feedback form and the navigation drawer. The form is filled with setText and sent by
 * clicking its button. The drawer is driven by clicking ListView rows by position and reading the
 * intent the activity started. Further tests check the drawer's width under a tablet qualifier,
 * the phone row's permission request and its choice of number by network operator, and that the
 * custom update screen opens.
 */
package callemex.devices;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import callemex.devices.activity.FeedbackActivity;
import callemex.devices.activity.MainActivity;
import callemex.devices.activity.NewsActivity;
import callemex.devices.activity.PriceActivity;
import callemex.devices.activity.QuestionObjectListActivity;
import callemex.devices.activity.SelectCustomUpdateActivity;
import callemex.devices.activity.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackDrawerTest extends AppTestBase {

    @Test
    public void feedbackFlagsAnEmptyFieldElseMailsTheMessageAndClears() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        type(feedback, R.id.etUsername, "Иван");
        type(feedback, R.id.etMail, "ivan@example.com");
        type(feedback, R.id.etMessage, "Не включается прибор");
        // The theme is still empty, so sending puts the error on that field and starts nothing.
        feedback.findViewById(R.id.bSend).performClick();
        assertEquals(feedback.getString(R.string.feedback_empty), ((EditText) feedback.findViewById(R.id.etTheme)).getError());
        assertNull(shadowOf(feedback).getNextStartedActivity());

        type(feedback, R.id.etTheme, "ППК-А1");
        type(feedback, R.id.etPhone, "+7 900 000-00-00");
        // With the theme and a phone filled in, the send goes through as a mailto SENDTO intent.
        feedback.findViewById(R.id.bSend).performClick();
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("ППК-А1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body starts with the message, then a blank line, then the name, then the phone line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Не включается прибор\n\nИван\nТелефон: +7 900 000-00-00"));
        // The form is cleared after a successful send.
        assertEquals("", ((EditText) feedback.findViewById(R.id.etMessage)).getText().toString());

        // without a mail client the message stays in the form
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The fields are filled again because the previous send cleared them. With checkActivities
        // on, a start that no activity can handle throws, and that is how the path without a mail
        // client is reached.
        type(feedback, R.id.etUsername, "Иван");
        type(feedback, R.id.etMail, "ivan@example.com");
        type(feedback, R.id.etTheme, "ППК-А1");
        type(feedback, R.id.etMessage, "Не включается прибор");
        feedback.findViewById(R.id.bSend).performClick();
        assertEquals("Не установлен e-mail клиент.", ShadowToast.getTextOfLatestToast());
        // On that failure the message is kept in the form.
        assertEquals("Не включается прибор", ((EditText) feedback.findViewById(R.id.etMessage)).getText().toString());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(QuestionObjectListActivity.class.getName(), clickDrawer(main, 2).getComponent().getClassName());
        assertEquals(NewsActivity.class.getName(), clickDrawer(main, 3).getComponent().getClassName());
        assertEquals(PriceActivity.class.getName(), clickDrawer(main, 4).getComponent().getClassName());
        // Rows 6 to 8 start view intents that are checked only by scheme or host.
        assertEquals("viber", clickDrawer(main, 6).getData().getScheme());
        assertEquals("mailto", clickDrawer(main, 7).getData().getScheme());
        assertEquals("www.youtube.com", clickDrawer(main, 8).getData().getHost());
        assertEquals(SettingsActivity.class.getName(), clickDrawer(main, 11).getComponent().getClassName());
        assertEquals(FeedbackActivity.class.getName(), clickDrawer(main, 12).getComponent().getClassName());
        // Row 1 starts nothing on the main screen. The same row on another screen opens the main
        // screen.
        assertNull(clickDrawer(main, 1));

        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        Intent home = clickDrawer(news, 1);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The mask tests just the clear-task bit, so any other flags on the intent do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Test
    @Config(qualifiers = "sw600dp-xhdpi")
    public void tabletDrawerIsAsWideAsItsDimension() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The drawer ListView's parent is expected to take exactly the dimension's pixel size as
        // its width.
        assertEquals(main.getResources().getDimensionPixelSize(R.dimen.drawer_width),
                ((View) find(main.getWindow().getDecorView()).getParent()).getLayoutParams().width);
    }

    @Test
    public void phoneAsksForThePermissionThenCallsTheCountrysNumber() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // CALL_PHONE is not granted yet, so the first tap requests it.
        clickDrawer(main, 9);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // denied once, the next tap asks again
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        // A new activity is built for the second request, so the shadow's last requested
        // permission can only come from this tap.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickDrawer(again, 9);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(again).getLastRequestedPermission().requestedPermissions[0]);

        // Once the permission is granted the tap calls directly. The number then depends on the
        // network operator code.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        TelephonyManager telephony = (TelephonyManager) main.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        // no SIM card: no operator, no country
        shadowOf(telephony).setNetworkOperator("");
        // An empty operator and an operator that is not matched both get the same fallback number.
        assertEquals(Uri.parse("tel:+70000000000"), clickDrawer(main, 9).getData());
        shadowOf(telephony).setNetworkOperator("25001");
        Intent call = clickDrawer(main, 9);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:8-800-555-01-01"), call.getData());
        shadowOf(telephony).setNetworkOperator("40101");
        assertEquals(Uri.parse("tel:8-800-555-02-02"), clickDrawer(main, 9).getData());
        shadowOf(telephony).setNetworkOperator("26201");
        assertEquals(Uri.parse("tel:+70000000000"), clickDrawer(main, 9).getData());
    }

    @Test
    public void selectCustomUpdateOpens() {
        SelectCustomUpdateActivity activity = Robolectric.buildActivity(SelectCustomUpdateActivity.class).setup().get();
        // The decor view being shown confirms that setup finished.
        assertTrue(activity.getWindow().getDecorView().isShown());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Clicks the drawer's row at position and returns the activity it started, if any.
     */
    private static Intent clickDrawer(Activity activity, int position) {
        ListView drawer = find(activity.getWindow().getDecorView());
        // The row view is built from the adapter, and the position is also passed as the id.
        // performItemClick hands both to the drawer's item click listener.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        // Null when the click started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Depth-first in child order, so the drawer is taken to be the first ListView on the screen.
     * Returns null when there is none.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
