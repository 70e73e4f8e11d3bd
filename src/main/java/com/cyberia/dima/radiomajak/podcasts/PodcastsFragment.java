/*
 * Shows the podcast list screen: a two-column card grid fed by the cached lists in App, a
 * favourites toggle button, a search field in the toolbar and a bar for resuming the last played
 * episode. View references are bound in onCreateView, and onStart then reads the saved favourites
 * and last-played values from shared preferences, so onStart relies on that earlier binding. Every
 * way back to the normal list (start, leaving favourites, collapsing search) tries the
 * selected-category cache first, then the all-podcasts cache, and only calls getPodcasts with
 * "all" when both are empty. Favourites and search both filter App.getPodcastItems into their own
 * App lists and give them to the adapter after clearing it.
 */
package com.cyberia.dima.radiomajak.podcasts;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cyberia.dima.radiomajak.App;
import com.cyberia.dima.radiomajak.HttpHandler;
import com.cyberia.dima.radiomajak.R;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class PodcastsFragment extends Fragment {

    private RecyclerView recyclerView;
    private LinearLayoutManager recyclerViewLinearLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private PodcastsRecyclerViewAdapter podcastsRecyclerViewAdapter;
    private ExtendedFloatingActionButton favouritesFab;

    /**
     * The saved favourites with each podcast id between hyphens, read from preferences in onStart;
     * the favourites filter only sees bookmark changes after the next onStart.
     */
    private String fav;
    private LinearLayout lastPlayedLL;
    private Toolbar toolbar;

    private TextView titleLastPlayed;
    private ProgressBar lastPlayedPb;
    private ImageView deleteLastPlayed, openLastPlayed;

    private HttpHandler httpHandler;
    private HashMap<String, Object> hm;

    public PodcastsFragment() {

    }

    /**
     * Splits fav on hyphens and compares each piece with equals, so matches are exact, not by
     * prefix. For example "-12-45" splits into "", "12" and "45", so id "45" is found while "4" is
     * not; the default "-" splits into no pieces and finds nothing.
     */
    private boolean podcastInBookmarkById(String podcastId) {
        if(fav!=null) {
            String[] arr = fav.split("-");
            ArrayList<String> favouriteIds = new ArrayList<>();
            Collections.addAll(favouriteIds, arr);
            for (String itemId : favouriteIds) {
                if (podcastId.equals(itemId)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getActivity() != null) {
            // The title comes from the category App currently holds and is set before the view
            // exists.
            getActivity().setTitle(App.getCurrentCategoryTitle());
        }
        // Needed so onCreateOptionsMenu is called and the search item appears in the toolbar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        if(getActivity()!=null) {
            SharedPreferences prefs = getActivity().getSharedPreferences("radiomajak31073", Context.MODE_PRIVATE);
            // The favourites the list's heart stores, with each id wrapped in hyphens so that
            // podcastInBookmarkById finds it; the default "[]" holds none.
            fav = prefs.getString("favourites_in_shared_pref_json_string", "[]").replaceAll("\"id\":\"([^\"]*)\"", "-$1-");

            // An empty saved title means nothing was played or the entry was deleted, so the
            // resume bar is hidden; otherwise progress is shown against the saved duration, both
            // stored as ints.
            if (prefs.getString("last_played_title_in_sp", "").equals("")) {
                lastPlayedLL.setVisibility(View.GONE);
            } else {
                lastPlayedLL.setVisibility(View.VISIBLE);
                titleLastPlayed.setText(prefs.getString("last_played_title_in_sp", ""));
                lastPlayedPb.setMax(prefs.getInt("last_played_duration_in_sp", 0));
                lastPlayedPb.setProgress(prefs.getInt("last_played_progress_in_sp", 0));
            }

        }else{
            // Without an activity no preferences can be read, so favourites fall back to none.
            fav = "-";
        }

        // Runs on every start, so returning from the player refills the grid from the in-memory
        // lists whenever either of them has items, and leaves the favourites view.
        if(App.getPodcastItemsByCategories().size()>0) {
            getPodcasts("load_from_selected_category_cache");
        }else if(App.getPodcastItems().size()>0) {
            getPodcasts("load_from_all_cache");
        }else{
            getPodcasts("all");
        }
        if(favouritesFab.getText().equals("Назад")){
            favouritesFab.setText("Избранное");
            favouritesFab.setIcon(getResources().getDrawable(R.drawable.round_bookmark_24));
            toolbar.setTitle(App.getCurrentCategoryTitle());
        }

        // Listeners are attached here rather than in onCreateView; each onStart replaces the
        // previous ones.
        deleteLastPlayed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null) {
                    SharedPreferences prefs = getActivity().getSharedPreferences("radiomajak31073", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // All four last-played keys are reset together so the empty-title check in
                    // onStart keeps the bar hidden on later visits too.
                    editor.putString("last_played_title_in_sp", "");
                    editor.putString("last_played_podcast_id_in_sp", "");
                    editor.putInt("last_played_progress_in_sp", 0);
                    editor.putInt("last_played_duration_in_sp", 0);
                    editor.apply();
                    lastPlayedLL.setVisibility(View.GONE);
                }
            }
        });

        openLastPlayed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null) {
                    SharedPreferences prefs = getActivity().getSharedPreferences("radiomajak31073", Context.MODE_PRIVATE);
                    Intent intent = new Intent(getActivity(), PlayerActivity.class);
                    intent.putExtra("intent_podcast_id", prefs.getString("last_played_podcast_id_in_sp", ""));
                    // Autoplay true resumes playback right away, unlike a tap on a grid card,
                    // which opens the player without starting.
                    intent.putExtra("intent_podcast_autoplay", true);
                    getActivity().startActivity(intent);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only looks up views here; listeners and the adapter are attached in onActivityCreated
        // and onStart, which run after this.
        View rootView = inflater.inflate(R.layout.fragment_podcasts, container, false);
        recyclerView = rootView.findViewById(R.id.podcasts_recyclerview);
        mSwipeRefreshLayout = rootView.findViewById(R.id.podcasts_swipeRefreshLayout);
        toolbar = rootView.findViewById(R.id.podcasts_toolbar);
        favouritesFab = rootView.findViewById(R.id.favourites_fab);

        lastPlayedLL = rootView.findViewById(R.id.last_played_bottom_bar);

        titleLastPlayed = rootView.findViewById(R.id.title_last_played);
        // Selection lets a long title scroll when its layout uses marquee ellipsizing.
        titleLastPlayed.setSelected(true);
        deleteLastPlayed = rootView.findViewById(R.id.delete_last_played);
        openLastPlayed = rootView.findViewById(R.id.open_last_played);
        lastPlayedPb = rootView.findViewById(R.id.last_played_progress_bar);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment's own toolbar becomes the activity's action bar, so the menu from
        // onCreateOptionsMenu is shown in it.
        if(getActivity() != null) {
            ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        }

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorActionBarLight, R.color.colorActionBarLight, R.color.colorActionBarLight, R.color.colorActionBarLight);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull reloads whatever category App currently marks as selected,
                        // bypassing the caches.
                        getPodcasts(App.getCurrentCategory());
                    }
                }
        );

        recyclerViewLinearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setHasFixedSize(true);
        int spanCount = 2; // 2 columns
        // dpToPx turns 16 dp into pixels for the gaps between and around the two columns.
        int spacing = dpToPx(16); // 16dp
        boolean includeEdge = true;
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));
        podcastsRecyclerViewAdapter = new PodcastsRecyclerViewAdapter(getContext());
        recyclerView.setAdapter(podcastsRecyclerViewAdapter);

        favouritesFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label doubles as its state: the label set together with the
                // back-arrow icon means the favourites view is showing, so this branch restores
                // the normal list and the bookmark label and icon.
                if(favouritesFab.getText().equals("Назад")){
                    if(App.getPodcastItemsByCategories().size()>0) {
                        getPodcasts("load_from_selected_category_cache");
                    }else if(App.getPodcastItems().size()>0) {
                        getPodcasts("load_from_all_cache");
                    }else{
                        getPodcasts("all");
                    }
                    favouritesFab.setText("Избранное");
                    favouritesFab.setIcon(getResources().getDrawable(R.drawable.round_bookmark_24));
                    toolbar.setTitle(App.getCurrentCategoryTitle());
                }else {
                    // Favourites are taken from the full list only; while it is still empty
                    // nothing can be filtered, so the user is told loading is in progress.
                    if (App.getPodcastItems().size() > 0) {
                        App.getPodcastItemsByFavourites().clear();
                        for (int i = 0; i < App.getPodcastItems().size(); i++) {
                            if (podcastInBookmarkById(App.getPodcastItems().get(i).getID())) {
                                App.getPodcastItemsByFavourites().add(App.getPodcastItems().get(i));
                            }
                        }
                        // An empty result still switches to the favourites view, showing an empty
                        // grid along with the snackbar.
                        if (App.getPodcastItemsByFavourites().size() == 0) {
                            Snackbar.make(recyclerView, getString(R.string.favourites_empty), Snackbar.LENGTH_LONG)
                                    .setAction("ок", null).show();
                        }
                        // setPodcastsList appends, so the adapter is cleared first to keep the old
                        // items from staying above the filtered ones.
                        podcastsRecyclerViewAdapter.clearPodcastsList();
                        podcastsRecyclerViewAdapter.setPodcastsList(App.getPodcastItemsByFavourites());
                        toolbar.setTitle("Избранное");
                        favouritesFab.setIcon(getResources().getDrawable(R.drawable.round_arrow_back_24));
                        favouritesFab.setText("Назад");
                    } else {
                        Snackbar.make(recyclerView, getString(R.string.podcasts_loading), Snackbar.LENGTH_LONG)
                                .setAction("ок", null).show();
                    }
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // Positive dy is scrolling toward later items, which hides the button; any other
                // value, including zero, shows it again.
                if (dy > 0) {
                    favouritesFab.hide();
                } else {
                    favouritesFab.show();
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        if(getActivity() != null) {
            //change status bar color
            SharedPreferences prefs = getActivity().getSharedPreferences("radiomajak31073", Context.MODE_PRIVATE);
            int colorStatusBarAndBottomBar = R.color.colorActionBarLight;//light mode
            // Only "dark" changes the color; "light", a missing key or any other value keeps the
            // light color.
            switch (prefs.getString("theme_mode_in_sp", "light")){
                case "light":
                    break;
                case "dark":
                    colorStatusBarAndBottomBar = R.color.colorActionBarDark;
                    break;
            }
            Window window = getActivity().getWindow();
            // The translucent flag must be cleared and system-bar background drawing enabled, or
            // setStatusBarColor has no visible effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(getActivity(), colorStatusBarAndBottomBar));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_podcasts_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem searchMenuItem = menu.findItem(R.id.podcast_fragment_menu_action_search);
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Closing the search restores the list in the same cache order as onStart;
                // returning true lets the collapse go ahead.
                if(App.getPodcastItemsByCategories().size()>0) {
                    getPodcasts("load_from_selected_category_cache");
                }else if(App.getPodcastItems().size()>0) {
                    getPodcasts("load_from_all_cache");
                }else{
                    getPodcasts("all");
                }
                return true;
            }
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {return true;}
        });

        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = (SearchView) menu.findItem(R.id.podcast_fragment_menu_action_search).getActionView();

        searchView.setQueryHint(getString(R.string.search_podcast_hint));
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getActivity().getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled, so SearchView does not launch its
                // own search intent; filtering already happened as the text changed.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Searches only the full list, never the selected category, matching titles by
                // case-insensitive substring, so "rock" finds "Classic Rock Hour".
                if(App.getPodcastItems().size()>0) {
                    if(query.length()>0){
                        App.getPodcastItemsBySearch().clear();
                        for (int i = 0; i < App.getPodcastItems().size(); i++) {
                            if (App.getPodcastItems().get(i).getTitle().toLowerCase().contains(query.toLowerCase())) {
                                App.getPodcastItemsBySearch().add(App.getPodcastItems().get(i));
                            }
                        }

                        if(App.getPodcastItemsBySearch().size()==0) {
                            Snackbar.make(recyclerView, getString(R.string.empty_search), Snackbar.LENGTH_LONG)
                                    .setAction("ок", null).show();
                        }
                        podcastsRecyclerViewAdapter.clearPodcastsList();
                        podcastsRecyclerViewAdapter.setPodcastsList(App.getPodcastItemsBySearch());
                    }else{
                        podcastsRecyclerViewAdapter.clearPodcastsList();
                        podcastsRecyclerViewAdapter.setPodcastsList(App.getPodcastItems());
                    }
                }else{
                    Snackbar.make(recyclerView, getString(R.string.podcasts_loading), Snackbar.LENGTH_LONG)
                            .setAction("ок", null).show();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        // Returning false leaves every menu item to the activity or other handlers.
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Converting dp to pixel
     */
    private int dpToPx(int dp) {
        // Scales by horizontal density relative to the 160 dpi baseline; for example 16 dp at an
        // xdpi of 320 gives round(16 × 2.0) = 32 px.
        return Math.round(dp * (getContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    private void getPodcasts(String category) {
        // The two cache markers only refill the adapter; any other value is a category to load.
        switch (category) {
            case "load_from_selected_category_cache":
                podcastsRecyclerViewAdapter.clearPodcastsList();
                podcastsRecyclerViewAdapter.setPodcastsList(App.getPodcastItemsByCategories());
                break;
            case "load_from_all_cache":
                podcastsRecyclerViewAdapter.clearPodcastsList();
                podcastsRecyclerViewAdapter.setPodcastsList(App.getPodcastItems());
                break;
            default:
                new GetPodcastsAsyncTask().execute(category);
                break;
        }
    }

    //асинхронная загрузка списка подкастов
    @SuppressLint("StaticFieldLeak")
    private class GetPodcastsAsyncTask extends AsyncTask<String, Void, String> {

        String category;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mSwipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... strings) {
            category = strings[0];
            httpHandler = new HttpHandler();
            // Null when the request fails.
            return httpHandler.makeServiceCall("https://podcasts.example/mayak_api_v3/podcasts_and_show.json");
        }

        @Override
        protected void onPostExecute(String response) {
            mSwipeRefreshLayout.setRefreshing(false);
            boolean loaded = false;
            if (response != null) {
                try {
                    PodcastListFragment.fillPodcastItems(new JSONObject(response).getJSONArray("podcasts"));
                    if (category.equals("all")) {
                        getPodcasts("load_from_all_cache");
                    } else {
                        App.getPodcastItemsByCategories().clear();
                        for (PodcastItem podcastItem : App.getPodcastItems()) {
                            if (podcastItem.getType().equals(category)) {
                                App.getPodcastItemsByCategories().add(podcastItem);
                            }
                        }
                        getPodcasts("load_from_selected_category_cache");
                    }
                    loaded = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (!loaded) {
                Snackbar.make(recyclerView, R.string.connection_error, Snackbar.LENGTH_LONG)
                        .setAction("Повторить", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getPodcasts(category);
                            }
                        })
                        .show();
            }
        }
    }
}
