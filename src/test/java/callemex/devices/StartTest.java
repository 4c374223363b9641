/*
 * Covers app start-up and the intro. On a first start, with preferences cleared, the launcher
 * opens MainActivity, which finishes itself and starts PreviewActivity. Later starts keep the
 * catalogue open. Paging through the intro or pressing back hands over to SettingsActivity and
 * clears the first-start flag, and back from settings leads to the catalogue. The Stepper dot
 * widget is also tested directly. Dot states are read as one selected flag per dot, in order.
 */
package callemex.devices;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import callemex.devices.activity.MainActivity;
import callemex.devices.activity.PreviewActivity;
import callemex.devices.activity.SettingsActivity;
import callemex.devices.database.DaoUtils;
import callemex.devices.utils.Utils;
import callemex.devices.widget.stepper.Step;
import callemex.devices.widget.stepper.Stepper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartOpensTheIntroFromTheLauncher() throws Exception {
        // Clearing every preference makes the app treat this as a first start.
        DevicesApp.getPrefs().edit().clear().commit();
        // The database helper already exists before any activity is built.
        assertNotNull(DaoUtils.getDbHelper());
        // The launcher intent for the package resolves to MainActivity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("callemex.devices");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // On a first start the main activity finishes at once and starts the intro.
        assertTrue(main.isFinishing());
        assertEquals(PreviewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterStartsOpenTheCatalogue() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the preferences left in place, the main activity stays open.
        assertFalse(main.isFinishing());

        // a second holder of the database keeps it open when the first lets go
        DaoUtils.initDataBaseHelper(main);
        // One release after the extra init must leave the database usable, as the favourite write
        // and read below show.
        DaoUtils.releaseDataBaseHelper();
        DaoUtils.changeFavorite("a0000000-0000-0000-0000-000000000121", true);
        assertTrue(DaoUtils.isFavoriteDevice("a0000000-0000-0000-0000-000000000121"));
    }

    @Test
    public void introStepsThroughItsPagesThenHandsOverToSettings() throws Exception {
        DevicesApp.getPrefs().edit().clear().commit();
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        ViewPager pager = (ViewPager) preview.findViewById(R.id.viewpager);
        // The pager has seven pages, but only six dots are shown.
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(Arrays.asList(true, false, false, false, false, false), dots(preview));
        // The previous button is hidden on the first page.
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.llPreviousButton).getVisibility());

        preview.findViewById(R.id.nextButton).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Arrays.asList(false, true, false, false, false, false), dots(preview));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.llPreviousButton).getVisibility());
        preview.findViewById(R.id.previousButton).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.llPreviousButton).getVisibility());

        // Reaching page 6, the last one, starts settings with fromPreview set and ends the first
        // start.
        pager.setCurrentItem(6);
        Intent settings = shadowOf(preview).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("fromPreview", false));
        assertFalse(Utils.isFirstStart(preview));

        SettingsActivity fromPreview = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        // Back from settings opened by the intro goes on to the catalogue.
        fromPreview.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(fromPreview).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backLeavesTheIntroForSettings() {
        DevicesApp.getPrefs().edit().clear().commit();
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        // Back in the intro also opens settings and ends the first start.
        preview.onBackPressed();
        assertEquals(SettingsActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Utils.isFirstStart(preview));
    }

    @Test
    public void stepperDotsFollowThePosition() {
        Stepper stepper = new Stepper(RuntimeEnvironment.getApplication());
        List<Step> steps = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Only the first step is made with true.
            steps.add(new Step(RuntimeEnvironment.getApplication(), i == 0));
        }
        stepper.setSteps(steps);
        // Positions count from 1, so position 3 selects the dot at index 2 and position 2 selects
        // index 1.
        stepper.setCurrentPosition(3);
        LinearLayout dots = (LinearLayout) stepper.findViewById(R.id.dottedContainer);
        assertEquals(Arrays.asList(false, false, true), selected(dots));
        stepper.setCurrentPosition(2);
        assertEquals(Arrays.asList(false, true, false), selected(dots));

        // a stepper made from a layout with a style, its steps added one by one
        Stepper added = new Stepper(RuntimeEnvironment.getApplication(), null, 0);
        added.addStep(steps.get(0));
        added.addStep(steps.get(1));
        added.setCurrentPosition(2);
        assertEquals(Arrays.asList(false, true), selected((LinearLayout) added.findViewById(R.id.dottedContainer)));
    }

    private static List<Boolean> dots(PreviewActivity preview) {
        return selected((LinearLayout) preview.findViewById(R.id.dottedContainer));
    }

    /**
     * Returns each dot's selected state in child order.
     */
    private static List<Boolean> selected(LinearLayout dots) {
        List<Boolean> selected = new ArrayList<>();
        for (int i = 0; i < dots.getChildCount(); i++) {
            selected.add(dots.getChildAt(i).isSelected());
        }
        return selected;
    }
}
