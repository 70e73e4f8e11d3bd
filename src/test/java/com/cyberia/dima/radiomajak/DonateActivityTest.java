/*
 * Checks the donate screen that MainActivity opens on a fresh install. It checks the skip button's
 * countdown, including how it stops and resumes with the screen. It also checks what each of the
 * three buttons writes to the preferences and which screen it opens next. Where a button dismisses
 * the screen for good or for a while, it also checks that the next launch of MainActivity opens
 * nothing.
 */
package com.cyberia.dima.radiomajak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class DonateActivityTest extends HostedApp {
    private MainActivity launchMain() {
        return launch(MainActivity.class, null).get();
    }

    /** Launches the app on a fresh install and opens the donate screen it hands over to. */
    private DonateActivity openFromLaunch() {
        // On a fresh install MainActivity's first started intent is the donate screen, and that
        // intent is reused to launch it.
        Intent donate = shadowOf(launchMain()).getNextStartedActivity();
        return launch(DonateActivity.class, donate).get();
    }

    private static String startedClass(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void skipCountsDownThenLeavesTheDonateScreenForGood() throws InterruptedException {
        ActivityController<DonateActivity> screen = launch(DonateActivity.class, shadowOf(launchMain()).getNextStartedActivity());
        DonateActivity activity = screen.get();
        Button skip = activity.findViewById(R.id.skip_btn);
        // The countdown label is the skip text, a space and the seconds left.
        String countdown = activity.getString(R.string.skip_button_text) + " ";
        waitFor("the countdown", () -> skip.getText().toString().startsWith(countdown));
        int first = Integer.parseInt(skip.getText().toString().substring(countdown.length()));
        // The countdown starts at no more than 16 seconds.
        assertTrue(first <= 16);
        waitFor("the next second", () -> !skip.getText().toString().equals(countdown + first));
        // The label must drop by exactly one after a change, so each tick takes off one second.
        assertEquals(countdown + (first - 1), skip.getText().toString());
        assertFalse(skip.isEnabled());

        // leaving the screen stops the countdown, and coming back goes on with it
        screen.pause().stop();
        // The label at the moment of stopping; after restarting it must change, which shows the
        // countdown resumed.
        String left = skip.getText().toString();
        screen.restart().resume();
        waitFor("the countdown to go on", () -> !skip.getText().toString().equals(left));
        assertFalse(skip.isEnabled());

        // the countdown's last ticks, run through the timer task's own code instead of waiting 16 s;
        // both run before the UI thread does (as when it stalls), and the button still opens
        screen.pause().stop();
        // Made through the activity instance because the task is an inner class that updates that
        // activity's button.
        DonateActivity.MyTimerTask lastTick = activity.new MyTimerTask();
        // At 1 second left, the first run reaches the end of the countdown and the second runs
        // past it; both run off the UI thread before any posted update is handled.
        lastTick.secondsLeft = 1;
        Thread ticks = new Thread(() -> {
            lastTick.run();
            lastTick.run();
        });
        ticks.start();
        ticks.join();
        // The button's update is posted to the UI thread, so the looper is run until it lands.
        waitFor("the skip button", skip::isEnabled);
        assertEquals("Пропустить", skip.getText().toString());

        skip.performClick();
        // The default is true, so false here means the click wrote it.
        assertFalse(sp.getBoolean("show_donate_activity", true));
        assertEquals(MainActivity.class.getName(), startedClass(activity));
        assertTrue(activity.isFinishing());
        MainActivity next = launchMain();
        // The next launch starts nothing, so the donate screen is not shown again.
        assertNull(shadowOf(next).getNextStartedActivity());
        assertFalse(next.isFinishing());
    }

    @Test
    public void donateOpensThePaymentLinkAndIsNotShownAgain() {
        DonateActivity activity = openFromLaunch();
        activity.findViewById(R.id.donate_btn).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://yoomoney.ru/to/WALLET_ID", link.getDataString());
        assertFalse(sp.getBoolean("show_donate_activity", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void remindLaterSkipsTheDonateScreenForThreeDays() {
        DonateActivity activity = openFromLaunch();
        // Seconds since the epoch, the unit the stored timeout is compared in.
        long now = System.currentTimeMillis() / 1000;
        activity.findViewById(R.id.remind_me_later_btn).performClick();
        long timeout = sp.getLong("show_donate_activity_timeout", 0);
        // Three days is 259200 seconds; 5 seconds of slack covers the time between reading now and
        // the click.
        assertTrue(timeout - now >= 3 * 24 * 3600 && timeout - now <= 3 * 24 * 3600 + 5);
        assertEquals(MainActivity.class.getName(), startedClass(activity));
        MainActivity next = launchMain();
        assertNull(shadowOf(next).getNextStartedActivity());
        assertFalse(next.isFinishing());
    }
}
