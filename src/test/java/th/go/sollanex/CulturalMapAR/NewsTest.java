/*
 * Tests paging of the news list and the news detail screen, reaching both from the map through
 * activity.goNewsList and goNewsDetails. openList waits for the first page and then lays it out,
 * so its rows exist as child views. assertPicker checks the page picker's text and that the loader
 * is hidden once the reply has set the picker's selection.
 */
package th.go.sollanex.CulturalMapAR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

public class NewsTest extends AppTest {

    NewsListView openList() {
        start();
        activity.goNewsList();
        NewsListView list = top();
        waitFor(() -> list.newslist.length() > 0);
        layout();
        return list;
    }

    @Test
    public void newsListPagesAndOpensAnItem() throws Exception {
        NewsListView list = openList();
        // The first page holds 10 items, and page two holds the remaining 2, so the picker reads
        // "1 / 2".
        assertEquals(10, list.tblNewsList.getAdapter().getItemCount());
        View cell = list.tblNewsList.getChildAt(0);
        assertEquals(list.newslist.getJSONObject(0).getString("topic"), ((TextView) cell.findViewById(R.id.news_topic)).getText().toString());
        // The date text is checked for the year used in the server's news data.
        assertTrue(((TextView) cell.findViewById(R.id.news_date)).getText().toString().contains("2026"));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.news_badge).getVisibility());
        waitFor(() -> ((ImageView) cell.findViewById(R.id.news_img)).getDrawable() != null);
        // The back button is dimmed to 0.5 alpha on the first page and the next button on the
        // last; any other state is full alpha.
        assertEquals(0.5f, list.pagebackbut.getAlpha(), 0);
        assertEquals(1f, list.pagenextbut.getAlpha(), 0);
        assertPicker(list, "1 / 2");

        list.pagenextbut.performClick();
        waitFor(() -> list.current_page == 2);
        assertEquals(2, list.newslist.length());
        assertPicker(list, "2 / 2");
        assertEquals(0.5f, list.pagenextbut.getAlpha(), 0);
        // Next on the last page leaves go_page at 2, so paging never goes past the end.
        list.pagenextbut.performClick();
        assertEquals(2, list.go_page);
        list.pagebackbut.performClick();
        waitFor(() -> list.current_page == 1);

        // Picking index 1 in the picker loads page 2 once a layout pass delivers the selection.
        list.pagenobut.setSelection(1);
        layout();
        waitFor(() -> list.current_page == 2);

        layout();
        int nid = list.newslist.getJSONObject(0).getInt("nid");
        list.tblNewsList.getChildAt(0).findViewById(R.id.news_box).performClick();
        NewsDetailsView details = top();
        assertEquals(nid, details.nid);

        // Details and then the list are left. Marking the item read afterwards must not rebuild
        // the closed list, which assertSame checks by expecting the very same adapter object.
        activity.onBackPressed();
        activity.onBackPressed();
        top();
        Object shown = list.tblNewsList.getAdapter();
        activity.doReadNews(nid);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, list.tblNewsList.getAdapter());
    }

    /** The picker names the page shown, and the selection that the reply sets loads nothing again. */
    void assertPicker(NewsListView list, String text) {
        // Layout and idle let the spinner show its selection before getSelectedView is read.
        layout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text, ((TextView) list.pagenobut.getSelectedView()).getText().toString());
        assertEquals(View.GONE, list.loader.getVisibility());
    }

    @Test
    public void newsDetailsShowEachRowKindAndMarkTheItemRead() throws Exception {
        NewsListView list = openList();
        // The map is the first fragment added, so it sits at index 0.
        MainView main = (MainView) activity.getSupportFragmentManager().getFragments().get(0);
        int unread = activity.unread_news_count;
        int nid = list.newslist.getJSONObject(0).getInt("nid");
        activity.goNewsDetails(nid);
        NewsDetailsView details = top();
        // Opening details lowers the unread count at once, before its rows have arrived.
        assertEquals(unread - 1, activity.unread_news_count);
        // Four rows: header, text, image and place link, checked in that order below.
        waitFor(() -> details.pdlist.length() == 4);
        layout();
        assertEquals("" + (unread - 1), main.menu_badge.getText().toString());
        layout();
        // The list row's badge hides once its item is read.
        assertEquals(View.GONE, list.tblNewsList.getChildAt(0).findViewById(R.id.news_badge).getVisibility());

        View header = details.pContent_list.getChildAt(0);
        assertTrue(((TextView) header.findViewById(R.id.news_date)).getText().toString().startsWith("Date: "));
        assertTrue(((TextView) details.pContent_list.getChildAt(1).findViewById(R.id.tview)).getText().toString().startsWith("Story"));
        ImageView pic = details.pContent_list.getChildAt(2).findViewById(R.id.img);
        // The image spans the window width less 16 dp and keeps the 800 by 600 aspect; at 1080 px
        // and 2 px per dp, iw = 1048 and the height is round(1048 / 800 × 600) = 786.
        int iw = activity.win_w - activity.dpToPx(16);
        assertEquals(Math.round(iw / 800.0 * 600), pic.getLayoutParams().height);
        waitFor(() -> pic.getDrawable() != null);
        View place = details.pContent_list.getChildAt(3);
        ImageView placePic = place.findViewById(R.id.img);
        waitFor(() -> placePic.getDrawable() != null);
        // The place row's box opens the detail screen for the place id held in row 3.
        place.findViewById(R.id.pbox).performClick();
        PlaceDetailView detail = top();
        assertEquals(details.pdlist.getJSONObject(3).getString("place_id"), detail.this_placeid);
    }
}
