/*
 * Checks the device passport screen for one controller. It covers loading from the server, showing
 * the description, picture and PDF across two pager pages, reusing stored rows when the server is
 * stopped, dropping a picture that has no file name, and reporting a uid the server has no
 * passport for. Some tests call ApiController directly to store the passport first. They then read
 * its items back through DaoUtils, where item type 1 marks the picture.
 */
package callemex.devices;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import callemex.devices.activity.DevicePassportActivity;
import callemex.devices.activity.ImageActivity;
import callemex.devices.database.DaoUtils;
import callemex.devices.json.ApiController;
import callemex.devices.json.RequestEnum;
import callemex.devices.model.DevicePassportItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PassportTest extends AppTestBase {
    /**
     * uid of the controller whose passport the tests load.
     */
    private static final String CONTROLLER = "a0000000-0000-0000-0000-000000000111";

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void passportIsLoadedThenShownWithItsImageAndPdf() throws Exception {
        DevicePassportActivity activity = open(CONTROLLER);
        LinearLayout first = (LinearLayout) activity.findViewById(R.id.first_page_layout);
        // The first page holds two children, the description text and then the picture.
        waitFor(() -> first.getChildCount() == 2);
        assertEquals("Адресный прибор на 127 извещателей.", ((TextView) first.getChildAt(0)).getText().toString());

        first.getChildAt(1).performClick();
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
        // The "image" extra is a file path, and its non-zero length shows the picture was saved
        // before the viewer opened.
        assertTrue(new File(image.getStringExtra("image")).length() > 0);
        ImageActivity imageActivity = Robolectric.buildActivity(ImageActivity.class, image).setup().get();
        assertNotNull(((ImageView) imageActivity.findViewById(R.id.imageView)).getDrawable());

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The second page's layout is looked up after switching to page 1.
        LinearLayout second = (LinearLayout) activity.findViewById(R.id.second_page_layout);
        // The parameter lines come first and the PDF entry comes last.
        assertEquals(Arrays.asList("Напряжение питания: 24 В", "Ток потребления: 120 мА", activity.getString(R.string.passport_item)),
                texts(second));
        withText(second, activity.getString(R.string.passport_item)).performClick();
        // The PDF is named after the controller uid plus ".pdf".
        assertEquals("content://ru.callemex.devices.fileprovider/passports/" + CONTROLLER + ".pdf", openedPdf(activity));
    }

    @Test
    public void storedPassportShowsWithoutTheServer() {
        // The load completes within this call, since the next lines already read the saved
        // picture.
        ApiController.getInstance(null).getDevicePassport(RuntimeEnvironment.getApplication(), RequestEnum.GET_PASSPORT, CONTROLLER);
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "passports/" + picture().getValue());
        // The length is kept so it can be compared after the second load.
        long length = picture.length();
        // loaded again, as an update does, the picture is replaced
        ApiController.getInstance(null).getDevicePassport(RuntimeEnvironment.getApplication(), RequestEnum.GET_PASSPORT, CONTROLLER);
        // Equal lengths show the reload left one whole copy, not an emptied or grown file.
        assertEquals(length, picture.length());
        // With the server stopped, the activity below can only show what the earlier loads stored.
        server.stop();
        DevicePassportActivity activity = open(CONTROLLER);
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.first_page_layout)).getChildCount());
        // No toast means no load error was reported.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void pictureWithoutAFileNameIsLeftOut() {
        ApiController.getInstance(null).getDevicePassport(RuntimeEnvironment.getApplication(), RequestEnum.GET_PASSPORT, CONTROLLER);
        DevicePassportItem picture = picture();
        // Clearing the value and writing the item back gives a stored picture row with no file
        // name.
        picture.setValue(null);
        DaoUtils.writeDevicePassportItem(picture);
        // Only the description remains on the first page.
        assertEquals(1, ((LinearLayout) open(CONTROLLER).findViewById(R.id.first_page_layout)).getChildCount());
    }

    @Test
    public void passportTheServerHasNotIsReported() throws Exception {
        // No passport exists for this uid on the server.
        open("a0000000-0000-0000-0000-000000000001");
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        // Only the start of the toast text is checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Device passport error"));
    }

    /**
     * Reads the controller's stored passport, lists its items with the extra argument 0, and
     * returns the first item whose type is 1. It throws AssertionError so that a missing picture
     * fails the calling test.
     */
    private static DevicePassportItem picture() {
        for (DevicePassportItem item : DaoUtils.readDevicePassportItemList(DaoUtils.readDevicePassportByDevice(CONTROLLER).getUid(), 0)) {
            if (item.getPassportItemType() == 1) {
                return item;
            }
        }
        throw new AssertionError("no picture");
    }

    private static DevicePassportActivity open(String uid) {
        // The activity gets both a uid and a name extra.
        Intent intent = new Intent().putExtra("uid", uid).putExtra("name", "ППК-А1");
        return Robolectric.buildActivity(DevicePassportActivity.class, intent).setup().get();
    }
}
