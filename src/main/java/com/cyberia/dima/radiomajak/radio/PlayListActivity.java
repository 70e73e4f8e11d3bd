/*
 * Shows the station playlist, fetched as JSON from a web service, in a RecyclerView with
 * pull-to-refresh. onCreate applies the saved theme, builds the toolbar and list, then calls
 * getPlayList. The swipe gesture and the error Snackbar's retry action call it too. Each call
 * starts a GetPlayListAsyncTask: it parses the reply on a background thread into its own fields,
 * and onPostExecute reads them on the UI thread to refill the adapter or show a Snackbar.
 */
package com.cyberia.dima.radiomajak.radio;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cyberia.dima.radiomajak.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayListActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private PlayListRecyclerViewAdapter playListRecyclerViewAdapter;
    /**
     * Latest request. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so
     * cancelling the previous one in getPlayList keeps an older reply from overwriting the list.
     */
    private GetPlayListAsyncTask getPlayListAsyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //настраиваем сохраненные настройки (светлая/темная тема)
        SharedPreferences sp = getSharedPreferences("radiomajak31073", MODE_PRIVATE);
        // Falls back to "light" when nothing is stored.
        String theme_mode = sp.getString("theme_mode_in_sp", "light");

        // Any other stored value matches no case and leaves the activity's default theme. setTheme
        // has to run before setContentView so the inflated views pick it up.
        switch (theme_mode) {
            case "light":
                setTheme(R.style.AppThemeLight_NoActionBar);
                break;
            case "dark":
                setTheme(R.style.AppThemeDark_NoActionBar);
                break;
        }

        setContentView(R.layout.activity_play_list);

        Toolbar toolbar = findViewById(R.id.play_list_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Плейлист");
        }

        recyclerView = findViewById(R.id.play_list_recyclerview);
        swipeRefreshLayout = findViewById(R.id.play_list_swipeRefreshLayout);

        swipeRefreshLayout.setColorSchemeResources(R.color.colorActionBarLight,
                R.color.colorActionBarLight,
                R.color.colorActionBarLight,
                R.color.colorActionBarLight);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);


        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        playListRecyclerViewAdapter = new PlayListRecyclerViewAdapter(this);
        recyclerView.setAdapter(playListRecyclerViewAdapter);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getPlayList();
            }
        });

        // Loads the list once when the screen opens; the swipe listener above reloads it on
        // demand.
        getPlayList();
    }

    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The new task's onPreExecute turns the spinner back on, so cancelling the old task mid-load
     * leaves no gap in the indicator.
     */
    private void getPlayList() {
        if (getPlayListAsyncTask != null) {
            //отменяем задачу, которая выполняется
            getPlayListAsyncTask.cancel(true);
        }
        getPlayListAsyncTask = new GetPlayListAsyncTask();
        getPlayListAsyncTask.execute();
    }

    /**
     * doInBackground fills songItems and status, and onPostExecute reads them only after it
     * returns, so the fields are never touched by both threads at once.
     */
    private class GetPlayListAsyncTask extends AsyncTask<Void, Void, Void> {
        private List<SongItem> songItems = new ArrayList<>();

        HttpURLConnection connection = null;
        BufferedReader reader = null;

        /**
         * Stays "server_error" unless the reply parses as a JSON object, so a network failure or
         * an unreadable body ends in the retry Snackbar.
         */
        String status = "server_error";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                URL url = new URL("https://playlist-api.example/mayak_api_v2/get_playlist.php");

                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                InputStream stream = connection.getInputStream();

                reader = new BufferedReader(new InputStreamReader(stream));

                StringBuffer buffer = new StringBuffer();
                String line = "";

                // Lines are rejoined with "\n" so the whole body reaches the JSON parser as one
                // string.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line).append("\n");
                    Log.d("Response: ", buffer.toString());

                }

                try {
                    JSONObject jsonObject = new JSONObject(buffer.toString());

                    // Any non-null status text counts as success in onPostExecute; only a missing
                    // or null status, or the literal "server_error", shows the error.
                    if (!jsonObject.isNull("status")) status = jsonObject.getString("status");
                    else status = "server_error";

                    if (!jsonObject.isNull("songs")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("songs");

                        songItems.clear();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject songJsonObject = jsonArray.getJSONObject(i);

                            //заполнеям arraylist
                            SongItem songItem = new SongItem(songJsonObject.getString("song_title"),
                                    songJsonObject.getString("song_subtitle"),
                                    songJsonObject.getString("song_time"),
                                    songJsonObject.getString("song_cover"),
                                    "");

                            songItems.add(songItem);
                        }

                        // Displays the songs in the reverse of the server order: a reply listing
                        // A, B, C shows C, B, A.
                        Collections.reverse(songItems);

                    }

                } catch (JSONException e) {
                    //некорректный ответ сервера игнорируем
                }


            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {

                // Runs on success and on failure alike, so the connection and reader are released
                // even when reading throws.
                if (connection != null) connection.disconnect();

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
            swipeRefreshLayout.setRefreshing(false);

            if (status.equals("server_error")) {
                Snackbar.make(recyclerView, R.string.connection_error, Snackbar.LENGTH_LONG)
                        .setAction("Повторить", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getPlayList();
                            }
                        }).show();
            } else {
                // With a good status but an empty or missing songs array, the list already on
                // screen is kept and only a message appears.
                if (songItems.size() > 0) {
                    // setSongList appends, so the adapter is emptied first; otherwise a refresh
                    // would show the old songs followed by the new ones.
                    playListRecyclerViewAdapter.clearSongList();
                    playListRecyclerViewAdapter.setSongList(songItems);
                } else {
                    Snackbar.make(recyclerView, "Плейлист пуст, попробуйте позже", Snackbar.LENGTH_LONG)
                            .setAction("Повторить", null).show();
                }
            }
        }
    }
}
