/*
 * Shows one podcast with its episodes and controls the episode playback that runs in
 * PlayPodcastService. onCreate resolves the podcast from the intent extras, from App state or from
 * the loaded podcast list, then builds the list and starts loading the episodes. onStart binds the
 * service and creates the shared media controller; its callback keeps the play/pause control in
 * step with playback. onStop saves the resume position, unbinds and cancels the load. Autoplay
 * waits for both the episode load and the controller, whichever arrives last, then hands the
 * episodes to App and starts playback.
 */
package com.cyberia.dima.radiomajak.podcasts;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyberia.dima.radiomajak.App;
import com.cyberia.dima.radiomajak.HttpHandlerForGetEpisodes;
import com.cyberia.dima.radiomajak.R;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen of one podcast: its header and its episodes, loaded by the podcast id. Playback runs
 * in PlayPodcastService; the adapter reaches it through the static mediaController set here.
 */
public class PlayerActivity extends AppCompatActivity {

    /**
     * Public and static so the adapter can reach it; it is null whenever no service is bound, so
     * every user checks it first.
     */
    public static MediaControllerCompat mediaController;

    private PodcastItem podcast;
    private String podcastId;
    /**
     * Comes only from the id-only extras, and playIfAutoplay clears it after its first use.
     */
    private boolean autoplay;
    private final List<Episode> episodes = new ArrayList<>();

    private SharedPreferences sp;
    private EpisodeRecyclerViewAdapter episodeRecyclerViewAdapter;
    private RecyclerView recyclerView;
    private ProgressBar playerPb;
    private LinearLayout headerLL;
    private ImageView headerImageView, playPauseImageView;
    private TextView headerTitleTextView, headerCountTextView, headerAnonsTextView, headerStatusTextView;

    private GetEpisodesAsyncTask getEpisodesAsyncTask;
    private ServiceConnection serviceConnection;
    private MediaControllerCompat.Callback callback;
    private boolean mIsBound;
    /**
     * Last state seen through the callback; it stays STATE_NONE until the first one arrives.
     */
    private int playbackState = PlaybackStateCompat.STATE_NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate because the theme must be set before any view is built; any
        // value other than "light" or "dark" keeps the manifest theme.
        sp = getSharedPreferences("radiomajak31073", MODE_PRIVATE);
        switch (sp.getString("theme_mode_in_sp", "light")) {
            case "light":
                setTheme(R.style.AppThemeLight_NoActionBar);
                break;
            case "dark":
                setTheme(R.style.AppThemeDark_NoActionBar);
                break;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        Toolbar toolbar = findViewById(R.id.player_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }

        recyclerView = findViewById(R.id.player_recyclerview);
        playerPb = findViewById(R.id.player_progress_bar);
        headerLL = findViewById(R.id.player_header_LL);
        headerImageView = findViewById(R.id.player_header_imageview);
        headerTitleTextView = findViewById(R.id.player_header_title_textview);
        headerCountTextView = findViewById(R.id.player_header_count_textview);
        headerAnonsTextView = findViewById(R.id.player_header_anons_textview);
        headerStatusTextView = findViewById(R.id.player_header_status_textview);
        playPauseImageView = findViewById(R.id.player_play_pause_img_view);

        // Full extras come from the podcast list and the timeline, an id alone from the grid and
        // its resume bar, and no extras from the notification of the playing episode.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            // May be null if nothing is playing, and then podcastId stays null too.
            podcast = App.getNowPlayingPodcast();
        } else if (extras.containsKey("intent_podcast_title")) {
            // Any missing key falls back to Bundle's defaults: null strings, 0 count, false
            // in-air.
            podcast = new PodcastItem(extras.getString("intent_podcast_title"),
                    extras.getString("intent_podcast_anons"),
                    extras.getString("intent_podcast_id"),
                    extras.getString("intent_podcast_large_cover"),
                    extras.getString("intent_podcast_small_cover"),
                    extras.getString("intent_podcast_count_str"),
                    extras.getInt("intent_podcast_count"),
                    extras.getBoolean("intent_podcast_in_air"),
                    extras.getString("intent_podcast_type"));
        } else {
            podcastId = extras.getString("intent_podcast_id");
            autoplay = extras.getBoolean("intent_podcast_autoplay", false);
            // If the list has not been loaded or has no match, podcast stays null, but podcastId
            // from the extras still drives the episode request; with duplicates the last match
            // wins.
            for (PodcastItem item : App.getPodcastItems()) {
                if (item.getID().equals(podcastId)) podcast = item;
            }
        }
        if (podcast != null) podcastId = podcast.getID();

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter may receive a null podcast here.
        episodeRecyclerViewAdapter = new EpisodeRecyclerViewAdapter(this, podcast);
        recyclerView.setAdapter(episodeRecyclerViewAdapter);

