/*
 * Covers the FAQ screens: the top list of groups and questions, opening a group into its own
 * activity, expanding and collapsing a question's answers, and rebinding a reused row. It also
 * checks online search and the error toast when the server is stopped. Rows are found by their
 * visible text, and intents started by clicks are followed into the next activity.
 */
package callemex.devices;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import callemex.devices.activity.QuestionObjectListActivity;
import callemex.devices.model.LoadEnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class QuestionTest extends AppTestBase {

    @Test
    public void faqShowsTheAddressSystemsHeadingThenGroupsAndAnswers() throws Exception {
        QuestionObjectListActivity faq = Robolectric.buildActivity(QuestionObjectListActivity.class).setup().get();
        // The top list holds two rows: one group and then one question.
        waitFor(() -> list(faq).getChildCount() == 2);
        assertEquals(Arrays.asList("Подключение", "Сколько извещателей можно подключить к прибору?"), texts(list(faq)));

        // a group opens, only a question has the arrow that expands it
        assertEquals(View.INVISIBLE, row(list(faq), "Подключение").findViewById(R.id.expand).getVisibility());
        row(list(faq), "Подключение").performClick();
        // The group's click starts another activity, and the test continues in that activity.
        Activity group = openStarted(faq);
        assertEquals(Arrays.asList("Как подключить извещатель к прибору?"), texts(list(group)));
        // A click on a question adds its answers under it, and a second click removes them,
        // leaving one entry again.
        row(list(group), "Как подключить извещатель к прибору?").performClick();
        assertEquals(Arrays.asList("Как подключить извещатель к прибору?", "Подключите извещатель к адресной линии прибора.",
                "Присвойте извещателю адрес."), texts(list(group)));
        row(list(group), "Как подключить извещатель к прибору?").performClick();
        assertEquals(Arrays.asList("Как подключить извещатель к прибору?"), texts(list(group)));

        // a row that showed an opened question, bound again to a group
        row(list(faq), "Сколько извещателей можно подключить к прибору?").performClick();
        RecyclerView.Adapter adapter = list(faq).getAdapter();
        // Binding position 1, the question, and then position 0, the group, into one holder checks
        // that the group row drops the question's answers and shows only its title.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list(faq), 0);
        adapter.bindViewHolder(holder, 1);
        adapter.bindViewHolder(holder, 0);
        assertEquals(Arrays.asList("Подключение"), texts(holder.itemView));
    }

    @Test
    public void onlineFaqSearchOfAPastedText() throws Exception {
        // Online mode makes the search query the server rather than the database.
        setLoadEnum(LoadEnum.ONLINE);
        QuestionObjectListActivity faq = Robolectric.buildActivity(QuestionObjectListActivity.class).setup().get();
        ((SearchView) actionView(faq, R.id.action_search)).setQuery("извещ", false);
        // The whole fragment is set at once, as a paste would be, rather than letter by letter.
        waitFor(() -> withText(list(faq), "Как подключить извещатель к прибору?") != null);
    }

    @Test
    public void faqWithTheServerStoppedTellsTheUser() throws Exception {
        // The server is stopped before the activity is built, so its first load fails.
        server.stop();
        Robolectric.buildActivity(QuestionObjectListActivity.class).setup();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("FAQ list error"));
    }
}
