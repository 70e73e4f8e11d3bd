/*
 * Broadcast receiver that opens NightTimerActivity for every broadcast it receives.
 */
package com.cyberia.dima.radiomajak;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NightTimer extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent();
        i.setClassName("com.cyberia.dima.radiomajak", "com.cyberia.dima.radiomajak.NightTimerActivity");
        // Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK, since there
        // is no calling activity task.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

}
