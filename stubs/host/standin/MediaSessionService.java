/*
 * Stand-in for the host's media-session service under Robolectric, whose own media shadows only
 * record what a controller is asked to do. On a device the system joins each MediaController to
 * the MediaSession whose token it was built on; these shadows do that here: transport controls
 * and media-button events are dispatched to the session's callback on its handler, and a
 * controller reads the session's playback state, metadata and session activity. Registered for
 * the tests and the start in src/test/resources/robolectric.properties.
 */
package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.view.KeyEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public final class MediaSessionService {
    private static final Map<MediaSession.Token, SessionShadow> SESSIONS = new ConcurrentHashMap<>();
    private static final RemoteUserInfo CONTROLLER = new RemoteUserInfo("com.cyberia.dima.radiomajak", 0, 0);

    private MediaSessionService() {
    }

    private static SessionShadow sessionOf(MediaController controller) {
        return SESSIONS.get(controller.getSessionToken());
    }

    @Implements(MediaSession.class)
    public static class SessionShadow extends ShadowMediaSession {
        @RealObject
        private MediaSession session;
        private MediaMetadata metadata;
        private PendingIntent sessionActivity;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            SESSIONS.put(session.getSessionToken(), this);
            reflector(SessionReflector.class, session).setCallback(callback, handler);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            reflector(SessionReflector.class, session).setMetadata(metadata);
        }

        @Implementation
        protected void setSessionActivity(PendingIntent pendingIntent) {
            sessionActivity = pendingIntent;
            reflector(SessionReflector.class, session).setSessionActivity(pendingIntent);
        }

        @Implementation
        protected void release() {
            SESSIONS.remove(session.getSessionToken());
            reflector(SessionReflector.class, session).release();
        }

        private SessionReflector dispatch() {
            return reflector(SessionReflector.class, session);
        }
    }

    @Implements(MediaController.class)
    public static class ControllerShadow extends ShadowMediaController {
        @RealObject
        private MediaController controller;

        @Implementation
        @Override
        protected PlaybackState getPlaybackState() {
            SessionShadow s = sessionOf(controller);
            return s == null ? null : ReflectionHelpers.getField(s.session, "mPlaybackState");
        }

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            SessionShadow s = sessionOf(controller);
            return s == null ? null : s.metadata;
        }

        @Implementation
        @Override
        protected PendingIntent getSessionActivity() {
            SessionShadow s = sessionOf(controller);
            return s == null ? null : s.sessionActivity;
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent) {
            // In this shadow a null key event is forwarded and any key code returns true once a
            // session is found. Android's MediaController instead throws IllegalArgumentException
            // on a null event and returns false for keys that are not media keys.
            SessionShadow s = sessionOf(controller);
            if (s == null) return false;
            s.dispatch().dispatchMediaButton(CONTROLLER, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent));
            return true;
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class TransportControlsShadow {
        @RealObject
        private MediaController.TransportControls controls;

        private void send(Consumer<SessionReflector> call) {
            SessionShadow s = sessionOf(ReflectionHelpers.getField(controls, "this$0"));
            if (s != null) call.accept(s.dispatch());
        }

        @Implementation
        protected void play() {
            send(s -> s.dispatchPlay(CONTROLLER));
        }

        @Implementation
        protected void pause() {
            send(s -> s.dispatchPause(CONTROLLER));
        }

        @Implementation
        protected void stop() {
            send(s -> s.dispatchStop(CONTROLLER));
        }

        @Implementation
        protected void skipToNext() {
            send(s -> s.dispatchNext(CONTROLLER));
        }

        @Implementation
        protected void skipToPrevious() {
            send(s -> s.dispatchPrevious(CONTROLLER));
        }

        @Implementation
        protected void seekTo(long position) {
            send(s -> s.dispatchSeekTo(CONTROLLER, position));
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        @Direct
        void setMetadata(MediaMetadata metadata);

        @Direct
        void setSessionActivity(PendingIntent pendingIntent);

        @Direct
        void release();

        void dispatchPlay(RemoteUserInfo info);

        void dispatchPause(RemoteUserInfo info);

        void dispatchStop(RemoteUserInfo info);

        void dispatchNext(RemoteUserInfo info);

        void dispatchPrevious(RemoteUserInfo info);

        void dispatchSeekTo(RemoteUserInfo info, long position);

        void dispatchMediaButton(RemoteUserInfo info, Intent intent);
    }
}
