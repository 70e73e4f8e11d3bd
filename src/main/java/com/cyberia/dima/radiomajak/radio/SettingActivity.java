/*
 * Runs the settings screen: a theme switch, a city picker, a sound-quality picker and two external
 * links, all backed by one private preferences file. Picking the city downloads a JSON station
 * list on a background task into the shared list held by App, passes it to
 * StationsRecyclerViewAdapter, and swaps the settings panel for that list. A tap on a row in the
 * adapter saves the station and calls the static updateCityandQuality to swap back. Views and
 * preferences sit in static fields so that static call can reach them, so onCreate must run first.
 * A stream link stored as the text "null" marks a quality the city lacks.
 */
package com.cyberia.dima.radiomajak.radio;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyberia.dima.radiomajak.App;
import com.cyberia.dima.radiomajak.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"deprecation", "unused"})
public class SettingActivity extends AppCompatActivity {

    // Static, like the other view and preference fields below, so the static updateCityandQuality
    // can reach them; all are assigned in onCreate.
    static TextView cityFreqTextView;
    static TextView qualityTextView;
    private ProgressBar settingPb;
    private static LinearLayout startLinearLayout;
    private static RecyclerView recyclerView;
    // Set from the saved theme in onCreate and used to preset the switch; stays false when the
    // saved value is neither light nor dark.
    private boolean darkTheme;
    private static SharedPreferences sp;
    private StationsRecyclerViewAdapter stationsRecyclerViewAdapter;
    // The most recent download; each new request cancels it before starting a replacement, so only
    // the newest task is referenced.
    private GetStationsAsyncTask getStationsAsyncTask;

