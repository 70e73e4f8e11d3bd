/*
 * Robolectric tests for SettingActivity: picking a city from the station list, the quality it
 * defaults to, the quality dialog, the dark-theme switch, the link rows and about dialog, and
 * recovery when the station list fails to load. Most checks read the values the activity writes to
 * HostedApp's shared preferences sp, under keys such as stationcityname and stationqualityl. Those
 * values are compared with the station feed fetched directly. cities() must run before each pick,
 * since choosing a city hides the list again and brings back the menu.
 */
package com.cyberia.dima.radiomajak.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cyberia.dima.radiomajak.HostedApp;
import com.cyberia.dima.radiomajak.MainActivity;
import com.cyberia.dima.radiomajak.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

public class SettingActivityTest extends HostedApp {
    /**
     * Set only by the first test, which reaches settings through the radio tab's button.
     */
    private ActivityController<MainActivity> main;

    private SettingActivity open() {
        // Starts settings on its own with no intent, for tests that don't go through the radio
        // tab.
        return launch(SettingActivity.class, null).get();
    }

    /** Taps "change city" and waits for the station list. */
    private RecyclerView cities(SettingActivity activity) {
        activity.findViewById(R.id.change_city_LL).performClick();
        RecyclerView list = activity.findViewById(R.id.stations_recyclerview);
        // Both conditions are needed: the list can turn visible before any row is bound, and
        // getChildAt on an empty list returns null.
        waitFor("the station list", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        return list;
    }

    private static String text(SettingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int iconOf(View row) {
        // Identifies the icon by the resource id Robolectric's drawable shadow records for it.
        return shadowOf(((ImageView) row.findViewById(R.id.station_item_icon)).getDrawable()).getCreatedFromResId();
    }

    private static List<String> items(AlertDialog dialog) {
        ListView list = dialog.getListView();
        List<String> items = new ArrayList<>();
        // Items are read through the adapter rather than child views, so every entry counts even
        // if the dialog has not laid out its rows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(list.getAdapter().getItem(i).toString());
        return items;
    }

    @Test
    public void choosingACityFromTheRadioTabSetsItsStreamsAndQuality() throws Exception {
        skipDonate();
        main = launch(MainActivity.class, null);
        main.get().findViewById(R.id.settings_img_view).performClick();
        // The settings button only queues an intent on the main activity's shadow. Settings is
        // then launched with that queued intent, so it starts as the button asked.
        SettingActivity activity = launch(SettingActivity.class, shadowOf(main.get()).getNextStartedActivity()).get();

        JSONArray stations = new JSONObject(fetch("https://stations.example/mayak_api_v3/city.json")).getJSONArray("stations");
        RecyclerView list = cities(activity);
        assertEquals(stations.length(), list.getAdapter().getItemCount());
        // The first row carries the star icon while the second carries the place icon.
        assertEquals(R.drawable.round_star_24, iconOf(list.getChildAt(0)));
        assertEquals(R.drawable.round_place_24, iconOf(list.getChildAt(1)));

        // City 1 is used both for the stored links here and for the quality dialog below.
        JSONObject city = stations.getJSONObject(1);
        list.getChildAt(1).performClick();
        assertEquals(city.getString("city"), sp.getString("stationcityname", null));
        assertEquals(city.getString("frequency"), sp.getString("stationcityfreq", null));
        assertEquals(city.getString("best_quality"), sp.getString("stationqualitybest_LINK", null));
        assertEquals(city.getString("high_quality"), sp.getString("stationqualityhigh_LINK", null));
        assertEquals(city.getString("med_quality"), sp.getString("stationqualitymed_LINK", null));
        assertEquals(city.getString("low_quality"), sp.getString("stationqualitylow_LINK", null));
        // With a high-quality link present, the stored choice defaults to highquality_, whose
        // label is checked a few lines on.
        assertEquals("highquality_", sp.getString("stationqualityl", null));
        // After a pick the menu returns and the list hides, so a later pick needs cities() again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_LL).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(city.getString("city") + " " + city.getString("frequency"), text(activity, R.id.city_freq_text_view));
        assertEquals("Хорошее", text(activity, R.id.quality_text_view));

        // the stand-in's second city has no best quality ("null"): the dialog leaves it out
        activity.findViewById(R.id.set_quality_LL).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(List.of("Хорошее", "Среднее", "Низкое"), items(dialog));
        // Index 2 is the third of the three offered labels, which maps to lowquality_. Indices
        // follow the filtered list, not all four qualities.
        shadowOf(dialog.getListView()).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("lowquality_", sp.getString("stationqualityl", null));
        assertEquals("Низкое", text(activity, R.id.quality_text_view));
    }

    @Test
    public void aCityWithoutHighQualityDefaultsToTheNextOneItHas() throws Exception {
        // Going by the expected defaults, the fields after name and frequency run low, med, high,
        // best, with "null" for a missing link. A lacks high, B lacks high and med, and C has only
        // best.
        serveData("stations.txt", "A|1|l|m|null|b\nB|2|l|null|null|b\nC|3|null|null|null|b\n");
        SettingActivity activity = open();
        // The fallback from a missing high link goes to med, then low, and only then to best.
        String[] expected = {"medquality_", "lowquality_", "bestquality_"};
        for (int i = 0; i < expected.length; i++) {
            // cities() reopens the list each time because the previous pick hid it.
            cities(activity).getChildAt(i).performClick();
            assertEquals(expected[i], sp.getString("stationqualityl", null));
        }
        // After the last pick, city C, the label names the best quality, its only link.
        assertEquals("Отличное", text(activity, R.id.quality_text_view));
    }

    @Test
    public void darkThemeSwitchStoresTheThemeAndRelaunchesTheApp() throws Exception {
        SettingActivity activity = open();
        Switch darkTheme = activity.findViewById(R.id.dark_theme_switch);
        darkTheme.performClick();
        assertEquals("dark", sp.getString("theme_mode_in_sp", null));
        // Running the clock 300 ms lets the delayed relaunch happen before the started intent is
        // read.
        runFor(Duration.ofMillis(300));
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // CLEAR_TOP makes the relaunch finish the activities above an existing MainActivity
        // instead of stacking a new one over settings.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // A fresh settings activity reads the stored theme, so its switch starts checked. A second
        // click flips the stored value back to light.
        SettingActivity dark = open();
        darkTheme = dark.findViewById(R.id.dark_theme_switch);
        assertTrue(darkTheme.isChecked());
        darkTheme.performClick();
        assertEquals("light", sp.getString("theme_mode_in_sp", null));
    }

    @Test
    public void adminAndDonateRowsOpenTheirLinksAndAboutShowsTheVersion() {
        SettingActivity activity = open();
        activity.findViewById(R.id.write_to_admin_LL).performClick();
        assertEquals("https://t.me/example_channel", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.donate_LL).performClick();
        Intent donate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, donate.getAction());
        assertEquals("https://yoomoney.ru/to/0000000000000000", donate.getDataString());
        tap(activity.findViewById(R.id.about_app_LL));
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) about.findViewById(android.R.id.message)).getText().toString();
        // Only the start of the message is fixed: the version name followed by a newline. The
        // message is passed to assertTrue so that a failure prints it.
        assertTrue(message, message.startsWith(activity.getString(R.string.version_name) + "\n"));
    }

    @Test
    public void aFailedStationLoadKeepsTheMenuAndRetries() {
        SettingActivity activity = open();
        // Stopping the server before the tap makes the station request fail.
        StandInServer.stop();
        activity.findViewById(R.id.change_city_LL).performClick();
        waitFor("the error", () -> snackbarText(activity) != null);
        assertEquals(activity.getString(R.string.connection_error), snackbarText(activity));
        // After the failure the menu stays usable: the list remains hidden and the progress bar is
        // hidden again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_LL).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.stations_recyclerview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.setting_progress_bar).getVisibility());

        TextView retry = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("Повторить", retry.getText().toString());
        // The server must be back before the retry is pressed, or the retry would fail the same
        // way.
        StandInServer.start();
        pressSnackbarAction(activity);
        RecyclerView list = activity.findViewById(R.id.stations_recyclerview);
        waitFor("the station list", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() > 0);
    }
}
