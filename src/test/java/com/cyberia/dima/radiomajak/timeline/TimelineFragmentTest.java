/*
 * Robolectric tests for the timeline tab. They fetch this week's and next week's schedule
 * directly, open MainActivity on that tab, and check the list the fragment builds from both weeks
 * against that data. One test follows the show on air from its row to PlayerActivity and its
 * episodes; one checks each row's headers and colours; one checks the error and empty-list
 * snackbars and the retry. Rows run across both weeks with this week first, so a row index i of at
 * least week.length() is row i - week.length() of next week.
 */
package com.cyberia.dima.radiomajak.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyberia.dima.radiomajak.HostedApp;
import com.cyberia.dima.radiomajak.MainActivity;
import com.cyberia.dima.radiomajak.R;
import com.cyberia.dima.radiomajak.podcasts.PlayerActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import standin.StandInServer;

public class TimelineFragmentTest extends HostedApp {
    /**
     * The time query takes thisWeek or nextWeek.
     */
    private static final String URL = "https://api.smotrim.ru/api/v1/tvps/channels/81/doubles/81/?time=";

    private static JSONArray programme(String time) throws Exception {
        return new JSONObject(fetch(URL + time)).getJSONArray("data");
    }

    /**
     * Returns the index of the first show flagged inAir, or -1 if none. Callers index with the
     * result directly.
     */
    private static int onAir(JSONArray week) throws Exception {
        for (int i = 0; i < week.length(); i++) if (week.getJSONObject(i).getBoolean("inAir")) return i;
        return -1;
    }

    private MainActivity openTimelineTab() {
        skipDonate();
        // Storing this code name before launch makes MainActivity open on the timeline tab. commit
        // writes it synchronously, so the value is in place before the activity reads it.
        sp.edit().putString("fragment_code_name_in_sp", "timeline_fragment").commit();
        return launch(MainActivity.class, null).get();
    }

