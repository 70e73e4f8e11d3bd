/*
 * Opens PlayerActivity for a podcast id after filling App's podcast list from podcasts(), the way
 * the grid leaves it, and checks the episode list against the server's episodes answer for that
 * id. Tapping an episode's buttons plays it through PlayPodcastService, downloads it once the
 * storage permission is granted, or shares its text. The service's notification shows the title
 * and the episode's place, and its previous and next actions wrap around the list. Stopping the
 * screen during playback stores the episode, and a later start with autoplay plays that stored
 * episode and clears it. An unknown id ends in the connection error and an empty list.
 */
package com.cyberia.dima.radiomajak.podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cyberia.dima.radiomajak.App;
import com.cyberia.dima.radiomajak.HostedApp;
import com.cyberia.dima.radiomajak.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

public class PlayerActivityTest extends HostedApp {

    /**
     * The episodes answer for a podcast id, fetched from the same URL the activity loads, so the
     * expectations follow the server's data.
     */
    private static JSONObject answer(String id) throws Exception {
        return new JSONObject(fetch("https://podcasts.example/mayak_api_v3/episodes.json?id=" + id));
    }

    /** Opens the podcast by id, as the grid does once it holds the podcasts list. */
    private ActivityController<PlayerActivity> open(String id) throws Exception {
        // PlayerActivity is opened after the grid has filled App's podcast list, so the list is
        // filled here from the same answer.
        JSONArray podcasts = podcasts();
        for (int i = 0; i < podcasts.length(); i++) {
            JSONObject p = podcasts.getJSONObject(i);
            App.getPodcastItems().add(new PodcastItem(p.getString("title"), p.getString("anons"), p.getString("id"),
                    p.getString("large_cover"), p.getString("small_cover"), p.getString("episode_count_str"),
                    p.getInt("episode_count"), p.getBoolean("in_air"), p.getString("type")));
        }
        Intent intent = new Intent(context, PlayerActivity.class).putExtra("intent_podcast_id", id);
        // Returns the controller rather than the activity, so a test can drive its lifecycle, as
        // the stop test does.
        return launch(PlayerActivity.class, intent);
    }

