/*
 * Robolectric tests of the place screens: a place's detail rows and actions, the favourites list,
 * and the authorized-places list with paging, filters and search. Each test starts the app through
 * the inherited helpers, opens a screen, then taps views and checks what the screen shows or which
 * intent it starts. waitFor covers the replies that arrive later. row finds a detail row by its
 * index in pdlist, and started consumes each started intent, so every call sees a new one.
 */
package th.go.sollanex.CulturalMapAR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * The tall screen leaves room to attach every row of a place's list at once, which row relies on
 * when it reads a child by its pdlist index.
 */
@Config(qualifiers = "w360dp-h2400dp")
public class PlacesTest extends AppTest {

    PlaceDetailView open(String placeId, String name) {
        start();
        return openPlace(placeId, name);
    }

    /**
     * Returns the list child at the index of the first pdlist entry with that view_type, or null
     * if there is none. The index matches only while the list's children start at its first row
     * and are all attached.
     */
    View row(PlaceDetailView detail, int viewType) throws Exception {
        for (int i = 0; i < detail.pdlist.length(); i++) {
            if (detail.pdlist.getJSONObject(i).getInt("view_type") == viewType) return detail.pContent_list.getChildAt(i);
        }
        return null;
    }

    /**
     * Robolectric removes the intent it returns, so two calls give two different intents, and a
     * call with nothing started gives null.
     */
    Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void placeDetailShowsPhotosInfoSectionsAndVideos() throws Exception {
        PlaceDetailView detail = open("bkk_wat_phra_kaew", "Temple of the Emerald Buddha");
        assertEquals("Temple of the Emerald Buddha", detail.page_title.getText().toString());
        // This place has seven rows in pdlist. The test reads the photo head (type 1), the info
        // box (type 3) and a video row (type 6).
        assertEquals(7, detail.pdlist.length());
        View head = row(detail, 1);
        ImageView pic = head.findViewById(R.id.m_pic);
        waitFor(() -> pic.getDrawable() != null);
        RecyclerView strip = head.findViewById(R.id.m_picscv);
        assertEquals(3, strip.getAdapter().getItemCount());
        // The current drawable is kept by identity, so the wait below passes only once tapping the
        // second thumbnail has put a new drawable in the main picture.
        Object first = pic.getDrawable();
        strip.getChildAt(1).findViewById(R.id.box_img).performClick();
        waitFor(() -> pic.getDrawable() != first);

        View info = row(detail, 3);
        assertEquals("Na Phra Lan Rd, Phra Nakhon, Bangkok", ((TextView) info.findViewById(R.id.m_addr)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.m_open)).getText().toString().startsWith("Monday\nTuesday"));
        assertTrue(((TextView) info.findViewById(R.id.m_open2)).getText().toString().startsWith("8:30 AM – 3:30 PM\n"));
        info.findViewById(R.id.m_web).performClick();
        assertEquals(Uri.parse("https://www.royalgrandpalace.th"), started().getData());
        info.findViewById(R.id.m_tel).performClick();
        assertEquals("tel", started().getData().getScheme());

        View box = info.findViewById(R.id.content_box);
        // The box's height while open is kept. The first tab tap must collapse its layout height
        // to 0, and the second must bring back exactly this height.
        int open = box.getHeight();
        assertTrue(open > 0);
        info.findViewById(R.id.tab_box).performClick();
        waitFor(() -> box.getLayoutParams().height == 0);
        info.findViewById(R.id.tab_box).performClick();
        waitFor(() -> box.getLayoutParams().height == open);

        View video = row(detail, 6);
        waitFor(() -> ((ImageView) video.findViewById(R.id.thumbnail)).getDrawable() != null);
        video.findViewById(R.id.vdobut).performClick();
        assertTrue(started().getData().toString().contains("v_kaew1"));
        // Feeding back a cancelled result for request code 1 must leave a dialog showing.
        detail.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void placeWithoutExtrasShowsOnlyItsRowsAndNoSaveOrReport() throws Exception {
        PlaceDetailView detail = open("bkk_democracy_monument", "Democracy Monument");
        // With only three rows this place has no web site or hours to show, so those parts of the
        // info row are GONE.
        assertEquals(3, detail.pdlist.length());
        View info = row(detail, 3);
        assertEquals(View.GONE, info.findViewById(R.id.info_web).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.info_open).getVisibility());
        View bar = row(detail, 2);
        bar.findViewById(R.id.pdbar_save).performClick();
        assertEquals(View.GONE, detail.login_view.getVisibility());
        bar.findViewById(R.id.pdbar_report).performClick();
        assertTrue(top() instanceof PlaceDetailView);

