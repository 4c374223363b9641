/*
 * Exercises the news and price-list activities under Robolectric by building each activity,
 * waiting for its list to fill, then clicking rows and checking the intents they start. The news
 * tests set connectivity on the shadow ConnectivityManager before the activity is built, so the
 * state is in place for setup. The price tests check two things: the file written to the device
 * data folder and the content URI handed on for viewing. They also walk through each button of the
 * dialog shown when the price file is already saved.
 */
package callemex.devices;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import callemex.devices.activity.NewsActivity;
import callemex.devices.activity.PriceActivity;
import callemex.devices.model.StorageEnum;
import callemex.devices.utils.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewsPriceTest extends AppTestBase {
    /**
     * Used as the row text that is clicked, as the saved file's name and as the last segment of
     * the expected content URI.
     */
    private static final String PRICE = "Price-2026.pdf";

    @Test
    public void newsListOpensItsLinksInTheBrowser() throws Exception {
        // a device with Wi-Fi alone has no mobile network
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi entry set below reports a connection.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // setup() takes the activity through create, start and resume, so the toolbar title is
        // already set when it is checked.
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        assertEquals(news.getString(R.string.drawer_item_news), ((Toolbar) news.findViewById(R.id.toolbar)).getTitle());
        // The list fills asynchronously, so its texts are read only once both news rows are bound.
        waitFor(() -> list(news).getChildCount() == 2);
        // Each row gives its title and then its link text, so two news items yield four strings in
        // this order.
        assertEquals(Arrays.asList("Вышел прибор ППК-А2", "Подробнее", "Обновлены паспорта извещателей", "Подробнее"),
                texts(list(news)));

        withText(row(list(news), "Вышел прибор ППК-А2"), "Подробнее").performClick();
        // getNextStartedActivity removes the recorded intent, so the second click below is checked
        // against a new one.
        Intent browser = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/news/1", browser.getDataString());
        withText(row(list(news), "Обновлены паспорта извещателей"), "Подробнее").performClick();
        // The first item links over http and the second over https, and both URLs reach the view
        // intent as they are.
        assertEquals("https://example.com/news/2", shadowOf(news).getNextStartedActivity().getDataString());
    }

    @Test
    public void newsWithoutAConnectionTellsTheUser() throws Exception {
        noConnection();
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        // No wait is needed here: the toast is already shown when setup returns.
        assertEquals(news.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void priceIsDownloadedThenOpenedAsPdf() throws Exception {
        PriceActivity prices = Robolectric.buildActivity(PriceActivity.class).setup().get();
        waitFor(() -> list(prices).getChildCount() == 2);
        assertEquals(Arrays.asList(PRICE, "Price-power-supplies.pdf"), texts(list(prices)));

        row(list(prices), PRICE).performClick();
        // peekNextStartedActivity leaves the recorded intent in place for openedPdf to read.
        waitFor(() -> shadowOf(prices).peekNextStartedActivity() != null);
        // The price file is served under the same passports path as the passport PDFs.
        assertEquals("content://ru.callemex.devices.fileprovider/passports/" + PRICE, openedPdf(prices));
        File saved = new File(FileUtils.checkDataFolder(prices, StorageEnum.DEVICE), PRICE);
        // The %PDF header shows that real document bytes were written, not an empty or placeholder
        // body.
        assertTrue(new String(Files.readAllBytes(saved.toPath())).startsWith("%PDF"));
    }

    @Test
    public void savedPriceAsksToOpenItOrDownloadItAgain() throws Exception {
        PriceActivity prices = Robolectric.buildActivity(PriceActivity.class).setup().get();
        waitFor(() -> list(prices).getChildCount() == 2);
        File saved = new File(FileUtils.checkDataFolder(prices, StorageEnum.DEVICE), PRICE);
        // Writing the file before the click makes it already exist, which brings up the dialog.
        // Its "old" content also shows later whether the file was replaced.
        Files.write(saved.toPath(), "old".getBytes());

        row(list(prices), PRICE).performClick();
        // The positive button opens the saved copy as it is, which the unchanged "old" content on
        // the next lines confirms.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("content://ru.callemex.devices.fileprovider/passports/" + PRICE, openedPdf(prices));
        assertEquals("old", new String(Files.readAllBytes(saved.toPath())));

        row(list(prices), PRICE).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The negative button starts nothing.
        assertNull(shadowOf(prices).getNextStartedActivity());

        row(list(prices), PRICE).performClick();
        // The neutral button downloads again, and the %PDF check below shows that "old" was
        // overwritten.
        answer(DialogInterface.BUTTON_NEUTRAL);
        waitFor(() -> shadowOf(prices).peekNextStartedActivity() != null);
        assertTrue(new String(Files.readAllBytes(saved.toPath())).startsWith("%PDF"));
    }

    /**
     * Clicks the given button of the most recent AlertDialog, then idles the main looper so work
     * posted by the click runs before the caller's assertions.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
