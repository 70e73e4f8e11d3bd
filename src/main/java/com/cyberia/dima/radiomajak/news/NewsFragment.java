/*
 * Lists the news of a chosen day and lets the user pick another day. The day, the toolbar title
 * and the loaded items live in static state on App, so they outlive this fragment; onStart shows
 * that cached list again when it is not empty and otherwise downloads the list. Downloads run in
 * one background task at a time. The task parses the reply into App's list, and onPostExecute
 * copies that list into the adapter. A date picker, pull-to-refresh and a snackbar retry each
 * start a fresh download for the stored day. A short timer delays the refresh spinner so that fast
 * loads never show it.
 */
package com.cyberia.dima.radiomajak.news;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cyberia.dima.radiomajak.App;
import com.cyberia.dima.radiomajak.R;
import com.cyberia.dima.radiomajak.SearchDate;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment {
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    /**
     * Created in onViewCreated; it receives its rows only in the task's onPostExecute.
     */
    private NewsRecyclerViewAdapter newsRecyclerViewAdapter;
    private LinearLayoutManager recyclerViewLinearLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FloatingActionButton calendarFab;

    /**
     * Holds the one task in flight, so it can be cancelled when a new load starts or the fragment
     * pauses.
     */
    private GetNewsAsyncTask getNewsAsyncTask;

    /**
     * Fragments are re-created by the framework through a no-argument constructor, so it must stay
     * public and empty.
     */
    public NewsFragment() {}  // Required empty public constructor

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);
        toolbar = view.findViewById(R.id.news_toolbar);
        recyclerView = view.findViewById(R.id.news_recyclerview);
        mSwipeRefreshLayout = view.findViewById(R.id.news_swipeRefreshLayout);
        calendarFab = view.findViewById(R.id.news_fab);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            recyclerViewLinearLayoutManager = new LinearLayoutManager(getActivity());
            // Fixed size tells RecyclerView that content changes do not resize the list view
            // itself, which skips a relayout of the parent.
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(recyclerViewLinearLayoutManager);
            newsRecyclerViewAdapter = new NewsRecyclerViewAdapter(getActivity());
            recyclerView.setAdapter(newsRecyclerViewAdapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    // A downward scroll (dy > 0) hides the calendar button; any other value,
                    // including zero, brings it back.
                    if (dy > 0)
                        calendarFab.hide();
                    else
                        calendarFab.show();
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
            SharedPreferences sp = getActivity().getSharedPreferences("radiomajak31073", Context.MODE_PRIVATE);
            String theme = sp.getString("theme_mode_in_sp", "light");
            // Status bar colour follows the same stored theme the activity uses, with "light" as
            // the default when nothing is saved.
            int color = theme.equals("dark") ? R.color.colorActionBarDark : R.color.colorActionBarLight;
            Window window = getActivity().getWindow();
            // Translucency is cleared and system-bar drawing enabled because setStatusBarColor
            // takes effect only with these flags.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(getActivity(), color));
        }
        // All four spinner colour slots get the same colour, so the spinner never cycles through
        // colours.
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorActionBarLight, R.color.colorActionBarLight, R.color.colorActionBarLight, R.color.colorActionBarLight);
    }

    @Override
    public void onStart() {
        super.onStart();
        toolbar.setTitle(App.getNewsTitle());
        // A non-empty list in App means an earlier load succeeded, so it is shown again without a
        // network call.
        if (App.getNewsItems().size() == 0) {
            getNewsByDate(App.getNewsSearchDate(), false);
        } else {
            getNewsByDate(App.getNewsSearchDate(), true);
        }
        // Listeners are set again on every start; setting them replaces the old ones, so repeats
        // do not stack.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getNewsByDate(App.getNewsSearchDate(), false);
            }
        });
        calendarFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    SharedPreferences sp = getActivity().getSharedPreferences("radiomajak31073", Context.MODE_PRIVATE);
                    String theme = sp.getString("theme_mode_in_sp", "light");
                    int datePickerTheme = theme.equals("dark") ? R.style.DatePickerDialogDark : R.style.DatePickerDialogLight;
                    // DatePicker months are zero-based while SearchDate months are one-based, so
                    // the stored month is lowered by one here and raised by one in onDateSet; for
                    // example, picking the third month gives month 2, which is stored as 3 and
                    // sent as "03".
                    DatePickerDialog dp = new DatePickerDialog(getActivity(), datePickerTheme,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                    App.setNewsSearchDate(new SearchDate(day, month + 1, year));
                                    getNewsByDate(App.getNewsSearchDate(), false);
                                }
                            }, App.getNewsSearchDate().getYear(), App.getNewsSearchDate().getMonth()-1, App.getNewsSearchDate().getDay());
                    // The neutral "Today" button stores the current day, with the same +1 month
                    // shift, and reloads at once without using the picker's value.
                    dp.setButton(DatePickerDialog.BUTTON_NEUTRAL, "Сегодня", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            App.setNewsSearchDate(new SearchDate(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), Calendar.getInstance().get(Calendar.MONTH)+1, Calendar.getInstance().get(Calendar.YEAR)));
                            getNewsByDate(App.getNewsSearchDate(), false);
                            dialogInterface.dismiss();
                        }
                    });
                    // The max date blocks picking future days.
                    dp.getDatePicker().setMaxDate(System.currentTimeMillis());
                    dp.show();
                }
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling stops onPostExecute from running after the fragment leaves the screen.
        if (getNewsAsyncTask != null)
            getNewsAsyncTask.cancel(true);
    }

    //отправка запроса для получения новостей по дате
    private void getNewsByDate(SearchDate searchDate, boolean fromCache) {
        // Any earlier task is cancelled first, so only the latest request can update the list.
        if (getNewsAsyncTask != null)
            getNewsAsyncTask.cancel(true);
        String connectionUrl;
        // In cache mode a marker string replaces the address, the date is ignored, and the task
        // only re-shows App's existing list.
        if (fromCache) {
            connectionUrl = "news_from_cache";
            getNewsAsyncTask = new GetNewsAsyncTask();
            getNewsAsyncTask.execute(connectionUrl);
        } else {
            // Day and month are zero-padded to two digits with Locale.US, so the digits stay
            // ASCII; day 5 becomes "05", while the year goes as is.
            connectionUrl = Uri.parse("https://news-backend.example/mayak_api_v2/get_news.php")
                    .buildUpon()
                    .appendQueryParameter("day", String.format(Locale.US, "%02d", searchDate.getDay()))
                    .appendQueryParameter("month", String.format(Locale.US, "%02d", searchDate.getMonth()))
                    .appendQueryParameter("year", String.valueOf(searchDate.getYear()))
                    .build().toString();
            getNewsAsyncTask = new GetNewsAsyncTask();
            getNewsAsyncTask.execute(connectionUrl);
        }
    }

    //асинхнронное получение списка новостей
    @SuppressLint("StaticFieldLeak")
    private class GetNewsAsyncTask extends AsyncTask<String, Void, Void> {

        HttpURLConnection connection = null;
        BufferedReader reader = null;
        /**
         * Starts as "server_error", so a failed connection or read leaves the load marked as
         * failed; any other value counts as success.
         */
        String status = "server_error";
        String connectionUrl;
        String title;
        /**
         * Cleared by onPostExecute so a timer tick that fires later does not turn the spinner on
         * after the load has ended.
         */
        boolean showMSwipe;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showMSwipe = true;
            // The spinner is turned on 20 ms after the task starts, and on the UI thread; loads
            // that finish sooner never show it.
            Timer timer = new Timer();

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Read on the UI thread, where onPostExecute also writes it, so
                                // the check and the spinner reset cannot interleave.
                                if (showMSwipe)
                                    mSwipeRefreshLayout.setRefreshing(true);
                            }
                        });
                    }
                    // The one tick is done, so the timer's thread ends.
                    timer.cancel();
                }
            }, 20);
        }

        @Override
        protected Void doInBackground(String... strings) {
            // Only one argument is passed, so the loop just keeps it.
            for(String s:strings)
            { this.connectionUrl = s; }

            // Cache mode skips the network; this non-error status makes onPostExecute re-show
            // App's current list.
            if (connectionUrl.equals("news_from_cache")) {
                status = "news_from_cache";
            } else {
                try {
                    URL url = new URL(connectionUrl);

                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    InputStream inputStream = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(inputStream));

                    StringBuffer buffer = new StringBuffer();

                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line).append("\n");
                        Log.d("Response: ", buffer.toString());
                    }
                    try {
                        JSONObject object = new JSONObject(buffer.toString());
                        // The day title is stored in App for the toolbar and in this task so that
                        // each NewsItem carries it; without the key, title stays null.
                        if (!object.isNull("title")) {
                            App.setNewsTitle(object.getString("title"));
                            title = object.getString("title");
                        }
                        if (!object.isNull("status")) {
                            status = object.getString("status");
                        } else {
                            status = "server_error";
                        }
                        // The shared list is cleared only when the reply carries a news array;
                        // otherwise the earlier items stay in App and are shown again when the
                        // status is not an error.
                        if (!object.isNull("news")) {
                            JSONArray jsonArray = object.getJSONArray("news");
                            App.getNewsItems().clear();
                            // A missing field in any entry throws, stops the loop and leaves a
                            // partly filled list; the catch then marks the load as failed.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObjectInArray = jsonArray.getJSONObject(i);
                                NewsItem newsItem = new NewsItem(
                                        jsonObjectInArray.getString("time"),
                                        title,
                                        jsonObjectInArray.getString("title"),
                                        jsonObjectInArray.getString("description"),
                                        jsonObjectInArray.getString("news_id"),
                                        jsonObjectInArray.getString("img"));
                                App.getNewsItems().add(newsItem);
                            }
                        }
                    } catch (JSONException e) {
                        // Any malformed or incomplete JSON overrides whatever status was parsed,
                        // so the load is reported as failed.
                        status = "server_error";
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Set before the spinner is stopped, so a pending timer tick cannot turn it back on.
            showMSwipe = false;
            mSwipeRefreshLayout.setRefreshing(false);
            // On error the adapter keeps its old rows and a snackbar offers a retry for the stored
            // day.
            if (status.equals("server_error")) {
                Snackbar.make(recyclerView, R.string.connection_error, Snackbar.LENGTH_LONG)
                        .setAction("Повторить", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getNewsByDate(App.getNewsSearchDate(), false);
                            }
                        })
                        .show();
            } else {
                // The adapter is emptied and then refilled from App's list, followed by the layout
                // animation and the toolbar title from the reply.
                newsRecyclerViewAdapter.clearNewsList();
                newsRecyclerViewAdapter.setNewsList(App.getNewsItems());
                recyclerView.scheduleLayoutAnimation();
                toolbar.setTitle(App.getNewsTitle());
            }
        }
    }
}
