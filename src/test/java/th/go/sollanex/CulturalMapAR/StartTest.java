/*
 * Robolectric test of the first launch. The map gets markers, the menu labels read in English, and
 * the tutorial shows once and hides on a tap. The settings, about and terms screens open and each
 * closes back toward the map. After the activity is destroyed and started again, the tutorial
 * stays hidden, so its dismissal must outlive the activity.
 */
package th.go.sollanex.CulturalMapAR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void startOpensTheMapWithItsMenuAndTheTutorialOnce() {
        start();
        MainView main = top();
        waitFor(() -> main.gmarkers.size() > 0);
        System.out.println("The map shows: " + main.gmarkers_data);
        assertEquals("News", main.menu_news_txt.getText().toString());
        assertEquals("Authorized Places", main.menu_authorize_txt.getText().toString());
        assertEquals(View.VISIBLE, main.tutor_view.getVisibility());
        main.tutor_view.performClick();
        assertEquals(View.GONE, main.tutor_view.getVisibility());

        main.menu_but.performClick();
        main.menu_settings.performClick();
        SettingsView settings = top();
        assertEquals("Settings", settings.page_title.getText().toString());
        settings.about_but.performClick();
        AboutPage about = top();
        assertTrue(((TextView) about.content).getText().toString().startsWith("Cultural Map AR"));
        about.back_but.performClick();
        settings.tos_but.performClick();
        TermOfService tos = top();
        assertEquals("Terms and Conditions", tos.page_title.getText().toString());
        tos.back_but.performClick();
        // Each back tap pops one screen, so after the about, terms and settings taps the map is on
        // top again.
        settings.back_but.performClick();
        assertTrue(top() instanceof MainView);

        controller.pause().stop().destroy();
        start();
        assertEquals(View.GONE, ((MainView) top()).tutor_view.getVisibility());
    }
}
