/*
 * Hosts the four main screens as fragments under a bottom navigation bar, applies the stored theme
 * and restores the last chosen screen from shared preferences. On creation it loads a banner ad
 * and may hand off to DonateActivity, based on preference flags that DonateActivity writes. Each
 * start sends a Volley request for a remote JSON switch that can close the activity or show a
 * blocking dialog, and each stop cancels that request by its tag.
 */
package com.cyberia.dima.radiomajak;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.cyberia.dima.radiomajak.news.NewsFragment;
import com.cyberia.dima.radiomajak.podcasts.PodcastListFragment;
import com.cyberia.dima.radiomajak.radio.RadioFragment;
import com.cyberia.dima.radiomajak.timeline.TimelineFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "destruction";
    SharedPreferences sp;
    BottomNavigationView navigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //Определяем тему приложения
        sp = getSharedPreferences("radiomajak31073", MODE_PRIVATE);
        String theme_mode_in_sp = sp.getString("theme_mode_in_sp", "light");
        switch (theme_mode_in_sp) {
            case "light":
                this.setTheme(R.style.AppThemeLight_NoActionBar);
                break;
            case "dark":
                this.setTheme(R.style.AppThemeDark_NoActionBar);
                break;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        navigation = findViewById(R.id.navigation);

        //Устанавливаем листенер на нажатие кнопок
        navigation.setOnItemSelectedListener(item -> {
            // Each selection builds a new fragment instance. An unmatched id leaves both values
            // null, and loadFragment then returns false so the item is not selected.
            Fragment fragment = null;
            String fragment_code_name = null;
            switch (item.getItemId()) {
                case R.id.navigation_radio:
                    fragment = new RadioFragment();
                    fragment_code_name = "radio_fragment";
                    break;
                case R.id.navigation_podcast:
                    fragment = new PodcastListFragment();
                    fragment_code_name = "podcasts_fragment";
                    break;
                case R.id.navigation_news:
                    fragment = new NewsFragment();
                    fragment_code_name = "news_fragment";
                    break;
                case R.id.navigation_timeline:
                    fragment = new TimelineFragment();
                    fragment_code_name = "timeline_fragment";
                    break;
            }
            // Saved on every selection so loadLastOpenFragment reopens this screen on the next
            // launch.
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("fragment_code_name_in_sp", fragment_code_name);
            ed.apply();
            return loadFragment(fragment);

        });
        loadAdView();
        loadDonate();
        loadLastOpenFragment();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The reply is parsed as a JSON object. Missing or null keys are skipped through isNull,
        // and a non-boolean value throws JSONException, which is only printed.
        String url = "https://api.example/mayak_api_v3/selfdestruction.json";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        JSONObject stationJsonSettings = new JSONObject(response);
                        if (!stationJsonSettings.isNull("destruction")) {
                            boolean self_destruction = stationJsonSettings.getBoolean("destruction");
                            // finish() only ends this activity, and the dialog check below still
                            // runs.
                            if (self_destruction) finish();
                        }
                        if (!stationJsonSettings.isNull("show_dialog")) {
                            boolean show_dialog = stationJsonSettings.getBoolean("show_dialog");
                            if (show_dialog) {
                                // The dialog cannot be cancelled, so the only way out is its
                                // button, which finishes the activity.
                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, getDialogStyle());
                                builder.setMessage("Эта версия приложения больше не поддерживается.")
                                        .setTitle("Ошибка")
                                        .setCancelable(false)
                                        .setPositiveButton("выход", (dialog, id) -> {
                                            finish();
                                        });
                                builder.show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {

        });
        // The tag lets onStop cancel this request, so a reply that arrives after stop is not
        // delivered.
        stringRequest.setTag(TAG);
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    private void loadAdView() {
        AdView adView_main_activity = findViewById(R.id.adView_main_activity);
        AdRequest adRequest_main_activity = new AdRequest.Builder().build();
        adView_main_activity.loadAd(adRequest_main_activity);
    }

    private void loadDonate() {
        // With the defaults (true and timeout 0), a fresh install opens DonateActivity on first
        // launch. A stored timeout of 1,259,200 s holds it back until the clock passes that
        // second.
        if (sp.getBoolean("show_donate_activity", true)) {
            long time_to_show = sp.getLong("show_donate_activity_timeout", 0);
            long time_now = new Date().getTime() / 1000;
            if (time_to_show < time_now) {
                Intent mainActivityIntent = new Intent(MainActivity.this, DonateActivity.class);
                startActivity(mainActivityIntent);
                // This activity finishes because the remind and skip buttons of DonateActivity
                // start a new MainActivity.
                finish();
            }
        }

    }

    private void loadLastOpenFragment() {
        // The radio screen is the default. The menu item is checked directly so the bar matches
        // the fragment restored here.
        String fragment_code_name_in_sp = sp.getString("fragment_code_name_in_sp", "radio_fragment");
        switch (fragment_code_name_in_sp) {
            case "radio_fragment":
                loadFragment(new RadioFragment());
                navigation.getMenu().findItem(R.id.navigation_radio).setChecked(true);
                break;
            case "podcasts_fragment":
                loadFragment(new PodcastListFragment());
                navigation.getMenu().findItem(R.id.navigation_podcast).setChecked(true);
                break;
            case "news_fragment":
                loadFragment(new NewsFragment());
                navigation.getMenu().findItem(R.id.navigation_news).setChecked(true);
                break;
            case "timeline_fragment":
                loadFragment(new TimelineFragment());
                navigation.getMenu().findItem(R.id.navigation_timeline).setChecked(true);
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        MySingleton.getInstance(this).getRequestQueue().cancelAll(TAG);
    }

    private boolean loadFragment(Fragment fragment) {
        if (fragment != null) {
            // replace removes whatever fragment is in the container, and commit applies the change
            // asynchronously.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
            return true;
        }
        return false;
    }

    @SuppressLint("NonConstantResourceId")
    private int getDialogStyle() {
        if (sp != null) {
            if ((sp.getString("theme_mode_in_sp", "light")).equals("light")) {
                return R.style.AlertDialogLight;
            } else return R.style.AlertDialogDark;
        } else return R.style.AlertDialogLight;
    }
}
