/*
 * Robolectric tests for PlayListActivity. They open it from the playlist card on MainActivity,
 * check the rows against the playlist JSON, copy a song by tapping a row, and cover a failed load
 * with retry and an empty playlist. Row checks use getChildAt, so positions count drawn children
 * from the top of the list. The expected playlist is fetched both before and after the rows
 * appear, and either copy is accepted.
 */
package com.cyberia.dima.radiomajak.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyberia.dima.radiomajak.HostedApp;
import com.cyberia.dima.radiomajak.MainActivity;
import com.cyberia.dima.radiomajak.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

public class PlayListActivityTest extends HostedApp {
    /**
     * The playlist JSON the test fetches for its expected values.
     */
    private static final String PLAYLIST = "https://playlist-api.example/mayak_api_v2/get_playlist.php";

    private static RecyclerView listOf(PlayListActivity activity) {
        return activity.findViewById(R.id.play_list_recyclerview);
    }

    /**
     * Reads a drawn child by index, not by adapter position; the two agree only while the list
     * sits at its top.
     */
    private static String row(RecyclerView list, int position, int view) {
        return ((TextView) list.getChildAt(position).findViewById(view)).getText().toString();
    }

    @Test
    public void wholePlaylistCardListsTheSongsNewestFirstAndTapCopies() throws Exception {
        skipDonate();
        MainActivity main = launch(MainActivity.class, null).get();
        waitFor("the playlist card", () -> main.findViewById(R.id.card_view_5).isShown());
        main.findViewById(R.id.card_view_5).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // The activity is launched with the intent the card started, so the test covers what the
        // card passes.
        PlayListActivity activity = launch(PlayListActivity.class, open).get();
        RecyclerView list = listOf(activity);
        JSONArray before = new JSONObject(fetch(PLAYLIST)).getJSONArray("songs");
        waitFor("the songs", () -> list.getChildCount() > 0);
        JSONArray after = new JSONObject(fetch(PLAYLIST)).getJSONArray("songs");
        int count = list.getAdapter().getItemCount();
        // The shown count must match one of the two fetches, so a server change between them does
        // not fail the test.
        assertTrue(count == before.length() || count == after.length());
        // The last JSON entry is the newest and must be row 0: with 5 songs, entry 4 is shown
        // first.
        JSONObject newest = (count == after.length() ? after : before).getJSONObject(count - 1);
        // song_title is expected in the subtitle view and song_subtitle in the title view.
        assertEquals(newest.getString("song_title"), row(list, 0, R.id.play_list_item_song_subtitle));
        assertEquals(newest.getString("song_subtitle"), row(list, 0, R.id.play_list_item_song_title));
        assertEquals(newest.getString("song_time"), row(list, 0, R.id.play_list_item_song_time));

        list.getChildAt(0).performClick();
        // A tap copies "title - subtitle" to the clipboard.
        String song = newest.getString("song_title") + " - " + newest.getString("song_subtitle");
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(song, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // with no app to search the web, Find does nothing and the song stays copied
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        waitFor("the snackbar", () -> snackbarText(activity) != null);
        pressSnackbarAction(activity);
        assertEquals(song, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void failedLoadOffersRetry() {
        // The server is stopped before launch, so the first load fails with connection_error.
        // After the restart, the snackbar action reloads the songs.
        StandInServer.stop();
        PlayListActivity activity = launch(PlayListActivity.class, null).get();
        waitFor("the error", () -> snackbarText(activity) != null);
        assertEquals(activity.getString(R.string.connection_error), snackbarText(activity));
        StandInServer.start();
        pressSnackbarAction(activity);
        waitFor("the songs", () -> listOf(activity).getChildCount() > 0);
    }

    @Test
    public void emptyPlaylistSaysSo() throws Exception {
        // An empty songs.txt gives a playlist with no songs, and the activity shows its
        // empty-playlist message instead of rows.
        serveData("songs.txt", "");
        PlayListActivity activity = launch(PlayListActivity.class, null).get();
        waitFor("the message", () -> snackbarText(activity) != null);
        assertEquals("Плейлист пуст, попробуйте позже", snackbarText(activity));
    }
}
