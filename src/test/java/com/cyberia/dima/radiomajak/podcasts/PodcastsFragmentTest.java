/*
 * Robolectric tests for PodcastsFragment, the two-column podcast grid. openGrid puts the fragment
 * into MainActivity's fragment_container and waits for cards or a snackbar; it runs first in every
 * test because it sets main. The tests compare the grid with the podcast JSON from podcasts() and
 * with App.getPodcastItems(). They also use favourites and last-played values written into sp
 * before the grid opens. Taps are checked through the intent of the next started activity, and the
 * favourites button, search and last-played bar through item counts, view text and stored values.
 */
package com.cyberia.dima.radiomajak.podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cyberia.dima.radiomajak.App;
import com.cyberia.dima.radiomajak.HostedApp;
import com.cyberia.dima.radiomajak.MainActivity;
import com.cyberia.dima.radiomajak.R;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import standin.StandInServer;

public class PodcastsFragmentTest extends HostedApp {
    /**
     * Set by openGrid and used by every later lookup and snackbar check.
     */
    private MainActivity main;

    /** Hosts the grid in MainActivity's fragment_container, as loadFragment does, and waits for its cards. */
    private RecyclerView openGrid() {
        skipDonate();
        main = launch(MainActivity.class, null).get();
        // FragmentTransaction.commit is asynchronous, so the recycler is found only after the wait
        // below.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new PodcastsFragment()).commit();
        waitFor("the grid", () -> main.findViewById(R.id.podcasts_recyclerview) != null);
        RecyclerView grid = main.findViewById(R.id.podcasts_recyclerview);
        // Cards or a snackbar ends the wait, so the connection-error test gets past here with an
        // empty grid.
        waitFor("the cards", () -> grid.getChildCount() > 0 || snackbarText(main) != null);
        return grid;
    }

