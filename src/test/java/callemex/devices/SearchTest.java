/*
 * Tests device search from the main screen and from a group screen, offline against the database
 * and online against the server. Offline results are device rows, each followed by its group's
 * name. Online results list devices first and then questions, whose answers appear in the row
 * after a click. Each test waits for the asynchronous result rows before reading their texts.
 */
package callemex.devices;

import android.content.Intent;
import android.support.v7.widget.SearchView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import callemex.devices.activity.DeviceObjectListActivity;
import callemex.devices.activity.MainActivity;
import callemex.devices.database.DaoUtils;
import callemex.devices.json.RequestEnum;
import callemex.devices.model.DeviceObject;
import callemex.devices.model.LoadEnum;

import static org.junit.Assert.assertEquals;

public class SearchTest extends AppTestBase {

    @Test
    public void offlineSearchReadsTheDatabase() throws Exception {
        // Stores the device tree so that the offline search has rows to read.
        loadDeviceTree();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((SearchView) actionView(main, R.id.action_search)).setQuery("Извещатель", false);
        // Each match shows the device name and then its group, so two devices give four strings.
        waitFor(() -> list(main).getChildCount() == 2);
        assertEquals(Arrays.asList("Извещатель пожарный дымовой ИП-А1", "Извещатели", "Извещатель пожарный ручной ИПР-А1",
                "Извещатели"), texts(list(main)));

        // a quote in the text is searched for as it is
        DeviceObject device = DaoUtils.readDeviceObject("a0000000-0000-0000-0000-000000000121");
        // Renaming a stored device to include a single quote checks that a quote in the query is
        // matched as it stands.
        device.setName("Извещатель 'Дым'");
        DaoUtils.writeDeviceObject(device);
        ((SearchView) actionView(main, R.id.action_search)).setQuery("'Дым", false);
        // Exactly one row matches, so the quoted fragment neither failed nor matched other
        // devices.
        waitFor(() -> list(main).getChildCount() == 1);
        assertEquals("Извещатель 'Дым'", texts(list(main)).get(0));
    }

    @Test
    public void onlineSearchShowsDevicesThenQuestionsWithTheirAnswers() throws Exception {
        setLoadEnum(LoadEnum.ONLINE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SearchView searchView = (SearchView) actionView(main, R.id.action_search);
        // Setting each longer prefix in turn mimics typing, and only the final query's results
        // must remain.
        for (String typed : new String[]{"и", "из", "изв", "изве", "извещ"}) {
            searchView.setQuery(typed, false);
        }
        // The wait is on the question row because it is listed after the devices.
        waitFor(() -> withText(list(main), "Как подключить извещатель к прибору?") != null);
        // Devices with their group names come first, then the questions.
        assertEquals(Arrays.asList("Извещатель пожарный дымовой ИП-А1", "Извещатели", "Извещатель пожарный ручной ИПР-А1",
                "Извещатели", "Как подключить извещатель к прибору?", "Сколько извещателей можно подключить к прибору?"),
                texts(list(main)));
        // Clicking a question fills its answers container inside the same row.
        row(list(main), "Как подключить извещатель к прибору?").performClick();
        assertEquals(Arrays.asList("Подключите извещатель к адресной линии прибора.", "Присвойте извещателю адрес."),
                texts(row(list(main), "Как подключить извещатель к прибору?").findViewById(R.id.llAnwers)));
        // the device search's request keeps its name in JSON
        assertEquals(RequestEnum.SEARCH_DEVICES, new Gson().fromJson(new Gson().toJson(RequestEnum.SEARCH_DEVICES), RequestEnum.class));
    }

    @Test
    public void onlineSearchOfAPastedTextInAGroup() throws Exception {
        setLoadEnum(LoadEnum.ONLINE);
        // The uid and name of the detectors group.
        Intent intent = new Intent().putExtra("uid", "a0000000-0000-0000-0000-000000000012").putExtra("name", "Извещатели");
        DeviceObjectListActivity group = Robolectric.buildActivity(DeviceObjectListActivity.class, intent).setup().get();
        ((SearchView) actionView(group, R.id.action_search)).setQuery("ППК-А1", false);
        // The controller is found even though the group opened holds the detectors.
        waitFor(() -> withText(list(group), "Прибор приёмно-контрольный ППК-А1") != null);
    }
}
