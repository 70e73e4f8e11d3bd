/*
 * Launches MainActivity under HostedApp and checks what the first screens do. A fresh install
 * passes straight to DonateActivity, and a launch after skipDonate lands on the radio tab with the
 * on-air title. The chosen tab and the theme come back on the next launch, and the flags in
 * settings.json either close the app or hold it behind a dialog that cannot be cancelled. Each
 * test builds a new activity through the private launch helper, so the only state carried between
 * launches is what the app itself stores.
 */
package com.cyberia.dima.radiomajak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyberia.dima.radiomajak.news.NewsFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LaunchTest extends HostedApp {

    /**
     * Passes no intent, as a start from the launcher would, and returns the created activity from
     * the controller.
     */
    private MainActivity launch() {
        return launch(MainActivity.class, null).get();
    }

    @Test
    public void freshInstallHandsOverToTheDonateScreen() {
        MainActivity main = launch();
        // With no donate choice recorded, MainActivity starts DonateActivity and finishes itself
        // instead of showing the tabs.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DonateActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void radioTabShowsWhatIsOnAirNow() throws Exception {
        // Without this the launch would hand over to DonateActivity, as in the test above, and no
        // tab would be shown.
        skipDonate();
        MainActivity main = launch();
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        assertTrue(navigation.getMenu().findItem(R.id.navigation_radio).isChecked());
        assertEquals("Реклама", ((TextView) main.findViewById(R.id.adView_main_activity)).getText().toString());
        TextView title = main.findViewById(R.id.now_in_air_title_textview);
        // The title arrives from the network after creation, so the test waits for it to be filled
        // before comparing.
        waitFor("the on-air title", () -> title.getText().length() > 0);
        // The expected title is read from the same URL rather than written in, so the check
        // follows whatever the server holds.
        String onAir = new JSONObject(fetch("https://radio-api.example/mayak_api_v3/radio_in_air.json")).getString("now_in_air_title");
        assertEquals(onAir, title.getText().toString());
        // the kill switch as shipped (both flags false) changes nothing
        assertFalse(main.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void nextLaunchReopensTheLastTabInTheStoredTheme() {
        skipDonate();
        MainActivity main = launch();
        main.findViewById(R.id.navigation_news).performClick();
        // Lets the tab switch run, so the fragment's name is stored before the second launch reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("news_fragment", sp.getString("fragment_code_name_in_sp", null));
        // Changes the stored theme between launches; the theme is checked only on the next
        // activity, which is created after the change.
        sp.edit().putString("theme_mode_in_sp", "dark").commit();
        MainActivity next = launch();
        BottomNavigationView navigation = next.findViewById(R.id.navigation);
        assertTrue(navigation.getMenu().findItem(R.id.navigation_news).isChecked());
        assertTrue(next.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof NewsFragment);
        assertEquals(R.style.AppThemeDark_NoActionBar, next.getThemeResId());
    }

    @Test
    public void killSwitchClosesTheAppOrBlocksItWithADialog() throws Exception {
        skipDonate();
        // The settings answer is set before each launch, so each activity reads its own flags.
        serveData("settings.json", "{\"destruction\": true, \"show_dialog\": false}");
        MainActivity closed = launch();
        // With destruction true the activity finishes once the settings answer arrives, which
        // comes after creation, so the test waits rather than asserting at once.
        waitFor("the activity to finish", closed::isFinishing);

        serveData("settings.json", "{\"destruction\": false, \"show_dialog\": true}");
        MainActivity blocked = launch();
        waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With show_dialog true the activity stays open behind a dialog that cannot be dismissed
        // by back or an outside touch.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Эта версия приложения больше не поддерживается.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(blocked.isFinishing());
        // Only the positive button closes the activity; idling the looper lets the click run
        // before the check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(blocked.isFinishing());
    }
}