    // Returns the screen to the settings panel and redraws the city and quality labels from
    // preferences. Defaults apply when nothing is saved yet; a stored quality key outside the four
    // known values leaves the quality label as it was. Called from onCreate, from the quality
    // dialog and from a row tap in StationsRecyclerViewAdapter.
    public static void updateCityandQuality() {
        startLinearLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        cityFreqTextView.setText(sp.getString("stationcityname", "Москва") + " " + sp.getString("stationcityfreq", "103.4МГц"));
        switch (sp.getString("stationqualityl", "highquality_")) {
            case "bestquality_":
                qualityTextView.setText("Отличное");
                break;
            case "highquality_":
                qualityTextView.setText("Хорошее");
                break;
            case "medquality_":
                qualityTextView.setText("Среднее");
                break;
            case "lowquality_":
                qualityTextView.setText("Низкое");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same file name the adapter writes to; the two must match or a picked city would not show
        // here.
        sp = getSharedPreferences("radiomajak31073", Context.MODE_PRIVATE);

        // The theme has to be set before setContentView so the inflated views use it; an unknown
        // saved value skips setTheme and keeps the theme the activity already had.
        switch (sp.getString("theme_mode_in_sp", "light")) {
            case "light":
                setTheme(R.style.AppThemeLight_NoActionBar);
                darkTheme = false;
                break;
            case "dark":
                setTheme(R.style.AppThemeDark_NoActionBar);
                darkTheme = true;
                break;
        }

        setContentView(R.layout.activity_setting);
        Toolbar toolbar = findViewById(R.id.setting_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Настройки");
        }

        startLinearLayout = findViewById(R.id.start_LL);


        Switch darkThemeSwitch = findViewById(R.id.dark_theme_switch);
        LinearLayout changeCityLayout = findViewById(R.id.change_city_LL);
        LinearLayout setQualityLayout = findViewById(R.id.set_quality_LL);
        LinearLayout writeToAdminLayout = findViewById(R.id.write_to_admin_LL);
        LinearLayout donateLayout = findViewById(R.id.donate_LL);
        LinearLayout aboutAppLayout = findViewById(R.id.about_app_LL);
        recyclerView = findViewById(R.id.stations_recyclerview);
        settingPb = findViewById(R.id.setting_progress_bar);
        cityFreqTextView = findViewById(R.id.city_freq_text_view);
        qualityTextView = findViewById(R.id.quality_text_view);

        // Preset before the listener below is attached, so this call does not fire it and restart
        // the app.
        darkThemeSwitch.setChecked(darkTheme);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts empty and is filled only after a download succeeds.
        stationsRecyclerViewAdapter = new StationsRecyclerViewAdapter(this);
        recyclerView.setAdapter(stationsRecyclerViewAdapter);

        updateCityandQuality();

        darkThemeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves the new theme, then relaunches the app so its screens are created again
                // with it.
                SharedPreferences.Editor editor = sp.edit();
                if (isChecked) editor.putString("theme_mode_in_sp", "dark");
                else editor.putString("theme_mode_in_sp", "light");
                editor.apply();
                RestartApp();
            }
        });
        changeCityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Load the station list
                if (getStationsAsyncTask != null) getStationsAsyncTask.cancel(true);
                // A fresh task every time, since an AsyncTask instance can be executed only once.
                getStationsAsyncTask = new GetStationsAsyncTask();
                getStationsAsyncTask.execute();
            }
        });
        setQualityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialog style follows the saved theme; light is the fallback when the value is
                // unknown.
                int theme = R.style.AlertDialogLight;

                if (sp != null) {
                    switch (sp.getString("theme_mode_in_sp", "light")) {
                        case "light":
                            theme = R.style.AlertDialogLight;
                            break;
                        case "dark":
                            theme = R.style.AlertDialogDark;
                            break;
                    }
                }

                // Offers only qualities whose saved link is not the text "null"; before any city
                // is picked, the default links make all four available.
                ArrayList<String> arrayList = new ArrayList<>();
                if (!sp.getString("stationqualitybest_LINK", "http://icecast.vgtrk.cdnvideo.ru/mayakfm_mp3_192kbps").equals("null"))
                    arrayList.add("Отличное");
                if (!sp.getString("stationqualityhigh_LINK", "http://icecast.vgtrk.cdnvideo.ru/mayakfm_mp3_128kbps").equals("null"))
                    arrayList.add("Хорошее");
                if (!sp.getString("stationqualitymed_LINK", "http://icecast.vgtrk.cdnvideo.ru/mayakfm_aac_64kbps").equals("null"))
                    arrayList.add("Среднее");
                if (!sp.getString("stationqualitylow_LINK", "http://icecast.vgtrk.cdnvideo.ru/mayakfm_aac_32kbps").equals("null"))
                    arrayList.add("Низкое");

                final String[] filterArray = new String[arrayList.size()];

                arrayList.toArray(filterArray);

                MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(SettingActivity.this, theme);
                alertDialogBuilder.setTitle("Качество звука");
                alertDialogBuilder.setItems(filterArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SharedPreferences.Editor editor = sp.edit();
                        // Matching on the label rather than the index keeps the choice right when
                        // qualities are missing: with the medium link "null" the array holds three
                        // labels, so i = 2 is the low label, not medium.
                        switch (filterArray[i]) {
                            case "Отличное":
                                editor.putString("stationqualityl", "bestquality_");
                                break;
                            case "Хорошее":
                                editor.putString("stationqualityl", "highquality_");
                                break;
                            case "Среднее":
                                editor.putString("stationqualityl", "medquality_");
                                break;
                            case "Низкое":
                                editor.putString("stationqualityl", "lowquality_");
                                break;
                        }

                        // Applied before the refresh so updateCityandQuality reads the new key.
                        editor.apply();
                        updateCityandQuality();
                    }
                });
                alertDialogBuilder.show();
            }
        });
        writeToAdminLayout.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://t.me/example_channel"));
            startActivity(intent);
        });
        donateLayout.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://yoomoney.ru/to/0000000000000000"));
            startActivity(intent);
        });

        aboutAppLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int theme = R.style.AlertDialogLight;

                if (sp != null) {
                    switch (sp.getString("theme_mode_in_sp", "light")) {
                        case "light":
                            theme = R.style.AlertDialogLight;
                            break;
                        case "dark":
                            theme = R.style.AlertDialogDark;
                            break;
                    }
                }

                // Uses the same theme choice as the quality dialog; the OK button only closes it.
                MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(SettingActivity.this, theme);
                alertDialogBuilder.setTitle("Радио «Маяк» - Неофициальное приложение");
                alertDialogBuilder.setMessage(getString(R.string.version_name) +
                        "\nВсе права на фото- и аудиоматериалы, загруженные приложением, принадлежат радиостанции «Маяк»." +
                        "Все материалы загружены с сайта smotrim.ru. Плейлист загружен с сайта moskva.fm");
                alertDialogBuilder.setPositiveButton("ок", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialogBuilder.show();
            }
        });

    }

    // Posts the relaunch 180 ms later on a Handler of the calling thread; CLEAR_TOP with NEW_TASK
    // brings up the app's launch activity so it is created again under the theme just saved.
    private void RestartApp() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);
            }
        }, 180);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like back.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // While the city list is shown, back returns to the settings panel instead of leaving the
        // screen.
        if (recyclerView.getVisibility() == View.VISIBLE) {
            recyclerView.setVisibility(View.GONE);
            startLinearLayout.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }


    // Downloads the city list off the main thread; onPreExecute and onPostExecute run on the main
    // thread and switch which panel is visible.
    private class GetStationsAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Kept as fields so the finally block can close them whichever path the request took.
         */
        HttpURLConnection connection = null;
        BufferedReader reader = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides both panels so only the progress bar shows during the download.
            startLinearLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            settingPb.setVisibility(View.VISIBLE);

        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                URL url = new URL("https://stations.example/mayak_api_v3/city.json");
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));

                // Collects the whole body line by line before parsing, since the JSON can span
                // several lines.
                StringBuffer buffer = new StringBuffer();
                String line = "";

                while ((line = reader.readLine()) != null) {
                    buffer.append(line).append("\n");
                    Log.d("Response: ", buffer.toString());
                }
                try {
                    JSONObject object = new JSONObject(buffer.toString());
                    // Expects an object whose stations array holds objects with city, frequency
                    // and four quality links; a missing or null stations key leaves the shared
                    // list untouched, and a missing field makes getString throw and end the loop
                    // early.
                    if (!object.isNull("stations")) {
                        JSONArray jsonArray = object.getJSONArray("stations");
                        // Cleared before filling so a second download replaces the cities instead
                        // of adding to them.
                        App.getStationCityItems().clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject stationObject = jsonArray.getJSONObject(i);
                            // Arguments follow the constructor order: city, frequency, then the
                            // links from low to best.
                            StationCityItem stationCityItem = new StationCityItem(stationObject.getString("city"),
                                    stationObject.getString("frequency"),
                                    stationObject.getString("low_quality"),
                                    stationObject.getString("med_quality"),
                                    stationObject.getString("high_quality"),
                                    stationObject.getString("best_quality"));
                            App.getStationCityItems().add(stationCityItem);
                        }
                    }
                } catch (JSONException e) {
                    // Malformed response: keep whatever was parsed
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed download shows as a connection error, not as the cities of an earlier
                // one.
                App.getStationCityItems().clear();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                try {
                    if (reader != null) reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            settingPb.setVisibility(View.GONE);
            // An empty list after the task, whether from a failed request or an empty stations
            // array, brings back the settings panel with a retry prompt.
            if (App.getStationCityItems().size() == 0) {
                startLinearLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                Snackbar.make(recyclerView, R.string.connection_error, Snackbar.LENGTH_LONG)
                        .setAction("Повторить", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Retry takes the same path as the change-city tap: cancel, then
                                // run a fresh task.
                                if (getStationsAsyncTask != null) getStationsAsyncTask.cancel(true);
                                getStationsAsyncTask = new GetStationsAsyncTask();
                                getStationsAsyncTask.execute();
                            }
                        }).show();
            } else {
                // setStationList appends, so the adapter is cleared first or each city would show
                // twice.
                stationsRecyclerViewAdapter.clearStationList();
                stationsRecyclerViewAdapter.setStationList(App.getStationCityItems());
                recyclerView.setVisibility(View.VISIBLE);
            }
        }

    }

}
