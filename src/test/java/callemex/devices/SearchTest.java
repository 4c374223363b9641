package callemex.devices;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import callemex.devices.activity.MainActivity;
import callemex.devices.model.LoadEnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SearchTest extends AppTestBase {

    @Test
    public void offlineSearchReadsTheDatabase() throws Exception {
        loadDeviceTree();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        searchView(main).setQuery("Извещатель", false);
        waitFor(() -> list(main).getChildCount() == 2);
        System.out.println(texts(list(main)));
    }

    @Test
    public void onlineSearchShowsDevicesThenQuestionsWithTheirAnswers() throws Exception {
        setLoadEnum(LoadEnum.ONLINE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SearchView searchView = searchView(main);
        for (String typed : new String[]{"и", "из", "изв", "изве", "извещ"}) {
            searchView.setQuery(typed, false);
        }
        waitFor(() -> withText(list(main), "Как подключить извещатель к прибору?") != null);
        System.out.println(texts(list(main)));
        row(list(main), "Как подключить извещатель к прибору?").performClick();
        System.out.println(texts(list(main)));
    }

    static SearchView searchView(android.app.Activity activity) throws Exception {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        waitFor(() -> toolbar.getMenu().size() > 0);
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }
}
