/*
 * Plays audio in an Android service, where a media session drives one shared ExoPlayer. Depending
 * on App.getServiceStatus(), it plays either a stream link picked from preferences or an episode
 * from App's episode list. Play, pause, stop and skip reach the session callback from media
 * buttons (routed through onStartCommand), from notification actions, from the audio-focus
 * listener or from the headphone-unplug receiver. Each state change updates the session playback
 * state, the currentState field and the notification, and the notification also sets foreground
 * status. While a stream plays, a Timer polls a JSON endpoint through Volley and writes the on-air
 * title into the session metadata; onCreate must run first, since it builds the session, audio
 * manager and player that all of this uses.
 */
package com.cyberia.dima.radiomajak.podcasts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.session.MediaButtonReceiver;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.cyberia.dima.radiomajak.App;
import com.cyberia.dima.radiomajak.MainActivity;
import com.cyberia.dima.radiomajak.MediaStyleHelper;
import com.cyberia.dima.radiomajak.MySingleton;
import com.cyberia.dima.radiomajak.R;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayPodcastService extends Service {
    /**
     * One id serves startForeground and every notify call, so each update replaces the same
     * notification instead of adding another.
     */
    private final int NOTIFICATION_ID = 404;
    private final String NOTIFICATION_DEFAULT_CHANNEL_ID = "default_channel";

    private static final String TAG = "радио маяк";

    /**
     * Set by startTimer and cleared by stopTimer; the Volley reply handlers treat null as the sign
     * that polling has ended.
     */
    private Timer mTimer;
    /**
     * Last state set by the session callback; the polling task reuses it, so the notification it
     * posts keeps the right play or pause button.
     */
    private int currentState = PlaybackStateCompat.STATE_STOPPED;

    private SharedPreferences sp;

    /**
     * True after a play and false after a pause. On regaining audio focus, playback resumes only
     * when this is true, so a user pause or a permanent focus loss is not undone.
     */
    private static boolean autoResume = false;

    private MediaSessionCompat mediaSession;

    private AudioFocusRequest audioFocusRequest;
    private AudioManager audioManager;

    /**
     * Static and replaced in each onCreate; the session callback, both listeners and the timer
     * task all act on this one instance.
     */
    public static ExoPlayer exoPlayer;

    /**
     * Reused for every metadata update by both the episode path and the polling task, so each
     * writer sets every key it relies on; otherwise values left by the other path would remain.
     */
    private final MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
    /**
     * The action set is fixed once here; each later setState call changes only the state, and
     * every call reports the position as unknown with speed 1.
     */
    private final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder().setActions(
            PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE |
                    PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP |
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
    /**
     * Tracks whether focus is held, so onPlay asks only once and onStop abandons only what was
     * requested; a permanent focus loss clears it so the next play asks again.
     */
    private boolean audioFocusRequested = false;

    /**
     * onPlay builds playback up, and onPause and onStop undo parts of it; all three finish by
     * refreshing the notification from currentState.
     */
    private final MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        // Link last handed to the player. prepareToPlay compares against it to avoid re-preparing
        // the same source, and onStop clears it so a later play prepares afresh.
        private Uri currentUri;

        // Seeks the player directly; the session still reports the position as unknown.
        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);
            exoPlayer.seekTo(pos);
        }

        // Setup runs only when the player is not already set to play, so a repeated play skips it
        // but still sets autoResume and re-posts the foreground notification. Status 1 picks a
        // stream link by quality preference and starts polling every 5 s; status 2 plays the
        // selected episode; any other status ends in onStop.
        @Override
        public void onPlay() {
            Log.i(TAG, "onPlay");
            if (!exoPlayer.getPlayWhenReady()) {

                Intent intent;

                // Starting the service explicitly keeps it running apart from any binding, until
                // onStop calls stopSelf.
                startService(new Intent(getApplicationContext(), PlayPodcastService.class));

                // Also the fallback when the quality preference holds a value not matched below:
                // an unknown key leaves this high-quality link in place.
                String path = sp.getString("stationqualityhigh_LINK", "http://icecast.vgtrk.cdnvideo.ru/mayakfm_mp3_128kbps");
                switch (App.getServiceStatus()) {
                    case 1:
                        switch (sp.getString("stationqualityl", "highquality_")) {
                            case "bestquality_":
                                path = sp.getString("stationqualitybest_LINK", "http://icecast.vgtrk.cdnvideo.ru/mayakfm_mp3_192kbps");
                                break;
                            case "highquality_":
                                path = sp.getString("stationqualityhigh_LINK", "http://icecast.vgtrk.cdnvideo.ru/mayakfm_mp3_128kbps");
                                break;
                            case "medquality_":
                                path = sp.getString("stationqualitymed_LINK", "http://icecast.vgtrk.cdnvideo.ru/mayakfm_aac_64kbps");
                                break;
                            case "lowquality_":
                                path = sp.getString("stationqualitylow_LINK", "http://icecast.vgtrk.cdnvideo.ru/mayakfm_aac_32kbps");
                                break;
                        }
                        // The placeholder title stays until the first poll reply writes the on-air
                        // one.
                        prepareToPlay(new Episode(path, "Обновление..."));
                        startTimer(0, 5000);
                        intent = new Intent(getApplicationContext(), MainActivity.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The session activity opens MainActivity for the stream path.
                            // FLAG_IMMUTABLE exists only from M onward, hence the version branch.
                            mediaSession.setSessionActivity(PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE
                            ));
                        } else {
                            mediaSession.setSessionActivity(PendingIntent.getActivity(getApplicationContext(), 0, intent, 0));
                        }
                        break;
                    case 2:
                        intent = new Intent(getApplicationContext(), PlayerActivity.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mediaSession.setSessionActivity(PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE
                            ));
                        } else {
                            mediaSession.setSessionActivity(PendingIntent.getActivity(getApplicationContext(), 0, intent, 0));
                        }
                        // Plays the episode at App's current index, the same index the skip
                        // callbacks move.
                        prepareToPlay(App.getEpisodeItems().get(App.getCurrentPlayingEpisodeItem()));
                        // When an episode starts here, the stored last-played title and id are
                        // reset to empty and the progress and duration to zero.
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putString("last_played_title_in_sp", "");
                        edit.putString("last_played_podcast_id_in_sp", "");
                        edit.putInt("last_played_progress_in_sp", 0);
                        edit.putInt("last_played_duration_in_sp", 0);
                        edit.apply();
                        break;
                    default:
                        // An unknown status reports an error and then stops, which also stops the
                        // service; nothing has been prepared at this point.
                        mediaSession.setPlaybackState(
                                stateBuilder.setState(PlaybackStateCompat.STATE_ERROR,
                                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1).build());
                        mediaSessionCallback.onStop();
                        return;
                }

                if (!audioFocusRequested) {
                    audioFocusRequested = true;

                    int audioFocusResult;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        audioFocusResult = audioManager.requestAudioFocus(audioFocusRequest);
                    } else {
                        audioFocusResult = audioManager.requestAudioFocus(audioFocusChangeListener,
                                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                    }
                    // When focus is denied, onPlay returns before the session is activated, so the
                    // player is not started, and the next play asks again.
                    if (audioFocusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        audioFocusRequested = false;
                        return;
                    }
                }

                // Activation, the noisy receiver and the player start all happen only after focus
                // has been granted or was already held.
                mediaSession.setActive(true);

                // Registered here, and unregistered in onPause or onStop only while
                // getPlayWhenReady is true; the next lines set it, which keeps register and
                // unregister in pairs.
                registerReceiver(becomingNoisyReceiver,
                        new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

                exoPlayer.setPlayWhenReady(true);

                mediaSession.setPlaybackState(
                        stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING,
                                PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1).build());
            }
            // Set even when setup was skipped, so a focus gain after any play request may resume.
            autoResume = true;
            currentState = PlaybackStateCompat.STATE_PLAYING;
            // The playing state makes refreshNotificationAndForegroundStatus call startForeground
            // with a notification that shows a pause button.
            refreshNotificationAndForegroundStatus(currentState);

        }

        // Pause keeps audio focus and the prepared source, so the next onPlay neither re-prepares
        // the same link nor asks for focus again. Polling stops, and the notification switches to
        // a play button without leaving foreground.
        @Override
        public void onPause() {
            if (exoPlayer.getPlayWhenReady()) {
                exoPlayer.setPlayWhenReady(false);
                unregisterReceiver(becomingNoisyReceiver);
            }

            // Cleared so that a later focus gain does not undo a user pause.
            autoResume = false;

            mediaSession.setPlaybackState(
                    stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED,
                            PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1).build());

            currentState = PlaybackStateCompat.STATE_PAUSED;
            stopTimer();
            refreshNotificationAndForegroundStatus(currentState);
            Log.i(TAG, "onPause");
        }

        // Releases what onPlay acquired: the noisy receiver, audio focus, session activity,
        // foreground status with its notification, and polling. It then asks the service to stop;
        // onDestroy releases the session and player once the service is destroyed.
        @Override
        public void onStop() {
            if (exoPlayer.getPlayWhenReady()) {
                exoPlayer.setPlayWhenReady(false);
                unregisterReceiver(becomingNoisyReceiver);
            }

            if (audioFocusRequested) {
                audioFocusRequested = false;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                } else {
                    audioManager.abandonAudioFocus(audioFocusChangeListener);
                }
            }

            mediaSession.setActive(false);

            mediaSession.setPlaybackState(
                    stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED,
                            PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1).build());

            currentState = PlaybackStateCompat.STATE_STOPPED;

            refreshNotificationAndForegroundStatus(currentState);

            stopTimer();

            // Clearing the link makes the next onPlay prepare the source again, even if it is the
            // same one.
            currentUri = null;
            Log.i(TAG, "onStop");
            PlayPodcastService.this.stopSelf();
        }

        // Moves App's index forward and wraps around: with three episodes, index 2 becomes 0. It
        // then shows the new metadata and prepares the episode; play-when-ready is left unchanged,
        // so a playing player goes straight on with the new episode.
        @Override
        public void onSkipToNext() {
            if (App.getCurrentPlayingEpisodeItem() < App.getEpisodeItems().size() - 1) {
                App.setCurrentPlayingEpisodeItem(App.getCurrentPlayingEpisodeItem() + 1);
            } else {
                App.setCurrentPlayingEpisodeItem(0);
            }

            updateMetadataFromTrack(App.getEpisodeItems().get(App.getCurrentPlayingEpisodeItem()));

            // The notification is rebuilt from the state before the skip, so it shows the new
            // title with the same play or pause button.
            refreshNotificationAndForegroundStatus(currentState);
            prepareToPlay(App.getEpisodeItems().get(App.getCurrentPlayingEpisodeItem()));
        }

        // Mirror of onSkipToNext: index 0 wraps to the last one, so with three episodes 0 becomes
        // 2.
        @Override
        public void onSkipToPrevious() {
            if (App.getCurrentPlayingEpisodeItem() > 0) {
                App.setCurrentPlayingEpisodeItem(App.getCurrentPlayingEpisodeItem() - 1);
            } else {
                App.setCurrentPlayingEpisodeItem(App.getEpisodeItems().size() - 1);
            }

            updateMetadataFromTrack(App.getEpisodeItems().get(App.getCurrentPlayingEpisodeItem()));

            refreshNotificationAndForegroundStatus(currentState);
            prepareToPlay(App.getEpisodeItems().get(App.getCurrentPlayingEpisodeItem()));
        }

        // Parses the episode link and prepares the player only when the link differs from
        // currentUri. Setting the same link again, as onPlay does after a pause, leaves position
        // and buffer untouched; metadata is refreshed only when the link changes.
        private void prepareToPlay(Episode episode) {
            Uri uri = Uri.parse(episode.getListenLink());
            if (!uri.equals(currentUri)) {
                currentUri = uri;
                MediaItem mediaItem = MediaItem.fromUri(currentUri);
                exoPlayer.setMediaItem(mediaItem);
                exoPlayer.prepare();
                updateMetadataFromTrack(episode);
                Log.i(TAG, "exoPlayer.prepare");
            }
        }

        // Builds session metadata from an episode. The title loses one fixed highlight span
        // wrapper, the description has every tag removed by matching a '<' up to the next '>', and
        // the duration is set to -1.
        private void updateMetadataFromTrack(Episode episode) {

            // The bitmap is decoded from the resource again on each call.
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, BitmapFactory.decodeResource(getResources(), R.drawable.round_radio_24));
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, episode.getTitle().replace("<span style=\"background-color: #ffb700; color: #323131;\">", "").replace("</span>", "").trim());
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "");
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, episode.getAnons().replaceAll("\\<[^>]*>", "").trim());
            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1L);

            mediaSession.setMetadata(metadataBuilder.build());
        }
    };

    /**
     * Ducking lowers the volume to 0.3 and a transient loss mutes to 0, both while the player
     * keeps running, so a gain only has to restore full volume. A permanent loss pauses. A gain
     * also calls onPlay when autoResume is set, and onPlay skips its setup if the player is still
     * playing.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            if (autoResume) {
                                mediaSessionCallback.onPlay();
                            }
                            exoPlayer.setVolume(1.0f);
                            Log.i(TAG, "AUDIOFOCUS_GAIN");
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            exoPlayer.setVolume(0.3f);
                            Log.i(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                            break;


                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            exoPlayer.setVolume(0.0f);
                            Log.i(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS:
                            mediaSessionCallback.onPause();
                            // onPause leaves the focus flag set, so it is cleared here; otherwise
                            // the next onPlay would skip its focus request.
                            audioFocusRequested = false;
                            Log.i(TAG, "AUDIOFOCUS_LOSS");

                    }
                }
            };

    /**
     * Pauses when audio is about to move to the speaker, for example when headphones are
     * unplugged; the receiver is registered only while playing.
     */
    private final BroadcastReceiver becomingNoisyReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                        mediaSessionCallback.onPause();
                    }
                }
            };

    public PlayPodcastService() {
    }

    /**
     * Fetches the on-air info once per run. Its fields carry over between runs of the same
     * instance, so a JSON error keeps the last title and delay, and errorCount counts failures
     * across runs. startTimer creates a fresh instance each time, which resets them.
     */
    class GetRadioInfoTimerTask extends TimerTask {
        String title = "Обновление...";
        String subtitle = "";
        String status = "server_error";
        int errorCount = 0;
        int delay = 0;

        @Override
        public void run() {

            // Volley delivers replies on the main thread after run has returned, so polling may
            // have been stopped by the time a handler runs.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://info.example/mayak_api_v3/radio_in_air.json",
                    response -> {
                        // A reply that arrives after playback paused or stopped is dropped.
                        if (mTimer == null) return;
                        try {
                            JSONObject object = new JSONObject(response);
                            // Missing keys fall back: status to server_error, title to a fixed
                            // live label, subtitle to empty.
                            if (!object.isNull("status")) {
                                status = object.getString("status");
                            } else status = "server_error";

                            if (!object.isNull("now_in_air_title")) {
                                title = object.getString("now_in_air_title");
                            } else title = "Прямой эфир";

                            if (!object.isNull("now_in_air_subtitle")) {
                                subtitle = object.getString("now_in_air_subtitle");
                            } else subtitle = "";


                            Date date = new Date();

                            // Worked example: if show_end is 1000 and the clock reads 900 seconds,
                            // delay is (1000 - 900 + 180) s = 280000 ms. That value is then passed
                            // to startTimer as its initial delay. A missing show_end sets delay to
                            // -1, so no follow-up timer is scheduled.
                            if (!object.isNull("show_end")) {
                                delay = ((int) (object.getInt("show_end")
                                        - (date.getTime() / 1000L)) + 180) * 1000;   //задержка работы таймера
                                Log.d("show_end", String.valueOf(object.getInt("show_end")));
                                Log.d("time    ", String.valueOf(date.getTime() / 1000L));
                                Log.d("delay", String.valueOf(delay));

                            } else delay = -1;

                        } catch (JSONException e) {
                            // On a parse error the fields keep the previous run's values, or the
                            // initial placeholders, and the steps below still run.
                            e.printStackTrace();
                        }

                        //  радио инфо обновление

                        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, null);
                        // The art is cleared and the duration set to 0, so no episode artwork or
                        // length lingers in the shared builder.
                        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
                        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "");
                        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, subtitle);
                        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0L);

                        mediaSession.setMetadata(metadataBuilder.build());

                        // Posts under the same id to show the new title without changing
                        // foreground status.
                        NotificationManagerCompat.from(PlayPodcastService.this).notify(NOTIFICATION_ID, getNotification(currentState));
                        // Any reply stops the current schedule. The next one runs only when status
                        // is ok and delay is positive; it starts after that delay and repeats
                        // every 10 s. Otherwise polling stays off until the next onPlay.
                        stopTimer();
                        if (status.equals("ok") && delay > 0) {
                            startTimer(delay, 10000);
                            Log.e("Radio Service Timer ", "запустили новый таймер с задержкой - " + delay + " мс");
                        }
                    },
                    error -> {
                        if (mTimer == null) return;
                        // The post-increment compares the old count, so errors one through five
                        // are ignored while the periodic timer keeps retrying. The sixth stops
                        // polling and shows a fixed live label.
                        if (errorCount++ > 4) {
                            stopTimer();

                            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, null);
                            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Прямой эфир");
                            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "");
                            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "");
                            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0L);

                            mediaSession.setMetadata(metadataBuilder.build());

                            NotificationManagerCompat.from(PlayPodcastService.this).notify(NOTIFICATION_ID, getNotification(currentState));
                        }
                    });

            // Access the RequestQueue through your singleton class.
            MySingleton.getInstance(PlayPodcastService.this).addToRequestQueue(stringRequest);

        }
    }

    /**
     * Keeps the session state in line with the player and chains episodes one after another.
     */
    private final Player.Listener exoPlayerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            // When an episode ends under status 2, onSkipToNext prepares the next one;
            // play-when-ready is still true, so it starts by itself.
            if ((state == Player.STATE_ENDED) && (App.getServiceStatus() == 2)) {
                mediaSessionCallback.onSkipToNext();
            }
            // A pause or stop keeps its state while the player buffers and when it gets ready.
            if (state == Player.STATE_BUFFERING && exoPlayer.getPlayWhenReady()) {
                Log.i(TAG,"STATE_BUFFERING");
                mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_BUFFERING,
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1).build());
            }
            if(state == Player.STATE_READY && exoPlayer.getPlayWhenReady()){
                Log.i(TAG,"STATE_READY");
                mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING,
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1).build());
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // The error state is reported first; then onStop tears playback down and asks the
            // service to stop.
            mediaSession.setPlaybackState(
                    stateBuilder.setState(PlaybackStateCompat.STATE_ERROR,
                            PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1).build());
            mediaSessionCallback.onStop();
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }
    };

    /**
     * Builds everything the callbacks use. The channel and the focus request exist only from O
     * onward, matching the version checks in onPlay and onStop.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "service create");
        sp = getSharedPreferences("radiomajak31073", MODE_PRIVATE);

// notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.notification_channel_name);
            NotificationChannel mChannel = new NotificationChannel(
                    NOTIFICATION_DEFAULT_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            // The channel has no sound, so notification updates on each state change or poll stay
            // silent.
            mChannel.setSound(null, null);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);

            AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            // The listener here is the same one the older requestAudioFocus path uses, so focus
            // changes are handled the same way on every platform level.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(audioFocusChangeListener)
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(true)
                    .setAudioAttributes(playbackAttributes)
                    .build();
        }

// аудио менеджер
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

// медиасессия
        mediaSession = new MediaSessionCompat(this, "PlayerService");
        mediaSession.setCallback(mediaSessionCallback);
// calbackи mediabuttons
        Context appContext = getApplicationContext();

        // Media buttons go to MediaButtonReceiver, which forwards them to this service;
        // onStartCommand then hands them to the session.
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null,
                appContext, MediaButtonReceiver.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaSession.setMediaButtonReceiver(
                    PendingIntent.getBroadcast(appContext, 0, mediaButtonIntent,
                            PendingIntent.FLAG_IMMUTABLE));
        } else {
            mediaSession.setMediaButtonReceiver(
                    PendingIntent.getBroadcast(appContext, 0, mediaButtonIntent,
                            0));
        }

// создание плеера
        exoPlayer = new ExoPlayer.Builder(this).build();
        // Player events are routed to the session through exoPlayerListener.
        exoPlayer.addListener(exoPlayerListener);    //listener

    }

    /**
     * Passes media button intents, including those from notification actions, to the session,
     * which calls the matching callback; handleIntent does nothing for other start intents.
     * Returns the default start mode.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Releases the session and the static player; a later onCreate builds new ones.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "service destroy");
        mediaSession.release();
        exoPlayer.release();
    }

    /**
     * Each bind returns a new binder that exposes only the session token, through which clients
     * can reach the session.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new PlayerServiceBinder();
    }

    /**
     * Playing makes the service foreground with the notification. Paused only re-posts it and
     * leaves any earlier foreground status in place. Any other state removes foreground status
     * together with the notification.
     */
    private void refreshNotificationAndForegroundStatus(int playbackState) {
        switch (playbackState) {
            case PlaybackStateCompat.STATE_PLAYING: {
                startForeground(NOTIFICATION_ID, getNotification(playbackState));
                break;
            }
            case PlaybackStateCompat.STATE_PAUSED: {
                NotificationManagerCompat.from(this)
                        .notify(NOTIFICATION_ID, getNotification(playbackState));
                break;
            }
            default: {
                stopForeground(true);
                Log.i(TAG, "stop foreground true");
                break;
            }
        }
    }

    /**
     * The token lets a bound client attach to this service's session without touching the player
     * directly.
     */
    public class PlayerServiceBinder extends Binder {
        public MediaSessionCompat.Token getMediaSessionToken() {
            return mediaSession.getSessionToken();
        }
    }

    /**
     * Cancels any running timer first, so only one poll schedule exists at a time; each call gets
     * a fresh task with reset counters.
     */
    private void startTimer(int delay, int period) {
        if (mTimer != null) {
            mTimer.cancel();
        }

        mTimer = new Timer();
        mTimer.schedule(new GetRadioInfoTimerTask(), delay, period);
        Log.e("Radio Service Timer ", "таймер запущен. задержка - " + delay + " мс. период обновления - " + period + " мс.");
    }

    /**
     * Clearing the field is what makes late Volley replies drop themselves.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        Log.e("Radio Service Timer ", "остановили текущий таймер");
    }

    /**
     * Builds the media notification. Actions are added in the order previous, play or pause, next,
     * stop, and previous and next appear only under status 2.
     */
    private Notification getNotification(int playbackState) {

        NotificationCompat.Builder builder = MediaStyleHelper.from(this, mediaSession);
        if (App.getServiceStatus() == 2) {
            builder.addAction(new NotificationCompat.Action(
                    R.drawable.round_skip_previous_24, getString(R.string.previous),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)));
        }

        switch (playbackState) {
            case PlaybackStateCompat.STATE_PLAYING: {
                builder.addAction(new NotificationCompat.Action(
                        R.drawable.round_pause_24, getString(R.string.pause),
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                                PlaybackStateCompat.ACTION_PAUSE)));
                break;
            }
            case PlaybackStateCompat.STATE_PAUSED: {
                builder.addAction(new NotificationCompat.Action(
                        R.drawable.round_play_arrow_24, getString(R.string.play),
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                                PlaybackStateCompat.ACTION_PLAY)));
                break;
            }
        }


        if (App.getServiceStatus() == 2) {
            builder.addAction(new NotificationCompat.Action(
                    R.drawable.round_skip_next_24, getString(R.string.next),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT)));
        }

        builder.addAction(new NotificationCompat.Action(
                R.drawable.round_close_24, getString(R.string.stop),
                MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                        PlaybackStateCompat.ACTION_STOP)));

        // index of the play/pause action in the compact view
        int notifyAction = 0;
        // Under status 2, previous sits at index 0, so play or pause is at 1. Otherwise it comes
        // first: status 1 gives play or pause at 0 and stop at 1.
        if (App.getServiceStatus() == 2) {
            notifyAction = 1;
        }

        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(notifyAction)
                .setShowCancelButton(true)
                .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                        PlaybackStateCompat.ACTION_STOP))
                .setMediaSession(mediaSession.getSessionToken()));

        builder.setSmallIcon(R.drawable.round_radio_24);

        // When App returns 0, the theme preference picks the color; a theme other than light or
        // dark leaves it at 0.
        int color = App.getNotificationBackgroundColor();

        if (color == 0) {
            SharedPreferences sp = getSharedPreferences("radiomajak31073", MODE_PRIVATE);
            String mAppTheme = sp.getString("theme_mode_in_sp", "light");
            switch (mAppTheme) {
                case "light":
                    color = ContextCompat.getColor(this, R.color.colorActionBarLight);
                    break;
                case "dark":
                    color = ContextCompat.getColor(this, R.color.colorActionBarDark);
                    break;
            }
        }
        builder.setColor(color);
        builder.setShowWhen(false);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // Only the first post alerts, so frequent re-posts from state changes and polling do not
        // alert again.
        builder.setOnlyAlertOnce(true);
        // Matches the channel created in onCreate.
        builder.setChannelId(NOTIFICATION_DEFAULT_CHANNEL_ID);

        return builder.build();
    }


}