    /** Waits for this week then next week in the list. */
    private RecyclerView rows(MainActivity main, int count) {
        RecyclerView list = main.findViewById(R.id.timeline_recyclerview);
        // The adapter holds both weeks' rows only once both loads are in, and a child view shows
        // that rows have been laid out.
        waitFor("both weeks", () -> list.getAdapter().getItemCount() == count && list.getChildCount() > 0);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void timelineTabShowsTheWeekAroundTheShowOnAirAndATapOpensItsPodcast() throws Exception {
        JSONArray week = programme("thisWeek"), next = programme("nextWeek");
        int inAir = onAir(week);
        JSONObject show = week.getJSONObject(inAir), brand = show.getJSONObject("brand");
        MainActivity main = openTimelineTab();
        RecyclerView list = rows(main, week.length() + next.length());
        // the list opens two shows before the one on air (how many rows follow it depends on their heights)
        assertEquals(Math.max(inAir - 2, 0), ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        // The on-air row may lie below the screen, so the list is scrolled to it before its holder
        // is looked up.
        list.scrollToPosition(inAir);
        waitFor("the show on air", () -> list.findViewHolderForAdapterPosition(inAir) != null);
        RecyclerView.ViewHolder onScreen = list.findViewHolderForAdapterPosition(inAir);
        // substring(11, 16) keeps the hh:mm after the 10-character date and its separator, which
        // is what the row shows as the time.
        assertEquals(show.getString("realDateStart").substring(11, 16), text(onScreen.itemView, R.id.program_item_time));
        // The row drops a leading "brand title. " from the show title; for example, a show "News.
        // Morning" of brand "News" shows as "Morning".
        assertEquals(show.getString("title").replace(brand.getString("title") + ". ", ""), text(onScreen.itemView, R.id.program_item_title));

        onScreen.itemView.findViewById(R.id.program_item_LL).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(brand.getString("id"), intent.getStringExtra("intent_podcast_id"));
        assertEquals("show", intent.getStringExtra("intent_podcast_type"));
        assertEquals(brand.getString("title"), intent.getStringExtra("intent_podcast_title"));
        assertEquals(brand.getString("anons"), intent.getStringExtra("intent_podcast_anons"));
        // Opened from the timeline, the player is told the show is on air, and the type is fixed
        // to show.
        assertTrue(intent.getBooleanExtra("intent_podcast_in_air", false));
        assertEquals(brand.getInt("countAudioEpisodes"), intent.getIntExtra("intent_podcast_count", -1));
        JSONArray sizes = show.getJSONArray("pictures").getJSONObject(0).getJSONArray("sizes");
        // The small and large covers come from size entries 14 and 15 of the show's first picture.
        assertEquals(sizes.getJSONObject(14).getString("url"), intent.getStringExtra("intent_podcast_small_cover"));
        assertEquals(sizes.getJSONObject(15).getString("url"), intent.getStringExtra("intent_podcast_large_cover"));
        // The count string is checked only when the brand also appears in the podcast list;
        // otherwise nothing is asserted for it.
        JSONArray podcasts = podcasts();
        for (int i = 0; i < podcasts.length(); i++)
            if (podcasts.getJSONObject(i).getString("id").equals(brand.getString("id")))
                assertEquals(podcasts.getJSONObject(i).getString("episode_count_str"), intent.getStringExtra("intent_podcast_count_str"));
        // The started intent is fed to a real PlayerActivity launch, which must load exactly
        // countAudioEpisodes episodes under the brand's title.
        PlayerActivity player = launch(PlayerActivity.class, intent).get();
        RecyclerView episodes = player.findViewById(R.id.player_recyclerview);
        int count = brand.getInt("countAudioEpisodes");
        waitFor("the brand's episodes", () -> episodes.getAdapter().getItemCount() == count);
        assertEquals(brand.getString("title"), ((TextView) player.findViewById(R.id.player_header_title_textview)).getText().toString());

        // opened from another tab, the bar shows the screen's name
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        // The toolbar lookup is null-checked, since the view may not exist yet right after
        // switching back to the tab.
        navigation.setSelectedItemId(R.id.navigation_radio);
        navigation.setSelectedItemId(R.id.navigation_timeline);
        waitFor("the screen's name in the bar", () -> main.findViewById(R.id.timeline_toolbar) != null
                && "Программа передач".equals(String.valueOf(((Toolbar) main.findViewById(R.id.timeline_toolbar)).getTitle())));
    }

    @Test
    public void rowsDimThePastHighlightTheShowOnAirAndHeadEachDayAndEachRunOfABrand() throws Exception {
        JSONArray week = programme("thisWeek"), next = programme("nextWeek");
        int inAir = onAir(week);
        MainActivity main = openTimelineTab();
        RecyclerView list = rows(main, week.length() + next.length());
        // The on-air row is recognised by this background colour. Every other row must have a
        // different background, and its title colour tells past from future.
        int highlight = main.getColor(R.color.buttonPrimaryBackgroundLight);
        for (int i = 0; i < week.length() + next.length(); i++) {
            // Row 0 and the first row of next week have no predecessor, so each must show both a
            // date header and a brand block.
            boolean firstOfList = i == 0 || i == week.length();
            JSONObject show = i < week.length() ? week.getJSONObject(i) : next.getJSONObject(i - week.length());
            JSONObject before = firstOfList ? null : i - 1 < week.length() ? week.getJSONObject(i - 1) : next.getJSONObject(i - 1 - week.length());
            // Each position gets its view from bind() instead of from the list's children, which
            // cover only the rows on screen.
            View row = bind(list, null, i).itemView;
            // A new day starts when the first 10 characters, the date, differ from the previous
            // row's; for example, a show after midnight following one at 23:00 gets a header.
            boolean newDay = before == null || !show.getString("realDateStart").startsWith(before.getString("realDateStart").substring(0, 10));
            // A brand block opens each run of consecutive shows with one brand id, so a brand that
            // returns later opens a new block.
            boolean newBrand = before == null || !show.getJSONObject("brand").getString("id").equals(before.getJSONObject("brand").getString("id"));
            assertEquals("date header of row " + i, newDay, row.findViewById(R.id.date_text_view).getVisibility() == View.VISIBLE);
            assertEquals("brand block of row " + i, newBrand, row.findViewById(R.id.brand_LL).getVisibility() == View.VISIBLE);
            int title = ((TextView) row.findViewById(R.id.program_item_title)).getCurrentTextColor();
            int background = ((ColorDrawable) row.findViewById(R.id.program_item_LL).getBackground()).getColor();
            if (i == inAir) {
                // Only the background is checked on the on-air row; its title colour is not
                // asserted.
                assertEquals(highlight, background);
            } else {
                assertTrue("row " + i, background != highlight);
                // Rows before the on-air index use the secondary text colour, and later rows,
                // including all of next week, use the primary one.
                assertEquals("row " + i, main.getColor(i < inAir ? R.color.textSecondaryLight : R.color.textPrimaryLight), title);
            }
        }
    }

    @Test
    public void aFailedOrEmptyLoadSaysSoAndOffersARetry() throws Exception {
        // With the server stopped before launch, the first load fails and the tab shows the
        // connection error.
        StandInServer.stop();
        MainActivity main = openTimelineTab();
        waitFor("the error", () -> snackbarText(main) != null);
        assertEquals(main.getString(R.string.connection_error), snackbarText(main));
        // The retry then gets an empty schedule, which must give a different message from a failed
        // load.
        serveData("schedule.txt", "");
        StandInServer.start();
        pressSnackbarAction(main);
        waitFor("the empty message", () -> "Список программы передач пуст".equals(snackbarText(main)));
    }
}
