package callemex.devices;

import android.support.v7.widget.SearchView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import callemex.devices.activity.MainActivity;
import callemex.devices.model.LoadEnum;

import static org.junit.Assert.assertEquals;

public class SearchTest extends AppTestBase {

    @Test
    public void offlineSearchReadsTheDatabase() throws Exception {
        loadDeviceTree();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((SearchView) actionView(main, R.id.action_search)).setQuery("Извещатель", false);
        waitFor(() -> list(main).getChildCount() == 2);
        assertEquals(Arrays.asList("Извещатель пожарный дымовой ИП-А1", "Извещатели", "Извещатель пожарный ручной ИПР-А1",
                "Извещатели"), texts(list(main)));
    }

    @Test
    public void onlineSearchShowsDevicesThenQuestionsWithTheirAnswers() throws Exception {
        setLoadEnum(LoadEnum.ONLINE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SearchView searchView = (SearchView) actionView(main, R.id.action_search);
        for (String typed : new String[]{"и", "из", "изв", "изве", "извещ"}) {
            searchView.setQuery(typed, false);
        }
        waitFor(() -> withText(list(main), "Как подключить извещатель к прибору?") != null);
        assertEquals(Arrays.asList("Извещатель пожарный дымовой ИП-А1", "Извещатели", "Извещатель пожарный ручной ИПР-А1",
                "Извещатели", "Как подключить извещатель к прибору?", "Сколько извещателей можно подключить к прибору?"),
                texts(list(main)));
        row(list(main), "Как подключить извещатель к прибору?").performClick();
        assertEquals(Arrays.asList("Подключите извещатель к адресной линии прибора.", "Присвойте извещателю адрес."),
                texts(row(list(main), "Как подключить извещатель к прибору?").findViewById(R.id.llAnwers)));
    }
}
