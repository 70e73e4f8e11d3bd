/*
 * Shows a donation screen whose skip button stays locked behind a one-second countdown, and stores
 * the user's choice in the shared preferences that MainActivity reads to decide whether to open
 * this screen. MyTimerTask runs on the Timer thread but posts every label and enable change to the
 * UI thread. The same task instance carries the remaining seconds across onStop and onStart. Each
 * of the three buttons writes its preference with apply() before leaving with finish().
 */
package com.cyberia.dima.radiomajak;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DonateActivity extends AppCompatActivity {

    SharedPreferences sp;
    private Timer mTimer;
    private MyTimerTask mMyTimerTask;
    private Button skipBtn;


    /**
     * The counter lives in the task so onStart can copy it into a new task after onStop cancelled
     * the Timer. It starts at 17 and the first tick comes at delay 0, so the label reads 16 at
     * once and reaches 0 after 16 more ticks.
     */
    class MyTimerTask extends TimerTask {
        int secondsLeft = 17;


        @Override
        public void run() {
            secondsLeft--;
            // Views may only be touched on the main thread. onCreate is still running there when
            // the first tick fires, so the posted block waits until skipBtn has been assigned.
            DonateActivity.this.runOnUiThread(() -> {

                skipBtn.setText(getString(R.string.skip_button_text) + " " + String.valueOf(secondsLeft));
                if (secondsLeft <= 0) {
                    skipBtn.setText("Пропустить");
                    skipBtn.setEnabled(true);
                    // Cancelling from inside the tick stops further runs, and the null tells
                    // onStart that the countdown is over.
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme has to be set before super.onCreate and setContentView inflate views; a stored
        // value other than light or dark leaves the manifest theme.
        sp = getSharedPreferences("radiomajak31073", Context.MODE_PRIVATE);
        String theme_mode_in_sp = sp.getString("theme_mode_in_sp", "light");
        switch (theme_mode_in_sp) {
            case "light":
                this.setTheme(R.style.AppThemeLight_NoActionBar);
                break;
            case "dark":
                this.setTheme(R.style.AppThemeDark_NoActionBar);
                break;
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_donate);

        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mMyTimerTask = new MyTimerTask();
        mTimer.schedule(mMyTimerTask, 0, 1000);

        Button btn_donate = findViewById(R.id.donate_btn);
        Button btn_remind = findViewById(R.id.remind_me_later_btn);
        skipBtn = findViewById(R.id.skip_btn);

        btn_donate.setOnClickListener(v -> {
            SharedPreferences.Editor ed = sp.edit();
            ed.putBoolean("show_donate_activity", false);
            ed.apply();
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://yoomoney.ru/to/WALLET_ID"));
            startActivity(browserIntent);
            finish();
        });

        btn_remind.setOnClickListener(v -> {
            SharedPreferences.Editor ed = sp.edit();
            // Next allowed show time in epoch seconds: 259200 is 3 × 86400, so at now = 1,000,000
            // s the stored value is 1,259,200, which MainActivity compares with its own clock in
            // seconds.
            ed.putLong("show_donate_activity_timeout", 259200 + (new Date().getTime() / 1000)); //3 дня в секундах
            ed.apply();
            Intent mainActivityIntent = new Intent(DonateActivity.this, MainActivity.class);
            startActivity(mainActivityIntent);
            finish();
        });

        skipBtn.setOnClickListener(v -> {
            SharedPreferences.Editor ed = sp.edit();
            // This is the same flag the donate button writes, so MainActivity stops opening this
            // screen for good.
            ed.putBoolean("show_donate_activity", false);
            ed.apply();
            Intent mainActivityIntent = new Intent(DonateActivity.this, MainActivity.class);
            startActivity(mainActivityIntent);
            finish();
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop cancels the countdown; on return it goes on from the seconds that were left.
        if (mTimer == null && !skipBtn.isEnabled()) {
            int secondsLeft = mMyTimerTask.secondsLeft;
            mTimer = new Timer();
            mMyTimerTask = new MyTimerTask();
            mMyTimerTask.secondsLeft = secondsLeft;
            mTimer.schedule(mMyTimerTask, 0, 1000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
