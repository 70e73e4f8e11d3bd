/*
 * Stops podcast playback when opened, as NightTimer does. It binds to PlayPodcastService only when
 * App reports status 0 or 1 and builds a media controller from the session token the binder
 * returns. A controller callback then stops transport and finishes once the state is playing,
 * paused, buffering or error. onStop detaches the callback and then releases the binding.
 */
package com.cyberia.dima.radiomajak;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.Toast;

import com.cyberia.dima.radiomajak.podcasts.PlayPodcastService;

public class NightTimerActivity extends Activity {
    PlayPodcastService.PlayerServiceBinder playerServiceBinder;
    MediaControllerCompat mediaController;
    MediaControllerCompat.Callback callback;
    ServiceConnection serviceConnection;
    // set only when bindService was called, so onStop unbinds only a bound connection
    private boolean isBound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("NightTimerActivity: ", "onCreate");
        // A stopped state is only logged and leaves the activity open. Each of the other four
        // handled states sends stop, sets App status to 0 and finishes, and a null state shows a
        // toast and returns.
        callback = new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                if (state == null) {
                    Toast.makeText(NightTimerActivity.this, " state null", Toast.LENGTH_SHORT).show();
                    return;
                }

                switch (state.getState()) {
                    case PlaybackStateCompat.STATE_PLAYING:
                        Log.i("NightTimerActivity: ", "STATE_PLAYING");
                        mediaController.getTransportControls().stop();
                        App.setServiceStatus(0);
                        finish();
                        break;
                    case PlaybackStateCompat.STATE_PAUSED:
                        Log.i("NightTimerActivity: ", "STATE_PAUSED");
                        mediaController.getTransportControls().stop();
                        App.setServiceStatus(0);
                        finish();
                        break;
                    case PlaybackStateCompat.STATE_STOPPED:
                        Log.i("NightTimerActivity: ", "STATE_STOPPED");
                        break;
                    case PlaybackStateCompat.STATE_BUFFERING:
                        Log.i("NightTimerActivity: ", "STATE_BUFFERING");
                        mediaController.getTransportControls().stop();
                        App.setServiceStatus(0);
                        finish();
                        break;
                    case PlaybackStateCompat.STATE_ERROR:
                        Log.i("NightTimerActivity: ", "STATE_ERROR");
                        mediaController.getTransportControls().stop();
                        App.setServiceStatus(0);
                        finish();
                        break;
                }
            }
        };

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

                playerServiceBinder = (PlayPodcastService.PlayerServiceBinder) iBinder;
                try {
                    // If building the controller throws, the controller is left null and no
                    // callback is registered.
                    mediaController = new MediaControllerCompat(NightTimerActivity.this, playerServiceBinder.getMediaSessionToken());
                    Toast.makeText(NightTimerActivity.this, String.valueOf(playerServiceBinder.getMediaSessionToken()), Toast.LENGTH_SHORT).show();
                    mediaController.registerCallback(callback);
                    // Registering does not report the present state, so the callback is run once
                    // by hand, and a session that is already playing is stopped at once.
                    callback.onPlaybackStateChanged(mediaController.getPlaybackState());
                } catch (Exception e) {
                    mediaController = null;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Runs when the service connection is lost, not on unbind; clearing the fields
                // here lets onStop skip the controller.
                playerServiceBinder = null;
                if (mediaController != null) {
                    mediaController.unregisterCallback(callback);
                    mediaController = null;
                }
            }
        };

       // For any other status no binding is made, so no controller or callback is ever set up.
       if (App.getServiceStatus()==0 || App.getServiceStatus()==1) {
           bindService(new Intent(this, PlayPodcastService.class), serviceConnection, Context.BIND_AUTO_CREATE);
           isBound = true;
       }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The callback is detached before unbinding so that no state change reaches an activity
        // that is closing.
        playerServiceBinder = null;
        if (mediaController != null) {
            mediaController.unregisterCallback(callback);
            mediaController = null;
        }
        if (isBound) {
            unbindService(serviceConnection);
            isBound = false;
        }
        Log.i("NightTimerActivity: ", "onStop");
    }
}
