/*
 * Robolectric tests for live radio playback through PlayPodcastService. They cover the play button
 * in MainActivity, a stream that fails to start, and the pause, play and stop actions of the
 * service's notification. Every test hosts the service with hostPlayerService before any activity.
 * The tests inspect the static exoPlayer, notification 404 and App's service status. Notification
 * actions go back to onStartCommand, and playback state is read through a MediaControllerCompat
 * built on the binder's session token.
 */
package com.cyberia.dima.radiomajak.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import com.cyberia.dima.radiomajak.App;
import com.cyberia.dima.radiomajak.HostedApp;
import com.cyberia.dima.radiomajak.MainActivity;
import com.cyberia.dima.radiomajak.R;
import com.cyberia.dima.radiomajak.podcasts.PlayPodcastService;
import com.google.android.exoplayer2.Player;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LiveRadioTest extends HostedApp {
    /**
     * Base of the stream links; each test adds a path to it.
     */
    private static final String STREAM = "http://icecast.vgtrk.cdnvideo.ru/";

    /**
     * Returns the resource id the ImageView's drawable was created from, so play and pause icons
     * can be compared as resource ids.
     */
    private static int shownImage(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playButtonPlaysTheSavedCityAndQualityThenStops() throws Exception {
        // With stationqualityl set to medquality_, the player is expected to get exactly the link
        // stored under stationqualitymed_LINK.
        sp.edit().putString("stationcityname", "Санкт-Петербург").putString("stationqualityl", "medquality_")
                .putString("stationqualitymed_LINK", STREAM + "mayakspb_aac_64kbps").commit();
        PlayPodcastService service = hostPlayerService();
        skipDonate();
        ActivityController<MainActivity> screen = launch(MainActivity.class, null);
        MainActivity main = screen.get();
        ImageView button = main.findViewById(R.id.play_pause_in_radio_img_view);
        tap(button);
        // The expected notification title is now_in_air_title from the server's on-air JSON. The
        // wait ends only when notification 404 carries it.
        String onAir = new JSONObject(fetch("https://info.example/mayak_api_v3/radio_in_air.json")).getString("now_in_air_title");
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the on-air title in the notification", () -> shadowOf(notifications).getNotification(404) != null
                && onAir.equals(shadowOf(notifications).getNotification(404).extras.getString(NotificationCompat.EXTRA_TITLE)));
        Notification notification = shadowOf(notifications).getNotification(404);
        // The service runs in the foreground under the same notification id.
        assertEquals(404, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Санкт-Петербург", notification.extras.getString(NotificationCompat.EXTRA_SUB_TEXT));
        assertEquals(1, App.getServiceStatus());
        assertEquals(STREAM + "mayakspb_aac_64kbps", PlayPodcastService.exoPlayer.getCurrentMediaItem().localConfiguration.uri.toString());
        // The icon is checked only after buffering ends.
        waitFor("the stream", () -> PlayPodcastService.exoPlayer.getPlaybackState() != Player.STATE_BUFFERING);
        assertEquals(R.drawable.round_pause_circle_filled_24, shownImage(button));

        // leaving the app and coming back binds the service afresh, and only once
        screen.pause().stop();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        screen.restart().resume();
        // Idling the main looper lets the pending bind finish before the connections are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertEquals(R.drawable.round_pause_circle_filled_24, shownImage(button));

        // The second tap stops playback. The icon goes back to play, the player no longer plays
        // when ready, and the service leaves the foreground.
        tap(button);
        waitFor("the play image", () -> shownImage(button) == R.drawable.round_play_circle_filled_24);
        assertFalse(PlayPodcastService.exoPlayer.getPlayWhenReady());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void streamThatFailsShowsTheError() throws Exception {
        // Only a high-quality link is stored, with the path no_such_stream. The test expects
        // playback of it to end in the snackbar message checked below.
        sp.edit().putString("stationqualityhigh_LINK", STREAM + "no_such_stream").commit();
        hostPlayerService();
        MainActivity main = radioTab();
        tap(main.findViewById(R.id.play_pause_in_radio_img_view));
        waitFor("the error", () -> snackbarText(main) != null);
        assertEquals("Не удалось запустить эфир. Повторите попытку", snackbarText(main));
    }

    /** Hands the notification action's media-button intent to the service, as MediaButtonReceiver does. */
    private static void press(PlayPodcastService service, NotificationCompat.Action action) {
        // getSavedIntent unwraps the Intent inside the action's PendingIntent, which is passed
        // straight to onStartCommand with flags 0 and start id 1.
        service.onStartCommand(shadowOf(action.getActionIntent()).getSavedIntent(), 0, 1);
    }

    private static int state(MediaControllerCompat controller) {
        // The controller has no state until the session publishes one, so null maps to -1, a value
        // no PlaybackStateCompat state uses.
        return controller.getPlaybackState() == null ? -1 : controller.getPlaybackState().getState();
    }

    @Test
    public void notificationActionsPausePlayAndStop() throws Exception {
        PlayPodcastService service = hostPlayerService();
        // Sets the same status value the button test reads while the radio plays.
        App.setServiceStatus(1);
        // Building the controller on the binder's token sends transport calls to the service's own
        // media session.
        MediaControllerCompat controller = new MediaControllerCompat(context,
                ((PlayPodcastService.PlayerServiceBinder) service.onBind(new Intent())).getMediaSessionToken());
        controller.getTransportControls().play();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("playing", () -> state(controller) == PlaybackStateCompat.STATE_PLAYING
                && PlayPodcastService.exoPlayer.getPlaybackState() != Player.STATE_BUFFERING);
        // Action 0 is the play/pause toggle; its title switches between the two expected strings
        // as the state flips.
        NotificationCompat.Action pause = NotificationCompat.getAction(shadowOf(notifications).getNotification(404), 0);
        assertEquals("Пауза", pause.getTitle().toString());
        press(service, pause);
        waitFor("paused", () -> state(controller) == PlaybackStateCompat.STATE_PAUSED);
        assertFalse(PlayPodcastService.exoPlayer.getPlayWhenReady());
        Notification paused = shadowOf(notifications).getNotification(404);
        assertEquals("Слушать", NotificationCompat.getAction(paused, 0).getTitle().toString());
        // Both actions come from the paused notification: index 0 resumes, then index 1 stops.
        press(service, NotificationCompat.getAction(paused, 0));
        waitFor("playing again", () -> PlayPodcastService.exoPlayer.getPlayWhenReady());
        press(service, NotificationCompat.getAction(paused, 1));
        waitFor("stopped", () -> state(controller) == PlaybackStateCompat.STATE_STOPPED);
        // Stopping ends with the service calling stopSelf.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
