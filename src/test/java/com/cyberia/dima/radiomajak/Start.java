package com.cyberia.dima.radiomajak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

import java.time.Duration;

/**
 * The start: runs the app in Robolectric, its host here, against the stand-in server. Like the
 * host it creates the manifest's content provider, launches the launcher activity, follows each
 * activity the app starts, lets the main looper run a few seconds so the network answers arrive,
 * and prints what the screen shows. Not a test (surefire skips it): mvn -q test -Dtest=Start
 * With -Dstart.tab=radio|podcasts|news|timeline the donate screen counts as dismissed and the app
 * reopens that tab, as its own preferences would make it do.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        StandInServer.start();
        Robolectric.setupContentProvider(PicassoProvider.class);
        String tab = System.getProperty("start.tab");
        if (tab != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("radiomajak31073", 0).edit()
                    .putBoolean("show_donate_activity", false).putString("fragment_code_name_in_sp", tab + "_fragment").commit();
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Activity activity = start(Class.forName(info.activityInfo.name), launch);
        long end = System.nanoTime() + Duration.ofSeconds(Long.getLong("start.seconds", 6)).toNanos();
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("-> " + activity.getClass().getSimpleName() + " starts " + next.getComponent().getShortClassName());
                activity = start(Class.forName(next.getComponent().getClassName()), next);
            }
        }
        System.out.println("== " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("title: " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Class<?> type, Intent intent) {
        return Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText()
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
