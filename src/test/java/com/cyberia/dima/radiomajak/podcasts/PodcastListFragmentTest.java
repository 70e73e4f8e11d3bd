/*
 * Robolectric tests for the podcasts tab of MainActivity. Each test opens the tab through the
 * bottom navigation and reads the rows of its RecyclerView. The rows are checked against the
 * podcast JSON from podcasts() or against values written into sp beforehand. openTab runs first in
 * every test because it sets main, which the other helpers and snackbarText use. Taps are checked
 * through the extras of the next started activity, favourites through the JSON string under the
 * favourites key, and refresh by calling the SwipeRefreshLayout listener directly.
 */
package com.cyberia.dima.radiomajak.podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cyberia.dima.radiomajak.HostedApp;
import com.cyberia.dima.radiomajak.MainActivity;
import com.cyberia.dima.radiomajak.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import standin.StandInServer;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PodcastListFragmentTest extends HostedApp {
    /**
     * Set by openTab and null until it runs; every later lookup and snackbar check goes through
     * it.
     */
    private MainActivity main;

    /** Opens the podcasts tab and waits for its rows. */
    private RecyclerView openTab() {
        skipDonate();
        main = launch(MainActivity.class, null).get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_podcast);
        // The fragment's views exist only after the tab switch, so the recycler is found after a
        // wait rather than straight after the selection.
        waitFor("the podcasts tab", () -> main.findViewById(R.id.podcast_list_fragment_recyclerview) != null);
        RecyclerView list = main.findViewById(R.id.podcast_list_fragment_recyclerview);
        // Either rows or a snackbar ends the wait. On a connection error the list stays empty, and
        // the error test checks the snackbar instead of stalling here.
        waitFor("the rows", () -> list.getChildCount() > 0 || snackbarText(main) != null);
        return list;
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, and then this
     * throws. Callers ask only for rows already shown or wait first.
     */
    private static TextView text(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static String title(RecyclerView list, int position) {
        return text(list, position, R.id.podcast_list_recycler_item_title_textview).getText().toString();
    }

    /**
     * SwipeRefreshLayout has no public call that fires a refresh, so the private mListener field
     * is read by reflection and its onRefresh called, the same callback a swipe reaches. If the
     * library renames that field, this throws NoSuchFieldException.
     */
    private void pullToRefresh() throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout layout = main.findViewById(R.id.podcast_list_fragment_swipeRefreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void theTabListsThePodcastsAndATapOpensOne() throws Exception {
        JSONArray podcasts = podcasts();
        RecyclerView list = openTab();
        // The row count must equal the array length, so no podcast is dropped or doubled.
        assertEquals(podcasts.length(), list.getAdapter().getItemCount());
        JSONObject second = podcasts.getJSONObject(1);
        assertEquals(second.getString("title"), title(list, 1));
        // The click goes to the row's inner layout view, not to itemView, because that inner view
        // is where the tap handler is expected.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.podcast_list_recycler_item_LL).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(second.getString("id"), intent.getStringExtra("intent_podcast_id"));
        assertEquals(second.getString("type"), intent.getStringExtra("intent_podcast_type"));
        assertEquals(second.getString("title"), intent.getStringExtra("intent_podcast_title"));
        assertEquals(second.getString("anons"), intent.getStringExtra("intent_podcast_anons"));
        // The default is the opposite of the expected value, so a missing extra fails the check
        // instead of matching by chance.
        assertEquals(second.getBoolean("in_air"), intent.getBooleanExtra("intent_podcast_in_air", !second.getBoolean("in_air")));
        // A default of -1 keeps a missing extra from matching any real count of zero or more.
        assertEquals(second.getInt("episode_count"), intent.getIntExtra("intent_podcast_count", -1));
        assertEquals(second.getString("episode_count_str"), intent.getStringExtra("intent_podcast_count_str"));
        assertEquals(second.getString("large_cover"), intent.getStringExtra("intent_podcast_large_cover"));
        assertEquals(second.getString("small_cover"), intent.getStringExtra("intent_podcast_small_cover"));
    }

    @Test
    public void unreachableServerShowsTheSavedCopyElseTheConnectionError() throws Exception {
        // The expected count is read while the server still answers, before it is stopped.
        int count = podcasts().length();
        StandInServer.stop();
        RecyclerView list = openTab();
        waitFor("the error", () -> snackbarText(main) != null);
        assertEquals(main.getString(R.string.connection_error), snackbarText(main));
        assertEquals(0, list.getAdapter().getItemCount());

        StandInServer.start();
        // The snackbar action retries the load against the restarted server. This successful load
        // is what fills the saved copy checked below.
        pressSnackbarAction(main);
        waitFor("the rows", () -> list.getAdapter().getItemCount() > 0);
        assertEquals(count, list.getAdapter().getItemCount());

        StandInServer.stop();
        pullToRefresh();
        // The prefix check tells the saved-copy message apart from the earlier connection-error
        // text.
        waitFor("the saved copy", () -> snackbarText(main) != null && snackbarText(main).startsWith("Cохраненная"));
        // The expected text uses server_time from the JSON saved under BACKUP_PODCASTS_AND_SHOW,
        // formatted in Russian. 'k' gives hours 1 to 24, so midnight shows as 24:00, not 0:00.
        long saved = new JSONObject(sp.getString("BACKUP_PODCASTS_AND_SHOW", "")).getLong("server_time");
        assertEquals("Cохраненная копия от " + new SimpleDateFormat("d MMMM в k:mm", new Locale("ru")).format(new Date(saved)),
                snackbarText(main));
        // Loading from the saved copy still shows every podcast.
        assertEquals(count, list.getAdapter().getItemCount());
    }

    @Test
    public void theHeartStoresAFavouriteAndMovesItToTheTop() throws Exception {
        JSONObject third = podcasts().getJSONObject(2);
        RecyclerView list = openTab();
        // With no favourites stored yet the rows follow server order, so position 2 is the third
        // podcast.
        View heart = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.podcast_list_recycler_item_favourite_imageview);
        tap(heart);
        // The tap writes the favourites list to sp at once. The new entry holds the podcast id and
        // the current episode_count as new_episodes_count.
        JSONArray favourites = new JSONArray(sp.getString("favourites_in_shared_pref_json_string", ""));
        assertEquals(1, favourites.length());
        assertEquals(third.getString("id"), favourites.getJSONObject(0).getString("id"));
        assertEquals(third.getInt("episode_count"), favourites.getJSONObject(0).getInt("new_episodes_count"));
        list.scrollToPosition(0); // the list keeps its first row in place, so the moved one is above it
        // The move may be drawn after the tap, so the test waits until row 0 exists and shows the
        // third title. optString avoids an exception while the row is not yet bound.
        waitFor("the move", () -> list.findViewHolderForAdapterPosition(0) != null && third.optString("title").equals(title(list, 0)));

        // A second tap on the same podcast, now at the top, removes it and leaves an empty JSON
        // array string.
        tap(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.podcast_list_recycler_item_favourite_imageview));
        assertEquals("[]", sp.getString("favourites_in_shared_pref_json_string", ""));
    }

    @Test
    public void favouritesComeFirstWithTheirNewEpisodes() throws Exception {
        JSONArray podcasts = podcasts();
        JSONObject last = podcasts.getJSONObject(podcasts.length() - 1);
        // The stored favourite has a count two below the server's. For an episode_count of 10, the
        // stored 8 should appear as +2 on the row.
        sp.edit().putString("favourites_in_shared_pref_json_string", new JSONArray().put(new JSONObject()
                .put("id", last.getString("id")).put("new_episodes_count", last.getInt("episode_count") - 2)).toString()).commit();
        RecyclerView list = openTab();
        // The sort can land after the first draw, so the test waits for the favourite at row 0.
        waitFor("the sort", () -> last.optString("title").equals(title(list, 0)));
        TextView newEpisodes = text(list, 0, R.id.podcast_list_recycler_item_new_episodes_count_title_textview);
        assertEquals(View.VISIBLE, newEpisodes.getVisibility());
        assertEquals("+2", newEpisodes.getText().toString());
        // The first server podcast drops to row 1 and, not being a favourite, hides its
        // new-episode count.
        assertEquals(podcasts.getJSONObject(0).getString("title"), title(list, 1));
        assertEquals(View.GONE, text(list, 1, R.id.podcast_list_recycler_item_new_episodes_count_title_textview).getVisibility());
    }

    @Test
    public void searchKeepsTheTitlesThatContainTheText() throws Exception {
        JSONArray podcasts = podcasts();
        // The search term is the second word of the fourth title, so that title needs at least two
        // words separated by spaces.
        String word = podcasts.getJSONObject(3).getString("title").split(" ")[1];
        int matching = 0;
        // Counts the titles that contain the word, ignoring case, which is what the filter is
        // expected to keep.
        for (int i = 0; i < podcasts.length(); i++) {
            if (podcasts.getJSONObject(i).getString("title").toLowerCase().contains(word.toLowerCase())) matching++;
        }
        RecyclerView list = openTab();
        MenuItem search = ((Toolbar) main.findViewById(R.id.podcast_list_fragment_toolbar)).getMenu()
                .findItem(R.id.podcast_fragment_menu_action_search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        // An upper-case query checks that matching ignores case. With submit false, the query only
        // changes the text, and the count is asserted at once.
        searchView.setQuery(word.toUpperCase(), false);
        assertEquals(matching, list.getAdapter().getItemCount());
        // This guards against a word found in every title, which would pass without filtering
        // anything.
        assertTrue(matching < podcasts.length());
        assertEquals(null, snackbarText(main));

        searchView.setQuery("нет такого", false);
        assertEquals(0, list.getAdapter().getItemCount());
        waitFor("the message", () -> snackbarText(main) != null);
        assertEquals(main.getString(R.string.empty_search), snackbarText(main));

        // Collapsing the search view brings every row back; the test waits for this instead of
        // asserting it at once.
        search.collapseActionView();
        waitFor("the whole list", () -> list.getAdapter().getItemCount() == podcasts.length());
    }

    @Test
    public void pullToRefreshReloadsTheList() throws Exception {
        RecyclerView list = openTab();
        // After this call the server answers with a single line for podcasts.txt, so a refresh
        // should leave exactly one podcast.
        serveData("podcasts.txt", "900|podcast|Новый подкаст|Только что вышел.\n");
        pullToRefresh();
        // Both the adapter count and the drawn children must reach 1, so that title(list, 0) finds
        // a bound holder.
        waitFor("the new list", () -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals("Новый подкаст", title(list, 0));
        // The refresh indicator must be off once the new list is shown.
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.podcast_list_fragment_swipeRefreshLayout)).isRefreshing());
    }
}