        bar.findViewById(R.id.pdbar_share).performClick();
        // The share tap starts a chooser, and the share intent itself sits in its EXTRA_INTENT.
        // Here it carries text naming the app's package and no image.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getPackageName()));
    }

    @Test
    public void placeActionsOpenArDirectionsShareAndReport() throws Exception {
        PlaceDetailView detail = open("bkk_wat_pho", "Wat Pho");
        View bar = row(detail, 2);
        bar.findViewById(R.id.pdbar_ar).performClick();
        // The AR screen gets its marker data as one JSON string extra, and the first gmarker must
        // be this place.
        Intent ar = started();
        assertEquals(ARView.class.getName(), ar.getComponent().getClassName());
        JSONObject data = new JSONObject(ar.getStringExtra("data"));
        assertEquals("place_detail", data.getString("open_from"));
        assertEquals("bkk_wat_pho", data.getJSONArray("gmarkers").getJSONObject(0).getString("place_id"));

        bar.findViewById(R.id.pdbar_dir).performClick();
        assertTrue(started().getData().toString().startsWith("http://maps.google.com/?daddr=13.74"));

        bar.findViewById(R.id.pdbar_share).performClick();
        // peek leaves the intent queued for started(). The wait is needed because the share intent
        // appears only once the place image has been written to a file.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture is shared through the app's content provider authority, and exactly one
        // non-empty PNG must lie in the app's external Pictures folder.
        assertEquals("th.go.sollanex.CulturalMapAR.provider", stream.getAuthority());
        File[] saved = activity.getExternalFilesDir("Pictures").listFiles();
        assertTrue(saved.length == 1 && saved[0].getName().endsWith(".png") && saved[0].length() > 0);

        bar.findViewById(R.id.pdbar_report).performClick();
        ReportView report = top();
        assertEquals("Wat Pho", report.p_name.getText().toString());
        assertEquals("2 Sanam Chai Rd, Phra Nakhon, Bangkok", report.p_addr.getText().toString());
    }

    @Test
    public void failedAndEmptyRepliesLeaveTheScreensEmpty() throws Exception {
        start();
        // An unknown place id must end with the loader hidden, the list invisible and pdlist
        // empty.
        activity.goPlaceDetail("no_such_place", "?");
        PlaceDetailView detail = top();
        settle();
        assertEquals(View.GONE, detail.loader.getVisibility());
        assertEquals(View.INVISIBLE, detail.pContent_list.getVisibility());
        assertEquals(0, detail.pdlist.length());

        // Pointing the API at port 1 on localhost makes the news request fail. The list must stay
        // invisible and total_page keep 1.
        activity.api_base_url = "http://localhost:1";
        activity.goNewsList();
        NewsListView news = top();
        waitFor(() -> news.loader.getVisibility() == View.GONE);
        assertEquals(View.INVISIBLE, news.tblNewsList.getVisibility());
        assertEquals(1, news.total_page);
    }

    @Test
    public void favouritesListTheSavedPlacesWithPhotos() throws Exception {
        start();
        activity.favlist = new JSONArray().put(new JSONObject().put("name", "Wat Pho").put("place_id", "bkk_wat_pho"))
                .put(new JSONObject().put("name", "Wat Arun").put("place_id", "bkk_wat_arun"))
                .put(new JSONObject().put("name", "Democracy Monument").put("place_id", "bkk_democracy_monument"));
        activity.goFavList();
        FavoriteListView fav = top();
        assertEquals(3, fav.tblFavList.getChildCount());
        // A recycled cell is rebound to the place without photos before Wat Pho's reply comes.
        RecyclerView.Adapter adapter = fav.tblFavList.getAdapter();
        RecyclerView.ViewHolder reused = adapter.createViewHolder(fav.tblFavList, 0);
        // Binding position 0 and then 2 on one holder asks for Wat Pho's photo, then leaves the
        // holder on a place with none. Once the pending broadcast list is empty, the late reply
        // must not have replaced the ColorDrawable placeholder.
        adapter.bindViewHolder(reused, 0);
        adapter.bindViewHolder(reused, 2);
        waitFor(() -> activity.local_broadcast_list.isEmpty());
        assertTrue(((ImageView) reused.itemView.findViewById(R.id.p_img)).getDrawable() instanceof ColorDrawable);
        View cell = fav.tblFavList.getChildAt(1);
        assertEquals("Wat Arun", ((TextView) cell.findViewById(R.id.p_name)).getText().toString());
        waitFor(() -> ((ImageView) cell.findViewById(R.id.p_img)).getDrawable() != null);
        cell.findViewById(R.id.p_box).performClick();
        assertEquals("bkk_wat_arun", ((PlaceDetailView) top()).this_placeid);
    }

    @Test
    public void authorizedPlacesFilterPageAndOpen() throws Exception {
        start();
        activity.goAuthorizeList();
        AuthorizeList list = top();
        // The first page holds 10 places and the whole list spans 2 pages.
        waitFor(() -> list.atrlist.length() == 10);
        assertEquals(2, list.total_page);
        // A recycled cell is rebound to the second place while the second place's reply is held.
        RecyclerView.Adapter adapter = list.tblAtrList.getAdapter();
        RecyclerView.ViewHolder cell0 = adapter.createViewHolder(list.tblAtrList, 0);
        // Keys that were pending before the bind are taken away, so first holds only the requests
        // that binding position 0 added.
        Set<String> pending = new HashSet<>(activity.local_broadcast_list.keySet());
        adapter.bindViewHolder(cell0, 0);
        Set<String> first = new HashSet<>(activity.local_broadcast_list.keySet());
        first.removeAll(pending);
        // holdQueue's latch is released in finally, so a failed assertion cannot leave the queue
        // held for later steps.
        CountDownLatch hold = holdQueue();
        adapter.bindViewHolder(cell0, 1);
        try {
            // Waiting until any of first's keys is gone means position 0's reply was handled while
            // position 1's is still held. The cell must still show the placeholder.
            waitFor(() -> !activity.local_broadcast_list.keySet().containsAll(first));
            assertTrue(((ImageView) cell0.itemView.findViewById(R.id.p_img)).getDrawable() instanceof ColorDrawable);
        } finally {
            hold.countDown();
        }
        // Page 2 holds the last 2 places, and the next button is dimmed to half alpha because
        // there is no further page.
        list.pagenextbut.performClick();
        waitFor(() -> list.current_page == 2);
        assertEquals(2, list.atrlist.length());
        assertEquals(0.5f, list.pagenextbut.getAlpha(), 0);

        // Choosing province value 50 reloads from page 1, giving 2 places on a single page.
        // Category value 4 then narrows this to one place.
        list.pv_choice.setSelection(list.pv_value.indexOf("50"));
        layout();
        waitFor(() -> list.atrlist.length() == 2 && list.current_page == 1);
        assertEquals(1, list.total_page);
        list.cate_choice.setSelection(list.cate_value.indexOf("4"));
        layout();
        waitFor(() -> list.atrlist.length() == 1);
        layout();
        View cell = list.tblAtrList.getChildAt(0);
        assertEquals("Chiang Mai Night Bazaar", ((TextView) cell.findViewById(R.id.p_name)).getText().toString());
        waitFor(() -> ((ImageView) cell.findViewById(R.id.p_img)).getDrawable() != null);

        // A search with no match empties the list: it turns invisible, the loader does not stay
        // visible, and total_page is 1.
        list.opt_search_text.setText("zzz");
        list.opt_search_but.performClick();
        waitFor(() -> list.atrlist.length() == 0);
        assertEquals(1, list.total_page);
        assertEquals(View.INVISIBLE, list.tblAtrList.getVisibility());
        assertFalse(list.loader.getVisibility() == View.VISIBLE);

        list.opt_search_text.setText("");
        list.opt_search_but.performClick();
        // Clearing the search gives back one place, not the earlier ten, because the province and
        // category choices still apply.
        waitFor(() -> list.atrlist.length() == 1);
        layout();
        list.tblAtrList.getChildAt(0).findViewById(R.id.p_box).performClick();
        assertEquals("cm_night_bazaar", ((PlaceDetailView) top()).this_placeid);
    }
}
