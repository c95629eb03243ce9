/*
 * Tests sign-in, favourites, settings and the report form by driving MainActivity through the
 * AppTest helpers against the local server, then reading the server's favorites map and reports
 * list to check what the app sent. Sign-in always ends in the latest AlertDialog: a screen's
 * sign-in button is clicked first, then signIn fills in and confirms the dialog. Outcomes are
 * mostly read from dialog titles through showing and latestTitle. Each screen is opened with an
 * activity go method followed by top(), which lays the screen out before its queued calls may run.
 */
package th.go.sollanex.CulturalMapAR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

public class AccountTest extends AppTest {

    /** Types the e-mail into the sign-in stand-in's dialog and confirms it. */
    static void signIn(String email) {
        // The dialog must be the most recent one shown, so nothing may open another dialog between
        // the sign-in click and this call. Its custom view is cast straight to EditText, so that
        // view has to be the text field itself.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The null check comes first because getLatestDialog is null before any dialog has appeared.
     * Inside waitFor, a false result only loops again until the reply shows the titled dialog.
     */
    static boolean showing(String title) {
        return ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing() && latestTitle().equals(title);
    }

    /**
     * Throws if no dialog has been shown yet, so it is only called right after a click that shows
     * its dialog without waiting for a reply.
     */
    static String latestTitle() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString();
    }

    @Test
    public void savingAFavouriteSignsInFetchesTheAccountsListAndSaves() throws Exception {
        start();
        // The account already holds Wat Arun on the server, so after sign-in the fetched list plus
        // Wat Pho gives 2 entries, with Wat Arun first.
        server.favorites.put("ann@example.com", new JSONArray().put(new JSONObject().put("name", "Wat Arun").put("place_id", "bkk_wat_arun")));
        PlaceDetailView detail = openPlace("bkk_wat_pho", "Wat Pho");
        // Row 1 of the content list holds the save control; openPlace has laid the rows out, so
        // getChildAt returns a real view.
        detail.pContent_list.getChildAt(1).findViewById(R.id.pdbar_save).performClick();
        // Saving while signed out shows the login panel instead of saving.
        assertEquals(View.VISIBLE, detail.login_view.getVisibility());
        detail.gg_but.performClick();
        assertEquals(View.GONE, detail.login_view.getVisibility());
        signIn("ann@example.com");
        waitFor(() -> activity.favlist.length() == 2);
        waitFor(() -> showing("Saved"));
        // Favourites are stored as an object with a favorites array, which is one of the two forms
        // favoritesFrom reads.
        assertEquals(2, new JSONObject(activity.settings.getString("favorite", "")).getJSONArray("favorites").length());
        assertEquals("ann@example.com", activity.login_email);
        assertEquals(2, server.favorites.get("ann@example.com").length());

        // Saving the same place a second time is refused with a dialog rather than a second entry.
        detail.pContent_list.getChildAt(1).findViewById(R.id.pdbar_save).performClick();
        assertEquals("Already saved", latestTitle());

        // A full teardown and a fresh activity mean the checks below can only pass if the e-mail
        // and favourites are restored from settings, not from memory.
        controller.pause().stop().destroy();
        start();
        assertEquals("ann@example.com", activity.login_email);
        assertEquals("bkk_wat_pho", activity.favlist.getJSONObject(1).getString("place_id"));
    }

    @Test
    public void aCancelledSignInSavesNothing() throws Exception {
        start();
        PlaceDetailView detail = openPlace("bkk_wat_pho", "Wat Pho");
        detail.pContent_list.getChildAt(1).findViewById(R.id.pdbar_save).performClick();
        detail.fb_but.performClick();
        // An empty e-mail is how a cancelled sign-in is simulated.
        signIn("");
        // Draining the queue first means any save call would already have run when the checks are
        // made.
        settle();
        assertEquals("", activity.login_email);
        assertEquals(0, activity.favlist.length());
    }

    @Test
    public void bothStoredFormsOfTheFavouritesAreRead() throws Exception {
        String array = "[{\"name\":\"Wat Pho\",\"place_id\":\"bkk_wat_pho\"}]";
        // A bare array and an object wrapping it under favorites both give the same first entry.
        assertEquals("bkk_wat_pho", MainActivity.favoritesFrom(array).getJSONObject(0).getString("place_id"));
        assertEquals("bkk_wat_pho", MainActivity.favoritesFrom("{\"result\":true,\"favorites\":" + array + "}").getJSONObject(0).getString("place_id"));
    }

