/*
 * Builds a notification builder from a media session's current metadata: title, subtitle and icon
 * come from the description, and the subtext comes from either the episode position or the stored
 * station name. Tapping the notification opens the session activity, and dismissing it sends
 * ACTION_STOP through the media button receiver. Callers add actions and a style before posting
 * it.
 */
package com.cyberia.dima.radiomajak;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

public class MediaStyleHelper {
    public static NotificationCompat.Builder from(Context context, MediaSessionCompat mediaSession) {
        MediaControllerCompat controller = mediaSession.getController();
        // Metadata must already be set on the session, because the description is taken from it
        // directly.
        MediaDescriptionCompat mediaMetadata = controller.getMetadata().getDescription();
        SharedPreferences sp = context.getSharedPreferences("radiomajak31073", Context.MODE_PRIVATE);
        String currentStationName = sp.getString("stationcityname", "Москва");
        String someInfo;
        // A status of 2 selects the episode counter, which shows the 0-based index as 1-based:
        // index 2 in a five-item list gives 3 of 5. Any other status shows the station name, or
        // the built-in default when none is stored.
        if (App.getServiceStatus() == 2) {
            int numberofplayingitem = App.getCurrentPlayingEpisodeItem() + 1;
            someInfo = "Эпизод " + numberofplayingitem + " из " + App.getEpisodeItems().size();
        } else {
            someInfo = currentStationName;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default_channel");
        builder.setContentTitle(mediaMetadata.getTitle())
                .setContentText(mediaMetadata.getSubtitle())
                .setSubText(someInfo)
                .setLargeIcon(mediaMetadata.getIconBitmap())
                .setContentIntent(controller.getSessionActivity())
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        return builder;
    }
}
