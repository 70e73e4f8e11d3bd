/*
 * Shows a week of radio schedule in a RecyclerView, loading it with Volley from a schedule API and
 * turning each JSON entry into a ProgramItem. onStart sets the toolbar title, calls getTimeline
 * and binds swipe-to-refresh to it. getTimeline fetches this week; if server time is later than
 * the first entry's start, it shows that list, scrolls near the on-air entry and chains
 * getTimelineNextWeek to append next week. Otherwise it calls getTimelineToday, which shows
 * today's entries ahead of the stored week list. All three requests share one tag, so onPause
 * cancels whichever are still pending.
 */
package com.cyberia.dima.radiomajak.timeline;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cyberia.dima.radiomajak.App;
import com.cyberia.dima.radiomajak.MySingleton;
import com.cyberia.dima.radiomajak.R;
import com.google.android.material.snackbar.Snackbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelineFragment extends Fragment {
    /**
     * Week list filled by getTimeline and then refilled by getTimelineNextWeek; getTimelineToday
     * appends it after today's entries, so it must still hold this week's data when that response
     * arrives.
     */
    private final List<ProgramItem> programItems = new ArrayList<>();
    /**
     * Today's entries, rebuilt only by getTimelineToday and given to the adapter before
     * programItems.
     */
    private final List<ProgramItem> programItemsToday = new ArrayList<>();

    private RecyclerView recyclerView;
    private LinearLayoutManager recyclerViewLinearLayoutManager;
    /**
     * Index of the last entry with inAir set in whichever response set it most recently; scrolling
     * goes to this index minus two, so two earlier entries show above the current one.
     */
    private int recyclerViewInAirPosition = 0;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TimelineRecyclerViewAdapter timelineRecyclerViewAdapter;
    private Toolbar toolbar;
    /**
     * Shared tag on every schedule request, used by onPause to cancel them together.
     */
    private static final String TAG = "GEtTimelineTag";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timeline, container, false);

        toolbar = view.findViewById(R.id.timeline_toolbar);
        recyclerView = view.findViewById(R.id.timeline_recyclerview);
        mSwipeRefreshLayout = view.findViewById(R.id.timeline_swipeRefreshLayout);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The action bar, layout manager, adapter and status bar are set up only while attached to
        // an activity; every response handler later uses the layout manager and adapter assigned
        // here.
        if (getActivity() != null) {
            ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

            recyclerViewLinearLayoutManager = new LinearLayoutManager(getActivity());

            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(recyclerViewLinearLayoutManager);

            timelineRecyclerViewAdapter = new TimelineRecyclerViewAdapter(getActivity());
            recyclerView.setAdapter(timelineRecyclerViewAdapter);

            // The theme string comes from app preferences and defaults to light; only the exact
            // value dark switches the status bar to the dark action-bar color.
            String currentThemeInStr = getActivity().getSharedPreferences("radiomajak31073", Context.MODE_PRIVATE).getString("theme_mode_in_sp", "light");

            int currentThemeColor = R.color.colorActionBarLight;
            if (currentThemeInStr.equals("dark")) {
                currentThemeColor = R.color.colorActionBarDark;
            }

            Window window = getActivity().getWindow();
            // The translucent flag is cleared and system bar background drawing is enabled because
            // setStatusBarColor has an effect only with that flag setup.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(getActivity(), currentThemeColor));
        }

        // All four spinner colors are the same light action-bar color, whatever the theme.
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorActionBarLight, R.color.colorActionBarLight, R.color.colorActionBarLight, R.color.colorActionBarLight);
    }

    @Override
    public void onStart() {
        super.onStart();

        toolbar.setTitle(App.getProgramTitle());

        // Runs on every start, so coming back to the fragment reloads the schedule; the refresh
        // listener calls the same method.
        getTimeline();

        mSwipeRefreshLayout.setOnRefreshListener(this::getTimeline);
    }

    /**
     * Picks the Russian plural form of the word for episode from the last two digits: a tens digit
     * of 1 (11 to 19) gives the genitive plural, otherwise a final 1 gives the singular, a final
     * 2, 3 or 4 the genitive singular, and every other case the genitive plural. Examples: 21
     * gives the singular, 112 the plural, 3 the genitive singular. Negative counts end in the
     * plural because Java's remainder keeps the sign.
     */
    public String getEpisodeCountAddition(int countEpisodes) {
        String addition = "эпизодов";

        //auxiliary variables for calculation
        int tensDigit = (countEpisodes % 100) / 10;

        if (tensDigit == 1) {
            return addition;
        }

        int unitsDigit = countEpisodes % 10;

        if (unitsDigit == 1) {
            return "эпизод";
        } else if (unitsDigit == 2 || unitsDigit == 3 || unitsDigit == 4) {
            return "эпизода";
        }
        return addition;
    }

    private void getTimeline () {
        String url = "https://api.smotrim.ru/api/v1/tvps/channels/81/doubles/81/?time=thisWeek";
        Log.d("get " ,url);

        // The spinner is turned off in each outcome of this request: on success here or inside
        // getTimelineToday, on an empty list, on a JSON error and on a network error.
        mSwipeRefreshLayout.setRefreshing(true);

        StringRequest request = new StringRequest(Request.Method.GET, url, (String response) -> {
            try {

                long dateInSeconds;
                String time;
                String date;
                String title;
                String brandTitle;
                String brandSubtitle;
                String brandCoverLarge;
                String brandCoverSmall;
                String brandId;

                boolean inAir;
                boolean showSeparator;
                boolean showDate;

                // Starts at -1 and becomes 1 once the first entry is found to start in the future
                // or an on-air entry is reached; entries before the on-air one therefore carry -1,
                // entries after it carry 1, and the on-air entry itself is given 0.
                byte timeStatus = -1;
                int brandCount;
                String brandCountStr;

                JSONObject responseObject = new JSONObject(response);

                JSONObject metadata = responseObject.getJSONObject("metadata");
                long serverTime = metadata.getLong("serverTime");
                Log.d("serverTime", String.valueOf(serverTime));

                // Both the list and the adapter are cleared before parsing, so a refresh replaces
                // the list instead of appending; a JSON error after this point leaves the adapter
                // empty.
                programItems.clear();
                timelineRecyclerViewAdapter.clearProgramList();

                JSONArray programArray = responseObject.getJSONArray("data");

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());

                String lastBrandId = "";
                String lastProgramDate = "";

                for (int i = 0; i < programArray.length(); i++) {
                    JSONObject programObject = programArray.getJSONObject(i);

                    // realDateStart is expected as dd-MM-yyyy HH:mm:ss, so characters 11 to 15 are
                    // the HH:mm part, for example 14:30 from a time of 14:30:00.
                    time = programObject.getString("realDateStart").substring(11,16);
                    date = programObject.getString("realDateStart");
                    inAir = programObject.getBoolean("inAir");
                    brandTitle = programObject.getJSONObject("brand").getString("title");

                    brandSubtitle = programObject.getJSONObject("brand").getString("anons");
                    brandId = programObject.getJSONObject("brand").getString("id");
                    brandCount = programObject.getJSONObject("brand").getInt("countAudioEpisodes");

                    // Removes the brand title followed by a dot and space wherever it occurs, so a
                    // title like Brand. Episode becomes Episode.
                    title = programObject.getString("title").replace(brandTitle + ". ", "");

                    Log.d("error in ", brandTitle + " " + date + " " + time);

                    // Size entries 14 and 15 are taken as the small and large covers; a sizes
                    // array shorter than 16 throws JSONException, which ends the whole parse in
                    // the catch block below.
                    if (programObject.getJSONArray("pictures").length() > 0) {
                        brandCoverSmall = programObject.getJSONArray("pictures").getJSONObject(0).getJSONArray("sizes").getJSONObject(14).getString("url");
                        brandCoverLarge = programObject.getJSONArray("pictures").getJSONObject(0).getJSONArray("sizes").getJSONObject(15).getString("url");
                    } else {
                        brandCoverSmall = "";
                        brandCoverLarge = "";
                    }

                    //status of current program
                    if (i == 0) {
                        //calc program start time in seconds
                        dateInSeconds = 0;
                        // An unparseable start leaves dateInSeconds at 0, so the check below
                        // treats the first entry as already started.
                        try {
                            Date startDate = simpleDateFormat.parse(date);
                            if (startDate != null) {
                                dateInSeconds = startDate.getTime()/1000;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // serverTime and dateInSeconds are both in seconds; when the first entry
                        // has not started yet, every entry before any on-air one is marked 1.
                        if (serverTime < dateInSeconds) {
                            timeStatus = 1; //1 - in timeline
                        }
                    }

                    //set timeline separator
                    if (!lastBrandId.equals(brandId)) {
                        // Compared only with the previous entry, so a brand that comes back after
                        // a different brand gets a new separator.
                        lastBrandId = brandId;
                        showSeparator = true;
                    } else {
                        showSeparator = false;
                    }

                    //set horizontal row for date
                    if (!lastProgramDate.equals(programObject.getString("realDateStart").substring(0,11))) {
                        // The first 11 characters, the date and the space after it, identify the
                        // day; the heading flag goes on the first entry of each new day.
                        lastProgramDate = programObject.getString("realDateStart").substring(0,11);
                        showDate = true;
                    } else {
                        showDate = false;
                    }

                    ProgramItem programItem;

                    if (inAir) {
                        // i is the entry's index in programItems, which is the order the adapter
                        // receives them in.
                        recyclerViewInAirPosition = i;
                        timeStatus = 1;

                        brandCount = programObject.getJSONObject("brand").getInt("countAudioEpisodes");
                        // Re-reads the same count as above and joins it with the matching plural
                        // word, for example 5 followed by the genitive plural.
                        brandCountStr = brandCount + " " + getEpisodeCountAddition(brandCount);

                        programItem = new ProgramItem(time, date, title, brandTitle, brandSubtitle, brandCoverLarge, brandCoverSmall, brandId, showSeparator, showDate, (byte) 0, brandCount, brandCountStr);
                    } else {
                        brandCount = programObject.getJSONObject("brand").getInt("countAudioEpisodes");
                        brandCountStr = brandCount + " " + getEpisodeCountAddition(brandCount);
                        programItem = new ProgramItem(time, date, title, brandTitle, brandSubtitle, brandCoverLarge, brandCoverSmall, brandId, showSeparator, showDate, timeStatus, brandCount, brandCountStr);
                    }
                    programItems.add(programItem);
                }

                if (programItems.size() > 0) {
                    // This week's list is shown only when server time is past its first entry;
                    // otherwise today's schedule is fetched and placed ahead of it.
                    if (serverTime > programItems.get(0).getDateInSeconds()) {
                        timelineRecyclerViewAdapter.addProgramList(programItems);

                        // Scroll target is the on-air index minus two, so the current show appears
                        // with two earlier entries above it.
                        recyclerViewLinearLayoutManager.scrollToPosition(recyclerViewInAirPosition - 2);

                        mSwipeRefreshLayout.setRefreshing(false);

                        // Chained only after this week is shown, so next week's entries land after
                        // it; that method clears programItems before filling it.
                        getTimelineNextWeek();
                    } else {
                        getTimelineToday();
                    }
                } else {
                    // An empty data array stops the spinner and offers a retry that repeats the
                    // whole this-week request.
                    mSwipeRefreshLayout.setRefreshing(false);

                    Snackbar.make(recyclerView, "Список программы передач пуст", Snackbar.LENGTH_LONG)
                            .setAction("Повторить", view -> getTimeline())
                            .show();
                }

            } catch (JSONException e) {
                // Any missing key or wrong type in the response ends up here: the spinner stops
                // and a snackbar offers a retry of getTimeline.
                e.printStackTrace();
                Log.d("inAir", e.toString());
                mSwipeRefreshLayout.setRefreshing(false);

                Snackbar.make(recyclerView, R.string.connection_error, Snackbar.LENGTH_LONG)
                        .setAction("Повторить", view -> getTimeline())
                        .show();
            }

        }, (VolleyError error) -> {
            mSwipeRefreshLayout.setRefreshing(false);

            Snackbar.make(recyclerView, R.string.connection_error, Snackbar.LENGTH_LONG)
                    .setAction("Повторить", view -> getTimeline())
                    .show();
        });

        request.setTag(TAG);

        // Requests go through the app-wide queue held by MySingleton; Volley delivers responses on
        // the main thread, which is why the handlers change views directly.
        MySingleton.getInstance(getContext()).addToRequestQueue(request);
    }

    /**
     * Appends next week after the list getTimeline already put in the adapter. Every entry gets
     * status 1, and the brand and day trackers start over, so the first next-week entry gets a
     * separator and a date row whenever its brand id and date are non-empty. The success path
     * leaves the spinner alone because getTimeline already stopped it.
     */
    private void getTimelineNextWeek () {
        String url = "https://api.smotrim.ru/api/v1/tvps/channels/81/doubles/81/?time=nextWeek";

        StringRequest request = new StringRequest(Request.Method.GET, url, (String response) -> {
            try {

                String time;
                String date;
                String title;
                String brandTitle;
                String brandSubtitle;
                String brandCoverLarge;
                String brandCoverSmall;
                String brandId;

                boolean showSeparator;
                boolean showDate;

                byte timeStatus = -1;
                int brandCount;
                String brandCountStr;

                JSONObject responseObject = new JSONObject(response);

                JSONArray programArray = responseObject.getJSONArray("data");

                String lastBrandId = "";
                String lastProgramDate = "";

                // Reuses programItems, so after this call the field holds only next week's
                // entries.
                programItems.clear();
                for (int i = 0; i < programArray.length(); i++) {
                    JSONObject programObject = programArray.getJSONObject(i);

                    time = programObject.getString("realDateStart").substring(11, 16);
                    date = programObject.getString("realDateStart");
                    brandTitle = programObject.getJSONObject("brand").getString("title");

                    brandSubtitle = programObject.getJSONObject("brand").getString("anons");
                    brandId = programObject.getJSONObject("brand").getString("id");
                    brandCount = programObject.getJSONObject("brand").getInt("countAudioEpisodes");

                    title = programObject.getString("title").replace(brandTitle + ". ", "");

                    if (programObject.getJSONArray("pictures").length() > 0) {
                        brandCoverSmall = programObject.getJSONArray("pictures").getJSONObject(0).getJSONArray("sizes").getJSONObject(14).getString("url");
                        brandCoverLarge = programObject.getJSONArray("pictures").getJSONObject(0).getJSONArray("sizes").getJSONObject(15).getString("url");
                    } else {
                        brandCoverSmall = "";
                        brandCoverLarge = "";
                    }

                    //set timeline separator
                    if (!lastBrandId.equals(brandId)) {
                        lastBrandId = brandId;
                        showSeparator = true;
                    } else {
                        showSeparator = false;
                    }

                    //set horizontal row for date
                    if (!lastProgramDate.equals(programObject.getString("realDateStart").substring(0, 11))) {
                        lastProgramDate = programObject.getString("realDateStart").substring(0, 11);
                        showDate = true;
                    } else {
                        showDate = false;
                    }

                    // Every next-week entry is marked 1, with no server-time check or inAir
                    // lookup.
                    timeStatus = 1;

                    brandCount = programObject.getJSONObject("brand").getInt("countAudioEpisodes");
                    brandCountStr = brandCount + " " + getEpisodeCountAddition(brandCount);

                    ProgramItem programItem = new ProgramItem(time, date, title, brandTitle, brandSubtitle, brandCoverLarge, brandCoverSmall, brandId, showSeparator, showDate, timeStatus, brandCount, brandCountStr);
                    programItems.add(programItem);
                }
                // Added without clearing the adapter, so it extends the list shown by getTimeline.
                timelineRecyclerViewAdapter.addProgramList(programItems);

            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("inAir", e.toString());
                mSwipeRefreshLayout.setRefreshing(false);

                Snackbar.make(recyclerView, R.string.connection_error, Snackbar.LENGTH_LONG)
                        .setAction("Повторить", view -> getTimeline())
                        .show();
            }

        }, (VolleyError error) -> {
            // On a network failure only the snackbar appears; its retry reloads from this week,
            // not next week.
            Snackbar.make(recyclerView, R.string.connection_error, Snackbar.LENGTH_LONG)
                    .setAction("Повторить", view -> getTimeline())
                    .show();
        });

        request.setTag(TAG);

        MySingleton.getInstance(getContext()).addToRequestQueue(request);
    }

    /**
     * Called when this week's first entry has not started yet: loads today's schedule, then shows
     * it followed by the stored week list, and scrolls near today's on-air entry.
     */
    private void getTimelineToday () {
        String url = "https://api.smotrim.ru/api/v1/tvps/channels/81/doubles/81/?time=today";

        mSwipeRefreshLayout.setRefreshing(true);

        StringRequest request = new StringRequest(Request.Method.GET, url, (String response) -> {
            try {

                String time;
                String date;
                String title;
                String brandTitle;
                String brandSubtitle;
                String brandCoverLarge;
                String brandCoverSmall;
                String brandId;

                boolean inAir;
                boolean showSeparator;
                boolean showDate;

                byte timeStatus = -1;
                int brandCount;
                String brandCountStr;

                JSONObject responseObject = new JSONObject(response);

                JSONArray programArray = responseObject.getJSONArray("data");

                // Only today's list is cleared; programItems still holds the week parsed by
                // getTimeline.
                programItemsToday.clear();

                String lastBrandId = "";
                String lastProgramDate = "";

                for (int i = 0; i < programArray.length(); i++) {
                    JSONObject programObject = programArray.getJSONObject(i);

                    time = programObject.getString("realDateStart").substring(11,16);
                    date = programObject.getString("realDateStart");
                    inAir = programObject.getBoolean("inAir");
                    brandTitle = programObject.getJSONObject("brand").getString("title");

                    brandSubtitle = programObject.getJSONObject("brand").getString("anons");
                    brandId = programObject.getJSONObject("brand").getString("id");
                    brandCount = programObject.getJSONObject("brand").getInt("countAudioEpisodes");

                    title = programObject.getString("title").replace(brandTitle + ". ", "");

                    if (programObject.getJSONArray("pictures").length() > 0) {
                        brandCoverSmall = programObject.getJSONArray("pictures").getJSONObject(0).getJSONArray("sizes").getJSONObject(14).getString("url");
                        brandCoverLarge = programObject.getJSONArray("pictures").getJSONObject(0).getJSONArray("sizes").getJSONObject(15).getString("url");
                    } else {
                        brandCoverSmall = "";
                        brandCoverLarge = "";
                    }

                    //set timeline separator
                    if (!lastBrandId.equals(brandId)) {
                        lastBrandId = brandId;
                        showSeparator = true;
                    } else {
                        showSeparator = false;
                    }

                    //set horizontal row for date
                    if (!lastProgramDate.equals(programObject.getString("realDateStart").substring(0,11))) {
                        lastProgramDate = programObject.getString("realDateStart").substring(0,11);
                        showDate = true;
                    } else {
                        showDate = false;
                    }

                    ProgramItem programItem;

                    if (inAir) {
                        // Index within today's list, which the adapter receives first, so the same
                        // index serves for scrolling.
                        recyclerViewInAirPosition = i;
                        timeStatus = 1;

                        brandCount = programObject.getJSONObject("brand").getInt("countAudioEpisodes");
                        brandCountStr = brandCount + " " + getEpisodeCountAddition(brandCount);

                        programItem = new ProgramItem(time, date, title, brandTitle, brandSubtitle, brandCoverLarge, brandCoverSmall, brandId, showSeparator, showDate, (byte) 0, brandCount, brandCountStr);
                    } else {
                        brandCount = programObject.getJSONObject("brand").getInt("countAudioEpisodes");
                        brandCountStr = brandCount + " " + getEpisodeCountAddition(brandCount);
                        programItem = new ProgramItem(time, date, title, brandTitle, brandSubtitle, brandCoverLarge, brandCoverSmall, brandId, showSeparator, showDate,  timeStatus, brandCount, brandCountStr);
                    }
                    programItemsToday.add(programItem);
                }
                // Today's entries go first and the week follows; separator and date flags were
                // computed per list, so the week's first entry gets its own separator and date row
                // whenever its brand id and date are non-empty.
                timelineRecyclerViewAdapter.addProgramList(programItemsToday);
                timelineRecyclerViewAdapter.addProgramList(programItems);

                // Scrolls two entries above today's on-air entry, the same offset getTimeline
                // uses.
                recyclerViewLinearLayoutManager.scrollToPosition(recyclerViewInAirPosition - 2);

                mSwipeRefreshLayout.setRefreshing(false);

            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("inAir", e.toString());
                mSwipeRefreshLayout.setRefreshing(false);

                Snackbar.make(recyclerView, R.string.connection_error, Snackbar.LENGTH_LONG)
                        .setAction("Повторить", view -> getTimeline())
                        .show();
            }

        }, (VolleyError error) -> {
            mSwipeRefreshLayout.setRefreshing(false);

            Snackbar.make(recyclerView, R.string.connection_error, Snackbar.LENGTH_LONG)
                    .setAction("Повторить", view -> getTimeline())
                    .show();
        });

        request.setTag(TAG);

        MySingleton.getInstance(getContext()).addToRequestQueue(request);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels every pending request with the shared tag, so no response handler runs against
        // the paused fragment; onStart reloads the schedule.
        MySingleton.getInstance(getContext()).getRequestQueue().cancelAll(TAG);
    }
}