    @Test
    public void settingsSignInOutLanguageAndHowTo() throws Exception {
        start();
        // The map screen is kept so its labels can be checked after the language changes on the
        // settings screen above it.
        MainView main = top();
        activity.goSettings();
        SettingsView settings = top();
        assertEquals("Log in", settings.acc_but.getText().toString());
        settings.acc_but.performClick();
        assertEquals(View.VISIBLE, settings.login_view.getVisibility());
        settings.fb_but.performClick();
        signIn("bob@example.com");
        waitFor(() -> "bob@example.com".equals(settings.acc_name.getText().toString()));
        assertEquals("Log out", settings.acc_but.getText().toString());
        // Log out takes effect at once, with no server reply awaited: the e-mail, the shown name
        // and the favourites list are all cleared in one click.
        settings.acc_but.performClick();
        assertEquals("", activity.login_email);
        assertEquals("", settings.acc_name.getText().toString());
        assertEquals(0, activity.favlist.length());

        // Thai relabels both the open settings screen and the map beneath it, is stored under
        // deviceLanguage, and reloads the pins, whose names are then checked for Thai script
        // characters (U+0E00 to U+0E7F).
        settings.lang_but_th.performClick();
        waitFor(() -> "ตั้งค่า".equals(settings.page_title.getText().toString()));
        assertEquals("ข่าวสาร", main.menu_news_txt.getText().toString());
        assertEquals("th", activity.settings.getString("deviceLanguage", ""));
        waitFor(() -> main.gmarkers_data.optJSONObject(0) != null && main.gmarkers_data.optJSONObject(0).optString("name").matches(".*[\\u0E00-\\u0E7F].*"));
        settings.howto_but.performClick();
        assertEquals(View.VISIBLE, settings.tutor_view.getVisibility());
        // The tutorial image follows the chosen language.
        assertEquals(R.drawable.tutorial_th, shadowOf(settings.tutor_view.getDrawable()).getCreatedFromResId());
        settings.lang_but_en.performClick();
        waitFor(() -> "Settings".equals(settings.page_title.getText().toString()));
    }

    ReportView openReport() {
        start();
        activity.goReport("Wat Pho", "2 Sanam Chai Rd");
        return top();
    }

    @Test
    public void aReportNeedsCategoryAndProvince() throws Exception {
        ReportView report = openReport();
        // The count is taken first, so the check still holds when the server already holds reports
        // from earlier tests.
        int before = server.reports.size();
        report.cate_choice.setSelection(2);
        // A layout pass lets the spinners apply their new selections before submit is clicked.
        layout();
        report.submit_but.performClick();
        assertEquals("Cannot send", latestTitle());
        // Each half is rejected on its own: a category with the province at index 0, then a
        // province with the category at index 0.
        report.cate_choice.setSelection(0);
        report.pv_choice.setSelection(1);
        layout();
        report.submit_but.performClick();
        assertEquals("Cannot send", latestTitle());
        settle();
        assertEquals(before, server.reports.size());
    }

    @Test
    public void aReportWithAPictureIsSentAndStored() throws Exception {
        // A first form is opened and closed before the real one. The later check that
        // closed.sel_img stays empty proves that the picked picture reaches only the form on top.
        ReportView closed = openReport();
        activity.onBackPressed();
        activity.goReport("Wat Pho", "2 Sanam Chai Rd");
        ReportView report = top();
        report.cate_choice.setSelection(2);
        report.pv_choice.setSelection(1);
        layout();
        report.p_ainfo.setText("The roof is broken");
        report.show_img.performClick();
        assertEquals(View.VISIBLE, report.action_main.getVisibility());
        report.actbut_gallery.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "roof.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery intent is answered with a real 400 by 300 PNG from the cache directory.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitFor(() -> !report.sel_img.isEmpty());
        assertEquals("", closed.sel_img);
        // The preview keeps the picture's aspect at a height of 100 dp: width = dpToPx(100) / 300
        // × 400, so at 2 px per dp this is 200 / 300 × 400, about 267 px.
        assertEquals(Math.round(activity.dpToPx(100) / 300.0 * 400), report.show_img.getLayoutParams().width);
        waitFor(() -> report.show_img.getBackground() instanceof android.graphics.drawable.BitmapDrawable);

        int before = server.reports.size();
        report.submit_but.performClick();
        waitFor(() -> server.reports.size() == before + 1);
        JSONObject sent = server.reports.get(before);
        // The server receives the category label and province id for selections 2 and 1, not the
        // spinner indices.
        assertEquals("Damaged site", sent.getString("rcate"));
        assertEquals("Wat Pho", sent.getString("loc_name"));
        assertEquals("10", sent.getString("loc_pvid"));
        assertEquals("The roof is broken", sent.getString("rcontent"));
        // The server saves the upload as a file whose path comes back in picture; an equal length
        // shows that the upload arrived at full size.
        assertEquals(png.length(), new File(sent.getString("picture")).length());
        waitFor(() -> showing("Report sent"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(top() instanceof MainView);
    }

    @Test
    public void theCameraPictureComesBackToTheForm() throws Exception {
        ReportView report = openReport();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        report.show_img.performClick();
        report.actbut_camera.performClick();
        Intent shot = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The capture result carries no data, so the picture is read from activity.camera_file.
        // The test writes a 200 by 100 PNG there before delivering RESULT_OK.
        try (FileOutputStream out = new FileOutputStream(activity.camera_file)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, null);
        waitFor(() -> report.sel_img.equals(activity.camera_file.getAbsolutePath()));
        // Once a picture is chosen, the image control shows no text label.
        assertFalse(report.show_img.getText().length() > 0);
    }
}
