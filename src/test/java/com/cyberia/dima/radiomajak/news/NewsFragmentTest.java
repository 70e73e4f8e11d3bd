/*
 * Runs MainActivity on the news tab and checks the list against the server's answer for a day: the
 * toolbar shows the answer's title and the rows show its items in order. A tap on a card opens
 * NewsActivity with the extras it needs. Coming back to the tab redraws from what was already
 * loaded. The date picker loads another day and then today again, and pull to refresh and the
 * snackbar retry both load the day anew. assertShows waits on the list after each change, since
 * loads finish after the call that triggered them returns.
 */
package com.cyberia.dima.radiomajak.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import standin.StandInServer;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.Locale;

public class NewsFragmentTest extends HostedApp {

    /** What the stand-in answers for the day, asked as the app asks (day and month with two digits). */
    private static JSONObject answer(LocalDate day) throws Exception {
        // Day and month are padded to two digits, and Locale.US keeps the digits ASCII; the fifth
        // day of the third month gives day=05&month=03.
        return new JSONObject(fetch(String.format(Locale.US,
                "https://news-backend.example/mayak_api_v2/get_news.php?day=%02d&month=%02d&year=%d",
                day.getDayOfMonth(), day.getMonthValue(), day.getYear())));
    }

    private MainActivity openNewsTab() {
        skipDonate();
        // Stores the news fragment as the last tab, so MainActivity opens on it.
        sp.edit().putString("fragment_code_name_in_sp", "news_fragment").commit();
        return launch(MainActivity.class, null).get();
    }

    /** Waits until the list shows the day's answer: the toolbar title and the rows in order. */
    private void assertShows(MainActivity main, JSONObject answer) throws Exception {
        RecyclerView list = main.findViewById(R.id.news_recyclerview);
        Toolbar toolbar = main.findViewById(R.id.news_toolbar);
        String title = answer.getString("title");
        JSONArray news = answer.getJSONArray("news");
        // Waits for the title, the adapter size and at least one laid-out row together, since they
        // are updated at different moments.
        waitFor("the news of " + title, () -> title.equals(String.valueOf(toolbar.getTitle()))
                && list.getAdapter().getItemCount() == news.length() && list.getChildCount() > 0);
        for (int i = 0; i < news.length(); i++) {
            // Each position is bound to a holder and its title compared with the item at the same
            // index of the answer.
            RecyclerView.ViewHolder row = bind(list, null, i);
            assertEquals(news.getJSONObject(i).getString("title"),
                    ((TextView) row.itemView.findViewById(R.id.news_title_textview)).getText().toString());
        }
    }

    private DatePickerDialog openDatePicker(MainActivity main) {
        // Robolectric's window is not in touch mode: it focuses the first card and scrolls down to
        // it, which hides the button; scrolling back up shows it, as on a device.
        ((RecyclerView) main.findViewById(R.id.news_recyclerview)).scrollBy(0, -1);
        View button = main.findViewById(R.id.news_fab);
        // The button can be tapped only once it is shown at full scale, after the scroll brings it
        // back.
        waitFor("the date button", () -> button.isShown() && button.getScaleX() == 1f);
        tap(button);
        // The tap opens a DatePickerDialog, the latest dialog shown.
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newsTabShowsTodaysNewsAndATapOpensTheItem() throws Exception {
        // The expected answer is fetched for today's date, the day the tab loads first.
        JSONObject answer = answer(LocalDate.now());
        MainActivity main = openNewsTab();
        assertShows(main, answer);
        JSONObject first = answer.getJSONArray("news").getJSONObject(0);
        RecyclerView list = main.findViewById(R.id.news_recyclerview);
        // Tapping the first card's cover starts NewsActivity; its intent is captured rather than
        // run.
        list.getChildAt(0).findViewById(R.id.cover_card_view).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(first.getString("news_id"), next.getStringExtra("news_id_in_intent"));
        assertEquals(first.getString("title"), next.getStringExtra("news_title_in_intent"));
        // The date extra joins the day's title and the item's time with a comma and a space.
        assertEquals(answer.getString("title") + ", " + first.getString("time"), next.getStringExtra("news_timedate_in_intent"));
        // The text extra is the description behind the tab, space, tab prefix that NewsActivity
        // shows as its preview.
        assertEquals("\t \t" + first.getString("description"), next.getStringExtra("news_text_in_intent"));
        assertEquals(first.getString("img"), next.getStringExtra("news_img_url_in_intent"));
    }

    @Test
    public void returningToTheTabRedrawsFromTheCacheWithoutARequest() throws Exception {
        JSONObject answer = answer(LocalDate.now());
        MainActivity main = openNewsTab();
        assertShows(main, answer);
        // With the server stopped, any new request would fail and show a snackbar, so an unchanged
        // list and no snackbar show the redraw came from the cache.
        StandInServer.stop();
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        // Switching away and back replaces the fragment; the news list must come back without a
        // new load.
        navigation.setSelectedItemId(R.id.navigation_radio);
        navigation.setSelectedItemId(R.id.navigation_news);
        assertShows(main, answer);
        assertNull(snackbarText(main));
    }

    @Test
    public void theDatePickerLoadsThePickedDayAndTodayAgain() throws Exception {
        LocalDate day = LocalDate.now().minusDays(2);
        MainActivity main = openNewsTab();
        assertShows(main, answer(LocalDate.now()));
        DatePickerDialog picker = openDatePicker(main);
        // The picker's latest date is not after now, so future days cannot be picked.
        assertTrue(picker.getDatePicker().getMaxDate() <= System.currentTimeMillis());
        // DatePicker months count from 0, hence the minus one.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The answer for the picked day is fetched for comparison, and the list must switch to it.
        assertShows(main, answer(day));
        // The neutral button returns to today's news.
        openDatePicker(main).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertShows(main, answer(LocalDate.now()));
    }

    @Test
    public void pullToRefreshReloadsTheDay() throws Exception {
        MainActivity main = openNewsTab();
        assertShows(main, answer(LocalDate.now()));
        // Replaces news.txt before the refresh; the expected answer is fetched again afterwards,
        // so the comparison uses whatever the server now returns.
        serveData("news.txt", "7001|0|12:00|Свежая новость|Только что.|<p>Только что.</p>\n");
        SwipeRefreshLayout swipe = main.findViewById(R.id.news_swipeRefreshLayout);
        // A pull ends in the layout's listener when the spinner's animation ends, which Robolectric
        // does not report: the listener is called as the layout calls it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is private, so reflection is needed to reach the listener the fragment set.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertShows(main, answer(LocalDate.now()));
    }

    @Test
    public void aFailedLoadOffersARetry() throws Exception {
        // Stopping the server first makes the tab's first load fail.
        StandInServer.stop();
        MainActivity main = openNewsTab();
        waitFor("the error", () -> snackbarText(main) != null);
        assertEquals(main.getString(R.string.connection_error), snackbarText(main));
        StandInServer.start();
        // The snackbar's action repeats the load, which now succeeds.
        pressSnackbarAction(main);
        assertShows(main, answer(LocalDate.now()));
    }
}
