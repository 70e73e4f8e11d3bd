/*
 * Drives the sleep timer from the radio tab. The snooze image opens a dialog whose first item
 * schedules an RTC alarm twenty minutes out and stores its end time under the NightTimer key.
 * Firing that alarm leads to NightTimerActivity, which stops the playing stream and the service.
 * While a timer runs, the same image shows the minutes left instead, with one button adding ten
 * minutes and another clearing the timer.
 */
package com.cyberia.dima.radiomajak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyberia.dima.radiomajak.podcasts.PlayPodcastService;
import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

public class NightTimerTest extends HostedApp {
    /**
     * One minute in milliseconds, the unit of alarm trigger times and of System.currentTimeMillis.
     */
    private static final long MINUTE = 60 * 1000;

    /**
     * Taps the snooze image and returns the dialog it opens: with no timer set that is the list of
     * durations, and with one set it is the minutes-left dialog.
     */
    private static AlertDialog snooze(MainActivity main) {
        main.findViewById(R.id.snooze_img_view).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Shadow of the system AlarmManager, through which scheduled alarms are inspected and fired.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void alarmAfterTwentyMinutesStopsTheStream() {
        // Hosts the player service in the test so the stream can play and its stop can be checked.
        PlayPodcastService service = hostPlayerService();
        MainActivity main = radioTab();
        tap(main.findViewById(R.id.play_pause_in_radio_img_view));
        // Waits until playback is wanted and no longer buffering, so the timer is set on a playing
        // stream.
        waitFor("the stream", () -> PlayPodcastService.exoPlayer.getPlayWhenReady()
                && PlayPodcastService.exoPlayer.getPlaybackState() != Player.STATE_BUFFERING);

        // The trigger must fall between twenty minutes after this moment and twenty minutes after
        // the click, since the app reads the clock in between.
        long before = System.currentTimeMillis();
        shadowOf(snooze(main).getListView()).performItemClick(0);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + 20 * MINUTE && alarm.triggerAtTime <= System.currentTimeMillis() + 20 * MINUTE);
        // The stored value is the trigger time written as a decimal string, so it parses back to
        // the same long.
        assertEquals(String.valueOf(alarm.triggerAtTime), sp.getString("NightTimer", null));

        // Firing delivers the alarm's intent; idling the looper lets the app react and start
        // NightTimerActivity.
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NightTimerActivity.class.getName(), next.getComponent().getClassName());
        // The started activity is only recorded, not created, so it is launched here from the
        // captured intent.
        NightTimerActivity timer = launch(NightTimerActivity.class, next).get();
        waitFor("the stop", timer::isFinishing);
        assertFalse(PlayPodcastService.exoPlayer.getPlayWhenReady());
        // A service status of 0 together with stopSelf shows the service was shut down, not only
        // paused.
        assertEquals(0, App.getServiceStatus());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void timerShowsMinutesLeftAddsTenAndSwitchesOff() {
        MainActivity main = radioTab();
        shadowOf(snooze(main).getListView()).performItemClick(0);
        // The end time stored by the first item is the base for the ten-minute extension below.
        long end = Long.parseLong(sp.getString("NightTimer", ""));

        AlertDialog left = snooze(main);
        String minutes = ((TextView) left.findViewById(android.R.id.message)).getText().toString();
        // Right after scheduling, the time left is just under twenty minutes, for example 19 min
        // 59.9 s, which reads as 19 or 20 depending on rounding.
        assertTrue(minutes, minutes.equals("Осталось 19 мин.") || minutes.equals("Осталось 20 мин."));
        // The neutral button pushes the end later by ten minutes: an end of T becomes T + 600000
        // ms, both in the stored string and in the alarm.
        left.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.valueOf(end + 10 * MINUTE), sp.getString("NightTimer", ""));
        assertEquals(end + 10 * MINUTE, alarms().peekNextScheduledAlarm().triggerAtTime);
        // Only one alarm stays scheduled, so the extension replaces the first alarm rather than
        // adding a second.
        assertEquals(1, alarms().getScheduledAlarms().size());

        // The negative button clears the timer: the stored value becomes empty and no alarm is
        // left.
        snooze(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", sp.getString("NightTimer", null));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // With the timer cleared, the snooze image again opens the dialog for choosing a timer.
        assertEquals("Таймер сна", ((TextView) snooze(main).findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }
}
