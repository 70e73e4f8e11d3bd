/*
 * Robolectric tests for the radio tab of MainActivity. Each test opens the tab through HostedApp
 * and waits for the on-air poll to fill the views. It then checks those views against the same
 * feed fetched directly, and checks the intents started by taps on the song cards, the snackbar
 * action, and the call and chat buttons. Started activities are read one at a time from the
 * activity's shadow queue, so each click is followed by its own getNextStartedActivity check.
 */
package com.cyberia.dima.radiomajak.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyberia.dima.radiomajak.HostedApp;
import com.cyberia.dima.radiomajak.MainActivity;
import com.cyberia.dima.radiomajak.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class RadioFragmentTest extends HostedApp {
    /**
     * The test fetches this feed itself, so the expected values come from the same data the
     * fragment shows rather than being hard-coded.
     */
    private static final String ON_AIR = "https://radio-api.example/mayak_api_v3/radio_in_air.json";

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void pollFillsShowProgressNextShowAndSongCards() throws Exception {
        MainActivity main = radioTab();
        // Waiting for the fifth card to turn visible gives the poll time to fill the views read
        // below; reading them earlier could see empty text.
        waitFor("the song cards", () -> main.findViewById(R.id.card_view_5).getVisibility() == View.VISIBLE);
        JSONObject feed = new JSONObject(fetch(ON_AIR));
        assertEquals(feed.getString("now_in_air_subtitle"), text(main, R.id.now_in_air_subtitle_textview));
        assertEquals(feed.getString("next_in_air_title"), text(main, R.id.next_in_air_title_textview));
        assertEquals(feed.getString("next_in_air_time"), text(main, R.id.next_in_air_time_textview));
        ProgressBar progress = main.findViewById(R.id.show_progress_bar);
        assertFalse(progress.isIndeterminate());
        assertEquals(feed.getInt("show_max"), progress.getMax());
        // A difference of at most 1 is accepted, so the bar need not match the fetched value
        // exactly; for example, a feed value of 41 with a bar at 40 passes.
        assertTrue(Math.abs(feed.getInt("show_progress") - progress.getProgress()) <= 1);
        JSONArray songs = feed.getJSONArray("songs");
        assertEquals(songs.getJSONObject(0).getString("song_title"), text(main, R.id.song_title_textview1));
        // Card n shows song index n-1: card 1 shows songs[0] and the fourth card's subtitle comes
        // from songs[3].
        assertEquals(songs.getJSONObject(3).getString("song_subtitle"), text(main, R.id.song_subtitle_textview4));
        // The fifth card is not a song but a fixed label that links to the full playlist, which
        // the next click opens.
        assertEquals("Весь плейлист", text(main, R.id.song_title_textview5));

        main.findViewById(R.id.card_view_5).performClick();
        assertEquals(PlayListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Tapping a song card copies "title - subtitle" to the clipboard and shows a snackbar
        // whose action starts a web search for that same text.
        main.findViewById(R.id.card_view_2).performClick();
        String song = text(main, R.id.song_title_textview2) + " - " + text(main, R.id.song_subtitle_textview2);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(song, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        waitFor("the snackbar", () -> snackbarText(main) != null);
        assertEquals(song + " - скопировано", snackbarText(main));
        pressSnackbarAction(main);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals(song, search.getStringExtra(SearchManager.QUERY));
        // with no app to search the web, Find does nothing
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        pressSnackbarAction(main);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void feedWithoutShowSaysSoAndSpinsTheBar() throws Exception {
        // Serving an empty schedule before the tab opens leaves the fragment with no show to
        // display. It then falls back to an error title, an indeterminate bar, and hidden
        // next-show and subtitle views.
        serveData("schedule.txt", "");
        MainActivity main = radioTab();
        // The title stays empty until the fragment has handled the load, so its first non-empty
        // text is the fallback.
        waitFor("the fallback title", () -> text(main, R.id.now_in_air_title_textview).length() > 0);
        assertEquals("Не удалось загрузить данные", text(main, R.id.now_in_air_title_textview));
        assertTrue(((ProgressBar) main.findViewById(R.id.show_progress_bar)).isIndeterminate());
        assertEquals(View.GONE, main.findViewById(R.id.next_in_air_cardview).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.now_in_air_subtitle_textview).getVisibility());
    }

    private static AlertDialog openDialog(MainActivity main, int button) {
        main.findViewById(button).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Picks entry item of the chat dialog and returns the intent it starts. Idling the main looper
     * runs the work the click posted, so the intent is recorded before it is read.
     */
    private static Intent message(MainActivity main, int item) {
        shadowOf(openDialog(main, R.id.chat_img_view).getListView()).performItemClick(item);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void callAndMessageTheStudio() {
        MainActivity main = radioTab();
        // ACTION_DIAL only fills the dialer with the number, so the test expects no call to be
        // placed.
        openDialog(main, R.id.call_img_view).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+74957287171", call.getDataString());

        // Each message() call opens a fresh chat dialog, so every entry is checked from the same
        // starting state.
        assertEquals("https://play.google.com/store/apps/details?id=com.whatsapp", message(main, 0).getDataString());
        assertEquals("https://play.google.com/store/apps/details?id=com.viber.voip", message(main, 1).getDataString());
        assertEquals("https://vk.me/mayakfm", message(main, 2).getDataString());
        Intent sms = message(main, 3);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:5533", sms.getDataString());
    }
}
