package callemex.devices;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;

import callemex.devices.activity.DevicePassportActivity;
import callemex.devices.activity.ImageActivity;
import callemex.devices.database.DaoUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PassportTest extends AppTestBase {
    private static final String CONTROLLER = "a0000000-0000-0000-0000-000000000111";

    @Test
    public void passportIsLoadedThenShownWithItsImageAndPdf() throws Exception {
        Intent intent = new Intent().putExtra("uid", CONTROLLER).putExtra("name", "ППК-А1");
        final DevicePassportActivity activity = Robolectric.buildActivity(DevicePassportActivity.class, intent).setup().get();
        final LinearLayout first = (LinearLayout) activity.findViewById(R.id.first_page_layout);
        waitFor(() -> first.getChildCount() == 2);
        System.out.println(texts(activity.getWindow().getDecorView()));
        assertNotNull(DaoUtils.readDevicePassportByDevice(CONTROLLER));

        first.getChildAt(1).performClick();
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
        assertTrue(new File(image.getStringExtra("image")).length() > 0);
        ImageActivity imageActivity = Robolectric.buildActivity(ImageActivity.class, image).setup().get();
        assertNotNull(((ImageView) imageActivity.findViewById(R.id.imageView)).getDrawable());

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        LinearLayout second = (LinearLayout) activity.findViewById(R.id.second_page_layout);
        System.out.println(texts(second));
        withText(second, activity.getString(R.string.passport_item)).performClick();
        assertEquals("content://ru.callemex.devices.fileprovider/passports/" + CONTROLLER + ".pdf", openedPdf(activity));
    }
}
