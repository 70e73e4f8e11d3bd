package com.cyberia.dima.radiomajak;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyberia.dima.radiomajak.podcasts.PlayPodcastService;
import com.cyberia.dima.radiomajak.podcasts.PlayerActivity;
import com.squareup.picasso.PicassoProvider;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import standin.StandInServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * What the tests share: the app hosted as Robolectric hosts it (Picasso's provider created, the
 * stand-in server running, App's process state reset), its preferences, and a loop that lets the
 * main looper and the background threads run until a state holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedApp {
    private static final String DATA = System.getProperty("standin.data");
    protected Context context;
    protected SharedPreferences sp;
    private ServiceController<PlayPodcastService> playerService;
    private final List<ActivityController<?>> launched = new ArrayList<>();

    @Before
    public void hostApp() {
        System.setProperty("standin.data", DATA);
        StandInServer.start();
        Robolectric.setupContentProvider(PicassoProvider.class);
        context = RuntimeEnvironment.getApplication();
        sp = context.getSharedPreferences("radiomajak31073", Context.MODE_PRIVATE);
        // App's state lives as long as the process, and each test stands for a new process.
        App.setNowInAirTitle("");
        App.setNowInAirSubtitle("");
        App.setNowInAirCoverLink("null");
        App.setNextInAirTitle("");
        App.setNextInAirTime("");
        App.setNextInAirCoverLink("null");
        App.setShowProgress(10);
        App.setShowMax(10);
        App.setNewsTitle("");
        Calendar today = Calendar.getInstance();
        App.setNewsSearchDate(new SearchDate(today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH) + 1, today.get(Calendar.YEAR)));
        App.setCurrentPlayingEpisodeItem(0);
        App.getSongItems().clear();
        App.getStationCityItems().clear();
        App.getNewsItems().clear();
        App.getPodcastItems().clear();
        App.getPodcastItemsByCategories().clear();
        App.getPodcastItemsByFavourites().clear();
        App.getPodcastItemsBySearch().clear();
        App.getEpisodeItems().clear();
        App.setServiceStatus(0);
        App.setNowPlayingPodcast(null);
        App.setNotificationBackgroundColor(0);
        PlayerActivity.mediaController = null;
    }

    /**
     * Ends the test as the process would end: the screens are destroyed (which ends their polling
     * timers), the playback is stopped before its service goes and the requests still under way
     * are dropped, so nothing of this test runs on into the next one.
     */
    @After
    public void endProcess() {
        for (ActivityController<?> controller : launched) {
            Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(controller.get());
            if (stage == Stage.RESUMED) controller.pause();
            if (stage == Stage.RESUMED || stage == Stage.PAUSED || stage == Stage.STARTED) controller.stop();
            if (stage != Stage.DESTROYED) controller.destroy();
        }
        if (playerService != null) {
            new MediaControllerCompat(context, ((PlayPodcastService.PlayerServiceBinder) playerService.get()
                    .onBind(new Intent())).getMediaSessionToken()).getTransportControls().stop();
            shadowOf(Looper.getMainLooper()).idle();
            playerService.destroy();
        }
        MySingleton.getInstance(context).getRequestQueue().cancelAll(request -> true);
        System.setProperty("standin.data", DATA);
        StandInServer.start();
    }

    /** Launches an activity as the host does (created, started, resumed); it is destroyed when the test ends. */
    protected <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        return controller;
    }

    /** Marks the donate screen as dismissed, as its skip button does. */
    protected void skipDonate() {
        sp.edit().putBoolean("show_donate_activity", false).commit();
    }

    /** Runs the main looper in steps of 50 ms (with real time for the other threads) until the state holds. */
    protected void waitFor(String what, BooleanSupplier state) {
        long end = System.nanoTime() + Duration.ofSeconds(15).toNanos();
        while (!state.getAsBoolean()) {
            if (System.nanoTime() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the looper run for a while where nothing is expected to change. */
    protected void runFor(Duration duration) throws InterruptedException {
        long end = System.nanoTime() + duration.toNanos();
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Creates PlayPodcastService and lets bindService hand out its binder, as the host does. */
    protected PlayPodcastService hostPlayerService() {
        playerService = Robolectric.buildService(PlayPodcastService.class).create();
        PlayPodcastService service = playerService.get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, PlayPodcastService.class), service.onBind(new Intent()));
        return service;
    }

    /** The text of the snackbar the activity shows, or null. */
    protected static String snackbarText(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Presses the action button of the snackbar the activity shows. */
    protected static void pressSnackbarAction(Activity activity) {
        activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
    }

    /**
     * Taps the view as a finger does: scrolls it into sight, then touches its window at the view's
     * centre, so a view without a size, or one under another that takes the touch, is not clicked.
     */
    protected static void tap(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent touch = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
            view.getRootView().dispatchTouchEvent(touch);
            touch.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Binds the position as the list does, into a new row, or into the given one as when it is recycled. */
    protected static RecyclerView.ViewHolder bind(RecyclerView list, RecyclerView.ViewHolder row, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = row != null ? row : adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /** Launches the app with the donate screen dismissed: it opens on the radio tab. */
    protected MainActivity radioTab() {
        skipDonate();
        return launch(MainActivity.class, null).get();
    }

    /** What the stand-in answers now at the app's URL, to compare the screen with. */
    protected static String fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The podcasts of the list the stand-in answers now. */
    protected static JSONArray podcasts() throws Exception {
        return new JSONObject(fetch("https://podcasts.example/mayak_api_v3/podcasts_and_show.json")).getJSONArray("podcasts");
    }

    /** Points the stand-in at a copy of its data with one file replaced (until the test ends). */
    protected static void serveData(String file, String content) throws IOException {
        Path copy = Files.createTempDirectory("standin-data");
        try (Stream<Path> files = Files.list(Paths.get(DATA))) {
            for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, copy.resolve(f.getFileName()));
        }
        Files.write(copy.resolve(file), content.getBytes(StandardCharsets.UTF_8));
        System.setProperty("standin.data", copy.toString());
    }
}