    private RecyclerView episodesOf(PlayerActivity activity) {
        RecyclerView list = activity.findViewById(R.id.player_recyclerview);
        // Waits until the loaded episodes reach the adapter and are laid out, so the getChildAt
        // calls that follow find rows.
        waitFor("the episodes", () -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    @Test
    public void openingAPodcastListsItsEpisodesUnderItsHeader() throws Exception {
        JSONObject answer = answer("101");
        RecyclerView list = episodesOf(open("101").get());
        // The list's context is the activity that holds it.
        PlayerActivity activity = (PlayerActivity) list.getContext();
        assertEquals(answer.getJSONArray("episodes").length(), list.getAdapter().getItemCount());
        assertEquals(answer.getJSONObject("header").getString("title"),
                ((TextView) activity.findViewById(R.id.player_header_title_textview)).getText().toString());
        assertEquals(answer.getJSONArray("episodes").getJSONObject(0).getString("title"),
                ((TextView) list.getChildAt(0).findViewById(R.id.title_textview_in_item)).getText().toString());
        // the second episode came out yesterday; its date is in Russian, read whatever the device's language
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // The date is formatted in Russian with the d MMM yyyy pattern, so the expected text is
        // built with the same pattern and locale rather than the device's.
        assertEquals(new SimpleDateFormat("d MMM yyyy", new Locale("ru")).format(yesterday.getTime()),
                ((TextView) bind(list, null, 1).itemView.findViewById(R.id.date_textview_in_item)).getText().toString());

        // a row bound to an episode without an announcement, then recycled for one with it
        ((EpisodeRecyclerViewAdapter) list.getAdapter()).setEpisodeList(Arrays.asList(
                new Episode("1", "Без анонса", "", "01 дек. 2026", "10:00", "", "Бренд"),
                new Episode("2", "С анонсом", "Анонс", "02 дек. 2026", "10:00", "", "Бренд")));
        // Binding position 1 into the holder first bound at position 0 reuses a row whose
        // announcement was empty; the announcement must become visible again with its text.
        View anons = bind(list, bind(list, null, 0), 1).itemView.findViewById(R.id.anons_textview_in_item);
        assertEquals(View.VISIBLE, anons.getVisibility());
        assertEquals("Анонс", ((TextView) anons).getText().toString());
    }

    @Test
    public void tappingAnEpisodePlaysItInTheService() throws Exception {

        // Hosts the player service so playback and its foreground notification can be checked.
        PlayPodcastService service = hostPlayerService();
        JSONArray episodes = answer("101").getJSONArray("episodes");
        PlayerActivity activity = open("101").get();
        RecyclerView list = episodesOf(activity);
        // The episode buttons act through the media controller, which connects after creation, so
        // the test waits for it.
        waitFor("the controller", () -> PlayerActivity.mediaController != null);
        list.getChildAt(1).findViewById(R.id.play_btn_in_episode).performClick();
        waitFor("the notification", () -> shadowOf(service).getLastForegroundNotification() != null);
        assertEquals(2, App.getServiceStatus());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(episodes.getJSONObject(1).getString("title"), notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        // The sub text counts from one: the second episode, at index 1, shows as Эпизод 2 из N,
        // where N is the number of episodes.
        assertEquals("Эпизод 2 из " + episodes.length(), notification.extras.getString(NotificationCompat.EXTRA_SUB_TEXT));
        // App records the podcast being played, which must be the one opened.
        assertEquals("101", App.getNowPlayingPodcast().getID());

        View header = activity.findViewById(R.id.player_play_pause_img_view);
        waitFor("the header's control", () -> header.getVisibility() == View.VISIBLE);
        // The header's play button becomes visible once playback starts, and tapping it must pause
        // the controller.
        tap(header);
        waitFor("the pause", () -> PlayerActivity.mediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED);
    }

    @Test
    public void stoppingWhilePlayingSavesTheEpisodeThatAutoplayResumes() throws Exception {
        PlayPodcastService service = hostPlayerService();
        String title = answer("103").getJSONArray("episodes").getJSONObject(1).getString("title");
        ActivityController<PlayerActivity> screen = open("103");
        RecyclerView list = episodesOf(screen.get());
        waitFor("the controller", () -> PlayerActivity.mediaController != null);
        list.getChildAt(1).findViewById(R.id.play_btn_in_episode).performClick();
        waitFor("playback", () -> shadowOf(service).getLastForegroundNotification() != null);
        // Pausing and stopping the activity while the episode plays stores its title and podcast
        // id.
        screen.pause().stop();
        assertEquals(title, sp.getString("last_played_title_in_sp", ""));
        assertEquals("103", sp.getString("last_played_podcast_id_in_sp", ""));

        // Resets the current episode to 0, so the later check that it is 1 proves the stored
        // episode was found and played.
        App.setCurrentPlayingEpisodeItem(0);
        Intent resume = new Intent(context, PlayerActivity.class).putExtra("intent_podcast_id", "103")
                .putExtra("intent_podcast_autoplay", true);
        launch(PlayerActivity.class, resume);
        // Autoplay clears the stored title once it has resumed the episode, which marks the end of
        // the resume.
        waitFor("the saved episode to play again", () -> "".equals(sp.getString("last_played_title_in_sp", "")));
        assertEquals(1, App.getCurrentPlayingEpisodeItem());
        assertEquals(title, shadowOf(service).getLastForegroundNotification().extras.getString(NotificationCompat.EXTRA_TITLE));
    }

    @Test
    public void notificationPreviousAndNextWrapAroundTheEpisodes() throws Exception {
        PlayPodcastService service = hostPlayerService();
        JSONArray episodes = answer("101").getJSONArray("episodes");
        int count = episodes.length();
        RecyclerView list = episodesOf(open("101").get());
        waitFor("the controller", () -> PlayerActivity.mediaController != null);
        list.getChildAt(0).findViewById(R.id.play_btn_in_episode).performClick();
        waitFor("playback", () -> shadowOf(service).getLastForegroundNotification() != null);

        // Pressing action 0 on the first episode moves to the last one; with 5 episodes the sub
        // text becomes Эпизод 5 из 5.
        press(service, 0);
        assertEquals(episodes.getJSONObject(count - 1).getString("title"), notificationText(service, NotificationCompat.EXTRA_TITLE));
        assertEquals("Эпизод " + count + " из " + count, notificationText(service, NotificationCompat.EXTRA_SUB_TEXT));
        // Action 2 then moves from the last episode back to the first.
        press(service, 2);
        assertEquals(episodes.getJSONObject(0).getString("title"), notificationText(service, NotificationCompat.EXTRA_TITLE));
        assertEquals("Эпизод 1 из " + count, notificationText(service, NotificationCompat.EXTRA_SUB_TEXT));
    }

    /** Hands the intent of the playing notification's action to the service, as MediaButtonReceiver does. */
    private void press(PlayPodcastService service, int action) {
        // Takes the PendingIntent of the notification action at the given index and hands its
        // saved intent straight to onStartCommand; idling the looper lets the service update the
        // notification before the caller reads it.
        PendingIntent intent = NotificationCompat.getAction(shadowOf(service).getLastForegroundNotification(), action).getActionIntent();
        service.onStartCommand(shadowOf(intent).getSavedIntent(), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String notificationText(PlayPodcastService service, String key) {
        // Reads the extra as a CharSequence, which works whether the stored value is a String or
        // other text.
        return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(key).toString();
    }

    @Test
    public void downloadAsksForStorageThenQueuesTheEpisode() throws Exception {
        JSONObject episode = answer("102").getJSONArray("episodes").getJSONObject(0);
        RecyclerView list = episodesOf(open("102").get());
        PlayerActivity activity = (PlayerActivity) list.getContext();
        View download = list.getChildAt(0).findViewById(R.id.download_btn_in_episode_item);
        tap(download);
        // Without the storage permission the first tap only asks for it, with request code 56789.
        assertEquals(56789, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Granting the permission lets the second tap queue a request in DownloadManager.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(download);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        // The download URL is built from the episode id, and the request is titled with the
        // episode title.
        assertEquals("https://vgtrk-podcast.cdnvideo.ru/audio/download?id=" + episode.getString("id"), request.getUri().toString());
        assertEquals(episode.getString("title"), request.getTitle().toString());
    }

    @Test
    public void shareSendsTheEpisodeText() throws Exception {
        JSONObject episode = answer("102").getJSONArray("episodes").getJSONObject(0);
        RecyclerView list = episodesOf(open("102").get());
        tap(list.getChildAt(0).findViewById(R.id.share_btn_in_episode_item));
        Intent chooser = shadowOf((PlayerActivity) list.getContext()).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text begins with the title and includes a listen link built from the episode
        // id.
        assertTrue(text, text.startsWith(episode.getString("title")));
        assertTrue(text, text.contains("Слушать - https://vgtrk-podcast.cdnvideo.ru/audio/listen?id=" + episode.getString("id")));
    }

    @Test
    public void anUnknownPodcastShowsTheConnectionError() throws Exception {
        PlayerActivity activity = open("no-such-podcast").get();
        waitFor("the error", () -> snackbarText(activity) != null);
        assertEquals(activity.getString(R.string.connection_error), snackbarText(activity));
        // After the failed load the adapter stays empty.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.player_recyclerview)).getAdapter().getItemCount());
    }
}