        playPauseImageView.setOnClickListener(v -> {
            // Taps do nothing until the service connection has made a controller.
            if (mediaController == null) return;
            // Buffering counts as playing, so a tap during buffering pauses.
            if (isPlaying()) {
                mediaController.getTransportControls().pause();
            } else {
                mediaController.getTransportControls().play();
            }
        });

        getEpisodes();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A fresh callback is made for each bind, since onStop unregisters the old one.
        callback = new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                // A null state is treated as STATE_NONE, which hides the control.
                playbackState = state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
                // The control belongs to this podcast only: it shows while one of its episodes
                // plays or is paused.
                if (isThisPodcastInService() && (isPlaying() || playbackState == PlaybackStateCompat.STATE_PAUSED)) {
                    playPauseImageView.setVisibility(View.VISIBLE);
                    playPauseImageView.setImageResource(isPlaying() ? R.drawable.round_pause_circle_filled_24 : R.drawable.round_play_circle_filled_24);
                } else {
                    playPauseImageView.setVisibility(View.GONE);
                }
            }
        };
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                try {
                    // Any failure, such as a binder of another type, leaves the controller null,
                    // so the control stays inert.
                    mediaController = new MediaControllerCompat(PlayerActivity.this, ((PlayPodcastService.PlayerServiceBinder) iBinder).getMediaSessionToken());
                    mediaController.registerCallback(callback);
                    // Fed the current state by hand so the control is right at once instead of
                    // after the next change.
                    callback.onPlaybackStateChanged(mediaController.getPlaybackState());
                    // One of the two places that can trigger autoplay; the other is the end of the
                    // episode load.
                    playIfAutoplay();
                } catch (Exception e) {
                    mediaController = null;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Android calls this only when the connection is lost unexpectedly, not on
                // unbindService.
                if (mediaController != null) {
                    mediaController.unregisterCallback(callback);
                    mediaController = null;
                }
            }
        };
        // BIND_AUTO_CREATE creates the service if needed; binding alone starts no playback.
        bindService(new Intent(this, PlayPodcastService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saved for the resume bar of the podcast grid; the service clears it when it plays
        // an episode again.
        if (isThisPodcastInService() && (playbackState == PlaybackStateCompat.STATE_PLAYING || playbackState == PlaybackStateCompat.STATE_PAUSED)) {
            SharedPreferences.Editor editor = sp.edit();
            // The title comes from App's list at the service's current index, which App holds for
            // the service.
            editor.putString("last_played_title_in_sp", App.getEpisodeItems().get(App.getCurrentPlayingEpisodeItem()).getTitle());
            editor.putString("last_played_podcast_id_in_sp", podcastId);
            // Milliseconds become whole seconds: 754321 ms is stored as 754.
            editor.putInt("last_played_progress_in_sp", (int) (PlayPodcastService.exoPlayer.getCurrentPosition() / 1000));
            // ExoPlayer reports a negative duration while it is unknown; it is clamped to 0.
            editor.putInt("last_played_duration_in_sp", (int) (Math.max(PlayPodcastService.exoPlayer.getDuration(), 0) / 1000));
            editor.apply();
        }
        // Unregistered before unbinding so no callback touches the views of a stopped screen.
        if (mediaController != null) {
            mediaController.unregisterCallback(callback);
            mediaController = null;
        }
        if (mIsBound) {
            unbindService(serviceConnection);
            mIsBound = false;
        }
        // A cancelled AsyncTask skips onPostExecute, so a late answer does not touch the screen.
        if (getEpisodesAsyncTask != null) getEpisodesAsyncTask.cancel(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like Back and returns to whichever screen opened this one.
        onBackPressed();
        return true;
    }

    private boolean isPlaying() {
        return playbackState == PlaybackStateCompat.STATE_PLAYING || playbackState == PlaybackStateCompat.STATE_BUFFERING;
    }

    private boolean isThisPodcastInService() {
        // True only while the service is in episode mode (status 2) and playing this same podcast
        // id.
        return App.getServiceStatus() == 2 && App.getNowPlayingPodcast() != null
                && App.getNowPlayingPodcast().getID().equals(podcastId);
    }

    /**
     * With autoplay, once both the episodes and the controller are in, plays the episode saved as
     * last played (else the first) the same way a tap on it in the adapter does.
     */
    private void playIfAutoplay() {
        // Runs from both the connection and the end of the load; only the later call finds both
        // the controller and the episodes ready.
        if (!autoplay || mediaController == null || episodes.isEmpty()) return;
        // Cleared first so playback starts only once, even if the service is bound again or the
        // episodes reload.
        autoplay = false;
        int index = 0;
        // Titles are matched rather than ids, and the last match wins; with no match, playback
        // starts from episode 0.
        for (int i = 0; i < episodes.size(); i++) {
            if (episodes.get(i).getTitle().equals(sp.getString("last_played_title_in_sp", ""))) index = i;
        }
        // The service plays from App's list, so this screen's episodes are copied there before the
        // index is set.
        App.getEpisodeItems().clear();
        App.getEpisodeItems().addAll(episodes);
        App.setCurrentPlayingEpisodeItem(index);
        // The current item is stopped before the podcast and status change, so play() starts from
        // the new list.
        mediaController.getTransportControls().stop();
        App.setNowPlayingPodcast(podcast);
        App.setServiceStatus(2);
        mediaController.getTransportControls().play();
    }

    private void getEpisodes() {
        // Retrying from the snackbar cancels any load still running before starting a new one.
        if (getEpisodesAsyncTask != null) getEpisodesAsyncTask.cancel(true);
        getEpisodesAsyncTask = new GetEpisodesAsyncTask();
        getEpisodesAsyncTask.execute();
    }

    private void showHeader(Header header) {
        headerLL.setBackgroundColor(header.getIntBackgroundColor());
        // The text is white only on a "dark" header; any other theme value gets black.
        int textColor = header.getTheme().equals("dark") ? Color.WHITE : Color.BLACK;
        headerTitleTextView.setTextColor(textColor);
        headerCountTextView.setTextColor(textColor);
        headerAnonsTextView.setTextColor(textColor);
        headerStatusTextView.setTextColor(textColor);
        headerTitleTextView.setText(header.getPodcastTitle());
        headerCountTextView.setText(header.getEpisodesCountStr());
        // The anons arrives as HTML and is rendered with the legacy mode.
        headerAnonsTextView.setText(Html.fromHtml(header.getPodcastAnons(), Html.FROM_HTML_MODE_LEGACY));
        headerStatusTextView.setText(header.getPodcastTextStatus());
        // The same plain background shows while the image loads and if loading fails.
        Picasso.get()
                .load(header.getImageLink())
                .placeholder(R.drawable.rectangle_divider_color_background)
                .error(R.drawable.rectangle_divider_color_background)
                .into(headerImageView);
    }

    /**
     * Loads the header and episodes of the podcast; a null answer or one that does not parse
     * leaves header null, which is shown as a connection error.
     */
    @SuppressLint("StaticFieldLeak")
    private class GetEpisodesAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Left null on any failure, and onPostExecute takes that as a connection error.
         */
        private Header header;
        /**
         * Filled on the background thread; it reaches the shared episodes list only on the main
         * thread, in onPostExecute.
         */
        private final List<Episode> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            playerPb.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String response = new HttpHandlerForGetEpisodes().makeServiceCall(
                    "https://podcasts.example/mayak_api_v3/episodes.json?id=" + podcastId);
            // No response leaves header null, so the error snackbar is shown.
            if (response == null) return null;
            try {
                JSONObject object = new JSONObject(response);
                JSONObject h = object.getJSONObject("header");
                // A missing header, episodes array or episode field throws, and the catch turns
                // the whole load into an error, even if some episodes were already added.
                JSONArray jsonArray = object.getJSONArray("episodes");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject e = jsonArray.getJSONObject(i);
                    loaded.add(new Episode(e.getString("id"), e.getString("title"), e.getString("anons"),
                            e.getString("date"), e.getString("duration"), e.getString("large_cover"), e.getString("brand")));
                }
                // optString yields "" for a missing brand or status; isNull is true for a missing
                // or JSON-null key, which gives null.
                header = new Header(PlayerActivity.this, h.getString("id"), h.getString("title"),
                        h.getString("episode_count_str"), h.getInt("episode_count"), h.optString("brand"),
                        h.getString("anons"), h.optString("status"), h.optString("text_status"), h.getString("image"),
                        h.isNull("background_color") ? null : h.getString("background_color"),
                        h.isNull("theme") ? null : h.getString("theme"));
            } catch (JSONException e) {
                header = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            playerPb.setVisibility(View.GONE);
            if (header == null) {
                Snackbar.make(recyclerView, R.string.connection_error, Snackbar.LENGTH_INDEFINITE)
                        .setAction("Повторить", view -> getEpisodes()).show();
                return;
            }
            showHeader(header);
            // The list is replaced in place and handed to the adapter, and only then can autoplay
            // find the episodes.
            episodes.clear();
            episodes.addAll(loaded);
            episodeRecyclerViewAdapter.setEpisodeList(episodes);
            playIfAutoplay();
        }
    }
}
