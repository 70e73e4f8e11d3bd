package com.cyberia.dima.radiomajak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends HostedApp {

    @Test
    public void freshInstallHandsOverToTheDonateScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DonateActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void radioTabShowsWhatIsOnAirNow() throws Exception {
        skipDonate();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        assertTrue(navigation.getMenu().findItem(R.id.navigation_radio).isChecked());
        assertEquals("Реклама", ((TextView) main.findViewById(R.id.adView_main_activity)).getText().toString());
        TextView title = main.findViewById(R.id.now_in_air_title_textview);
        waitFor("the on-air title", () -> title.getText().length() > 0);
        String onAir = new JSONObject(fetch("https://radio-api.example/mayak_api_v3/radio_in_air.json")).getString("now_in_air_title");
        assertEquals(onAir, title.getText().toString());
    }
}
