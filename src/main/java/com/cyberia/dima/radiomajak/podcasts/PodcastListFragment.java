/*
 * Shows the podcast catalogue in a list with a toolbar, pull-to-refresh and a title search. The
 * podcasts live in lists held by App: loadPodcasts fetches the catalogue JSON with Volley, saves
 * the raw answer in SharedPreferences as a backup, fills App's list through fillPodcastItems and
 * then calls showPodcasts. If the request fails, the saved backup is parsed instead. showPodcasts
 * runs SortTask, which moves favourites stored in SharedPreferences to the front of App's list and
 * sets their new-episode counts before giving the list to the adapter. The search listener filters
 * App's list into App's search list and swaps the adapter's rows, and onStop cancels pending
 * requests by their tag.
 */
package com.cyberia.dima.radiomajak.podcasts;

import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.cyberia.dima.radiomajak.App;
import com.cyberia.dima.radiomajak.MySingleton;
import com.cyberia.dima.radiomajak.R;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodcastListFragment extends Fragment {
    /**
     * Tag set on every catalogue request so that onStop can cancel them all at once.
     */
    private static final String TAG = "GEtPodcastsTag";
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Created in onViewCreated, so the search listener and SortTask.onPostExecute expect the view
     * to exist when they run.
     */
    private PodcastListRecyclerViewAdapter podcastListRecyclerViewAdapter;
    /**
     * Stays null if the fragment had no activity in onCreate; the request callbacks check for null
     * before reading or writing the backup.
     */
    private SharedPreferences sp;

    public PodcastListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            // Same preferences file that holds the theme mode and the favourites JSON read by
            // SortTask and the adapter.
            sp = getActivity().getSharedPreferences("radiomajak31073", Context.MODE_PRIVATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_podcast_list, container, false);
        toolbar = rootView.findViewById(R.id.podcast_list_fragment_toolbar);
        recyclerView = rootView.findViewById(R.id.podcast_list_fragment_recyclerview);
        mSwipeRefreshLayout = rootView.findViewById(R.id.podcast_list_fragment_swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.colorActionBarLight,
                R.color.colorActionBarLight,
                R.color.colorActionBarLight,
                R.color.colorActionBarLight
        );
        // Without this, onCreateOptionsMenu is never called and the search item does not appear.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            // Toolbar Code
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            // RecyclerView Code
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            podcastListRecyclerViewAdapter = new PodcastListRecyclerViewAdapter(getActivity());
            recyclerView.setAdapter(podcastListRecyclerViewAdapter);
            int colorResId;
            SharedPreferences sharedPref = getActivity().getSharedPreferences("radiomajak31073", Context.MODE_PRIVATE);
            String theme_mode = sharedPref.getString("theme_mode_in_sp", "light");
            // Any stored value other than "dark", and the "light" default when nothing is stored,
            // gives the light status bar color.
            if (theme_mode.equals("dark")) colorResId = R.color.colorActionBarDark;
            else colorResId = R.color.colorActionBarLight;
            Window window = getActivity().getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(getActivity(), colorResId));
        }
        // A pull always refetches from the network, even when App already holds podcasts.
        mSwipeRefreshLayout.setOnRefreshListener(this::loadPodcasts);
    }

    @Override
    public void onStart() {
        super.onStart();
        // App's list outlives the fragment, so returning to this screen only re-sorts and rebinds
        // the cached items and makes no network request.
        if (App.getPodcastItems().size() == 0) loadPodcasts();
        else showPodcasts();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_podcasts_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem searchItem = menu.findItem(R.id.podcast_fragment_menu_action_search);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(@NonNull MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(@NonNull MenuItem item) {
                // Closing the search puts back the full list, since the filter only replaced the
                // adapter's rows. If nothing is loaded yet, a fetch is started.
                if (App.getPodcastItems().size() > 0) showPodcasts();
                else loadPodcasts();
                return true;
            }
        });
        if (getContext() != null && getActivity() != null) {
            final SearchManager searchManager =
                    (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
            final SearchView searchView = (SearchView) menu.findItem
                    (R.id.podcast_fragment_menu_action_search).getActionView();
            if (searchManager != null) {
                searchView.setQueryHint(getString(R.string.search_podcast_hint));
                searchView.setSearchableInfo(searchManager.getSearchableInfo
                        (getActivity().getComponentName()));
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Before any podcasts are loaded there is nothing to filter, so a loading
                        // notice is shown instead.
                        if (App.getPodcastItems().size() > 0) {
                            if (newText.length() > 0) {
                                // The search list is rebuilt on every keystroke. For example,
                                // "рад" matches any title that contains it in any letter case.
                                App.getPodcastItemsBySearch().clear();
                                for (int i = 0; i < App.getPodcastItems().size(); i++) {
                                    if (App.getPodcastItems().get(i).getTitle().toLowerCase().contains(newText.toLowerCase())) {
                                        App.getPodcastItemsBySearch().add(App.getPodcastItems().get(i));
                                    }
                                }
                                if (App.getPodcastItemsBySearch().size() == 0) {
                                    // A duration of 0 is Snackbar.LENGTH_LONG.
                                    Snackbar.make(recyclerView, getString(R.string.empty_search),
                                            0).setAction("ок", null).show();
                                }
                                // Clearing first is needed because setPodcastsList appends to the
                                // adapter's rows rather than replacing them.
                                podcastListRecyclerViewAdapter.clearPodcastsList();
                                podcastListRecyclerViewAdapter.setPodcastsList(App.getPodcastItemsBySearch());
                            } else {
                                podcastListRecyclerViewAdapter.clearPodcastsList();
                                podcastListRecyclerViewAdapter.setPodcastsList(App.getPodcastItems());
                            }
                        } else {
                            Snackbar.make(recyclerView, getString(R.string.podcasts_loading), Snackbar.LENGTH_LONG)
                                    .setAction("ок", null).show();
                        }
                        return true;
                    }
                });
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelled requests never deliver their callbacks, so no response touches the views after
        // the fragment has stopped.
        MySingleton.getInstance(getContext()).getRequestQueue().cancelAll(TAG);
    }

    void showPodcasts() {
        // Sorting runs off the main thread, and the adapter is refilled in onPostExecute.
        new SortTask().execute();
    }

    void loadPodcasts() {
        // Started here and stopped in the success, parse-error and network-error paths alike.
        mSwipeRefreshLayout.setRefreshing(true);
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "https://podcasts.example/mayak_api_v3/podcasts_and_show.json",
                response -> {
                    try {
                        JSONObject jObject = new JSONObject(response);
                        // A missing or empty podcasts array counts as a failed load. App's list
                        // and the saved backup are then left as they were.
                        if (!jObject.isNull("podcasts") && jObject.getJSONArray("podcasts").length() > 0) {
                            if (sp != null) {
                                SharedPreferences.Editor editor = sp.edit();
                                // Only an answer with at least one podcast is saved, so the backup
                                // always holds a usable catalogue.
                                editor.putString("BACKUP_PODCASTS_AND_SHOW", response);
                                editor.apply();
                            }
                            fillPodcastItems(jObject.getJSONArray("podcasts"));
                            showPodcasts();
                        } else {
                            Snackbar.make(recyclerView,
                                    "Не удалось загрузить данные", Snackbar.LENGTH_LONG)
                                    .setAction("Повторить", view -> loadPodcasts()).show();
                        }
                        // On a JSONException this line is not reached; the catch stops the
                        // refresh spinner and offers a retry.
                        mSwipeRefreshLayout.setRefreshing(false);
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                        mSwipeRefreshLayout.setRefreshing(false);
                        Snackbar.make(recyclerView,
                                "Не удалось загрузить данные", Snackbar.LENGTH_LONG)
                                .setAction("Повторить", view -> loadPodcasts()).show();
                    }
                },
                error -> {
                    if (sp != null) {
                        // An empty string means no backup was ever saved, so the user only gets a
                        // retry offer.
                        if (!sp.getString("BACKUP_PODCASTS_AND_SHOW", "").equals("")) {
                            loadPodcastsFromBackUp();
                        } else {
                            Snackbar.make(recyclerView, R.string.connection_error, Snackbar.LENGTH_LONG)
                                    .setAction("Повторить", view -> loadPodcasts()).show();
                        }
                    } else {
                        Snackbar.make(recyclerView, R.string.connection_error, Snackbar.LENGTH_LONG)
                                .setAction("Повторить", view -> loadPodcasts()).show();
                    }
                    mSwipeRefreshLayout.setRefreshing(false);
                });

        // Add the request to the RequestQueue.
        stringRequest.setTag(TAG);
        // The Volley queue is reached through the MySingleton instance.
        MySingleton.getInstance(getContext()).
                addToRequestQueue(stringRequest);
    }

    /** Replaces App's podcast items with those of the podcasts list's answer. */
    static void fillPodcastItems(JSONArray jArray) throws JSONException {
        // If a JSONException is thrown partway, App's list keeps only the podcasts parsed before
        // the bad entry.
        App.getPodcastItems().clear();
        for (int i = 0; i < jArray.length(); i++) {
            JSONObject jPodcast = jArray.getJSONObject(i);
            PodcastItem podcastItem = new PodcastItem(
                    jPodcast.getString("title"),
                    jPodcast.getString("anons"),
                    jPodcast.getString("id"),
                    jPodcast.getString("large_cover"),
                    jPodcast.getString("small_cover"),
                    jPodcast.getString("episode_count_str"),
                    jPodcast.getInt("episode_count"),
                    jPodcast.getBoolean("in_air"),
                    jPodcast.getString("type"));
            App.getPodcastItems().add(podcastItem);
        }
    }

    void loadPodcastsFromBackUp() {
        try {
            // Reached only when the stored value is non-empty, because the error callback checks
            // that first.
            JSONObject jObject = new JSONObject(sp.getString("BACKUP_PODCASTS_AND_SHOW", ""));
            if (!jObject.isNull("podcasts") && jObject.getJSONArray("podcasts").length() > 0) {
                JSONArray jArray = jObject.getJSONArray("podcasts");
                App.getPodcastItems().clear();
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jPodcast = jArray.getJSONObject(i);
                    // The episode count is 0 here, so the adapter shows the type alone in the
                    // subtitle. SortTask also gets a new-episode count of zero minus the stored
                    // value, which is never above zero, so no badge appears.
                    PodcastItem podcastItem = new PodcastItem(
                            jPodcast.getString("title"),
                            jPodcast.getString("anons"),
                            jPodcast.getString("id"),
                            jPodcast.getString("large_cover"),
                            jPodcast.getString("small_cover"),
                            jPodcast.getString("episode_count_str"),
                            0,
                            jPodcast.getBoolean("in_air"),
                            jPodcast.getString("type"));
                    App.getPodcastItems().add(podcastItem);
                }
                showPodcasts();
                // Formats the backup's server_time as Russian day, month name and 24-hour time,
                // for example "5 марта в 14:07", in the snackbar saying the list is a saved copy.
                SimpleDateFormat sdf = new SimpleDateFormat("d MMMM в k:mm", new Locale("ru"));
                Calendar calendar = Calendar.getInstance();
                // server_time is read as epoch milliseconds. If it is missing, the JSONException
                // is caught below, but only after the list has already been shown.
                calendar.setTimeInMillis(jObject.getLong("server_time"));
                Snackbar.make(recyclerView, "Cохраненная копия от " + sdf.format(calendar.getTime()), Snackbar.LENGTH_LONG)
                        .setAction("Повторить", null).show();
            } else {
                Snackbar.make(recyclerView, "Не удалось загрузить данные", Snackbar.LENGTH_LONG)
                        .setAction("Повторить", view -> loadPodcasts()).show();
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    /**
     * Reorders App's podcast list in place on a background thread, then rebinds the adapter on the
     * main thread.
     */
    class SortTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            if (getContext() != null) {
                SharedPreferences sharedPref = getContext().getSharedPreferences("radiomajak31073", Context.MODE_PRIVATE);
                try {
                    // With no favourites stored, the "[]" default gives an empty array, and the
                    // list stays in server order.
                    JSONArray favouritesJsonArray = new JSONArray(sharedPref.
                            getString("favourites_in_shared_pref_json_string", "[]"));
                    // Next free slot in the favourites block at the head of the list. Each
                    // favourite found is inserted there, so favourites keep their server order
                    // among themselves.
                    int iFav = 0;
                    for (int i = 0; i < App.getPodcastItems().size(); i++) {
                        PodcastItem podcastItem = App.getPodcastItems().get(i);
                        // Quick text check on the whole array before the exact per-entry search.
                        // The closing quote in the pattern keeps id "12" from matching "123".
                        if (favouritesJsonArray.toString().contains("\"id\":\"" + podcastItem.getID() + "\"")) {
                            for (int k = 0; k < favouritesJsonArray.length(); k++) {
                                if (podcastItem.getID().equals(favouritesJsonArray.getJSONObject(k).getString("id"))) {
                                    // Removing at i and inserting at iFav, where iFav is at most
                                    // i, shifts the items in between one place right. Slot i then
                                    // holds an item already visited, so the loop moves on without
                                    // skipping any. For example, with favourites at 0 and 2: iFav
                                    // goes 0→1, then the item at 2 moves to 1 and the old item 1
                                    // moves to 2.
                                    App.getPodcastItems().remove(i);
                                    podcastItem.setFavourite(true);
                                    // The stored value is the episode count at the time the
                                    // podcast was favourited, so the difference is the number of
                                    // episodes added since. For example, 42 now and 40 stored
                                    // gives 2.
                                    podcastItem.setNewEpisodesCount
                                            (podcastItem.getCountInt() -
                                                    favouritesJsonArray.getJSONObject(k).getInt("new_episodes_count"));
                                    App.getPodcastItems().add(iFav, podcastItem);
                                    iFav++;
                                    break;
                                }
                            }
                        }
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The adapter gets a fresh copy of App's list, now with favourites first.
            podcastListRecyclerViewAdapter.clearPodcastsList();
            podcastListRecyclerViewAdapter.setPodcastsList(App.getPodcastItems());
            // Replays the RecyclerView's layout animation for the refilled list.
            recyclerView.scheduleLayoutAnimation();
            recyclerView.setVisibility(View.VISIBLE);
        }
    }
}