    /**
     * The position must be laid out; otherwise findViewHolderForAdapterPosition gives null and
     * this throws.
     */
    private static String title(RecyclerView grid, int position) {
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.podcast_title_in_recyclerview_item)).getText().toString();
    }

    @Test
    public void theGridShowsThePodcastsInTwoColumnsAndATapOpensOne() throws Exception {
        JSONArray podcasts = podcasts();
        RecyclerView grid = openGrid();
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(podcasts.length(), grid.getAdapter().getItemCount());
        // The loaded podcasts are also kept in App, one item per podcast.
        assertEquals(podcasts.length(), App.getPodcastItems().size());
        JSONObject second = podcasts.getJSONObject(1);
        assertEquals(second.getString("title"), title(grid, 1));
        assertEquals(second.getString("episode_count_str"), ((TextView) grid.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.podcast_count_in_recyclerview_item)).getText().toString());
        // After loading, the refresh indicator must be off.
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.podcasts_swipeRefreshLayout)).isRefreshing());

        // Here the click goes to the whole card, not to an inner view.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(second.getString("id"), intent.getStringExtra("intent_podcast_id"));
        // A default of true makes a missing extra fail: opening from the grid must not autoplay.
        assertFalse(intent.getBooleanExtra("intent_podcast_autoplay", true));
    }

    @Test
    public void theConnectionErrorOffersARetry() throws Exception {
        int count = podcasts().length();
        StandInServer.stop();
        RecyclerView grid = openGrid();
        waitFor("the error", () -> snackbarText(main) != null);
        assertEquals(main.getString(R.string.connection_error), snackbarText(main));
        assertEquals(0, grid.getAdapter().getItemCount());
        // After the error the grid is empty and the refresh indicator is off, leaving only the
        // retry.
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.podcasts_swipeRefreshLayout)).isRefreshing());

        StandInServer.start();
        pressSnackbarAction(main);
        // The wait ends only when the retry against the restarted server shows every podcast.
        waitFor("the cards", () -> grid.getAdapter().getItemCount() == count);
    }

    @Test
    public void theFavouritesButtonShowsTheHeartsFavouritesAndBackRestoresTheList() throws Exception {
        JSONArray podcasts = podcasts();
        JSONObject third = podcasts.getJSONObject(2);
        // Stores one favourite, the third podcast, before the grid loads.
        sp.edit().putString("favourites_in_shared_pref_json_string", new JSONArray().put(new JSONObject()
                .put("id", third.getString("id")).put("new_episodes_count", 1)).toString()).commit();
        RecyclerView grid = openGrid();
        ExtendedFloatingActionButton fab = main.findViewById(R.id.favourites_fab);
        // The button toggles. The first press shows only favourites and changes its label; the
        // second press brings back all podcasts and the first label.
        fab.performClick();
        // Both counts must reach 1 before title(grid, 0) can read a bound holder.
        waitFor("the favourites", () -> grid.getAdapter().getItemCount() == 1 && grid.getChildCount() == 1);
        assertEquals(third.getString("title"), title(grid, 0));
        assertEquals("Назад", fab.getText().toString());

        fab.performClick();
        assertEquals(podcasts.length(), grid.getAdapter().getItemCount());
        assertEquals("Избранное", fab.getText().toString());
    }

    @Test
    public void withNoFavouritesTheButtonSaysSo() throws Exception {
        RecyclerView grid = openGrid();
        ((ExtendedFloatingActionButton) main.findViewById(R.id.favourites_fab)).performClick();
        // With nothing stored under the favourites key, the press leaves the grid empty and shows
        // favourites_empty.
        waitFor("the message", () -> snackbarText(main) != null);
        assertEquals(main.getString(R.string.favourites_empty), snackbarText(main));
        assertEquals(0, grid.getAdapter().getItemCount());
    }

    @Test
    public void searchKeepsTheTitlesThatContainTheText() throws Exception {
        JSONArray podcasts = podcasts();
        String title = podcasts.getJSONObject(4).getString("title");
        RecyclerView grid = openGrid();
        MenuItem search = ((Toolbar) main.findViewById(R.id.podcasts_toolbar)).getMenu()
                .findItem(R.id.podcast_fragment_menu_action_search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        // substring(2, 8) takes six characters starting at the third, so a title of "Abcdefgh"
        // gives the query "CDEFGH". The title needs at least eight characters, and the wait
        // expects the piece to match this title alone.
        searchView.setQuery(title.substring(2, 8).toUpperCase(), false);
        waitFor("the match", () -> grid.getAdapter().getItemCount() == 1 && grid.getChildCount() == 1);
        assertEquals(title, title(grid, 0));

        // A query no title contains empties the grid and shows empty_search.
        searchView.setQuery("нет такого", false);
        assertEquals(0, grid.getAdapter().getItemCount());
        waitFor("the message", () -> snackbarText(main) != null);
        assertEquals(main.getString(R.string.empty_search), snackbarText(main));

        search.collapseActionView();
        // Collapsing the search view restores every podcast, checked with no wait.
        assertEquals(podcasts.length(), grid.getAdapter().getItemCount());
    }

    @Test
    public void theLastPlayedBarResumesOrForgetsTheEpisode() throws Exception {
        // The expected bar title is the second episode of podcast 101 in the server's episodes
        // JSON.
        String saved = new JSONObject(fetch("https://podcasts.example/mayak_api_v3/episodes.json?id=101"))
                .getJSONArray("episodes").getJSONObject(1).getString("title");
        // A last-played entry is written before the grid opens. Progress 30 of duration 120 should
        // fill a quarter of the bar.
        sp.edit().putString("last_played_title_in_sp", saved).putString("last_played_podcast_id_in_sp", "101")
                .putInt("last_played_progress_in_sp", 30).putInt("last_played_duration_in_sp", 120).commit();
        openGrid();
        View bar = main.findViewById(R.id.last_played_bottom_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(saved, ((TextView) main.findViewById(R.id.title_last_played)).getText().toString());
        ProgressBar progress = main.findViewById(R.id.last_played_progress_bar);
        assertEquals(120, progress.getMax());
        assertEquals(30, progress.getProgress());

        // Opening from the bar passes the stored podcast id and asks for autoplay, unlike a tap on
        // a grid card.
        main.findViewById(R.id.open_last_played).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("101", intent.getStringExtra("intent_podcast_id"));
        assertTrue(intent.getBooleanExtra("intent_podcast_autoplay", false));

        // Delete hides the bar and resets every stored field to an empty string or 0. The defaults
        // null and -1 make a missing key fail the checks.
        main.findViewById(R.id.delete_last_played).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("", sp.getString("last_played_title_in_sp", null));
        assertEquals("", sp.getString("last_played_podcast_id_in_sp", null));
        assertEquals(0, sp.getInt("last_played_progress_in_sp", -1));
        assertEquals(0, sp.getInt("last_played_duration_in_sp", -1));
    }
}
