/*
 * Shows one race's details from the row-indexed WidgetProvider tables: the circuit text fields,
 * the six session times formatted through Utils, and the track map image. onCreate picks the row
 * from the "pos" extra and wires the shared navigation drawer fragment to this screen's toolbar.
 * It then fills every view, then configures and loads a banner ad. The AdView is kept in a field
 * so the pause, resume and destroy callbacks can pass the activity lifecycle on to it, and these
 * rely on onCreate having assigned it.
 */
package hu.mivebex.motogpcountdownwidget;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class Details extends AppCompatActivity {


    /**
     * Set in onCreate and used by each later lifecycle callback below.
     */
    private AdView adView;
    private Toolbar toolbar;
    private static final String TEST_DEVICE_ID = "C0824716A6B8464011722C84ABD4044F";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int pos;
        Context context;
        setContentView(R.layout.race_details);

        // With no extras, as when opened from the drawer, the next race is shown, or the last listed
        // one once every race is over. Extras without "pos" give row 0. pos must be a valid row of
        // f1MapName, f1RaceDates and f1Maps, or the lookups below throw.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            pos = bundle.getInt("pos");
        } else {
            // The clamp keeps the index inside the tables: with 20 rows, a returned 20 becomes row
            // 19.
            pos = Math.min(Utils.nextRaceNumber(), WidgetProvider.f1RaceDates.length - 1);
        }

        Log.d("MotoGPWidget", "" +pos);

        toolbar = findViewById(R.id.app_bar_details);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was just installed as the
        // action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The drawer fragment is found in the layout set above, so setContentView must come first;
        // setUp then binds the drawer toggle to this screen's toolbar and drawer layout.
        NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_drawer);
        drawerFragment.setUp(R.id.fragment_drawer, (DrawerLayout)findViewById(R.id.details_drawer_layout), toolbar);

        // dateFormat2 is a static WidgetProvider field, so switching it to the device's time zone
        // also changes it for any other code that uses it later in the process.
        WidgetProvider.dateFormat2.setTimeZone(TimeZone.getDefault());

        // The application context is passed to the Utils date formatting for every session line
        // below.
        context = getApplicationContext();


        ((TextView) findViewById(R.id.txMapName)).setText(WidgetProvider.f1MapName[pos][WidgetProvider.mapDesc_name]);
        ((TextView) findViewById(R.id.txLocation)).setText(WidgetProvider.f1MapName[pos][WidgetProvider.mapDesc_location]);
        ((TextView) findViewById(R.id.txCircuit)).setText(WidgetProvider.f1MapName[pos][WidgetProvider.mapDesc_cName]);
        ((TextView) findViewById(R.id.txP1date)).setText(getResources().getString(R.string.tx_practice_1) + ": " + Utils.localeDateTime(Utils.strToDate(WidgetProvider.f1RaceDates[pos][WidgetProvider.P1_NUM]), context));
        ((TextView) findViewById(R.id.txP2date)).setText(getResources().getString(R.string.tx_practice_2) + ": " + Utils.localeDateTime(Utils.strToDate(WidgetProvider.f1RaceDates[pos][WidgetProvider.P2_NUM]), context));
        ((TextView) findViewById(R.id.txP3date)).setText(getResources().getString(R.string.tx_practice_3) + ": " + Utils.localeDateTime(Utils.strToDate(WidgetProvider.f1RaceDates[pos][WidgetProvider.P3_NUM]), context));
        ((TextView) findViewById(R.id.txP4date)).setText(getResources().getString(R.string.tx_practice_4) + ": " + Utils.localeDateTime(Utils.strToDate(WidgetProvider.f1RaceDates[pos][WidgetProvider.P4_NUM]), context));
        ((TextView) findViewById(R.id.txQualifying)).setText(getResources().getString(R.string.tx_qualifying) + ": " + Utils.localeDateTime(Utils.strToDate(WidgetProvider.f1RaceDates[pos][WidgetProvider.QUAL_NUM]), context));
        ((TextView) findViewById(R.id.txRacedate)).setText(getResources().getString(R.string.tx_race) + ": " + Utils.localeDateTime(Utils.strToDate(WidgetProvider.f1RaceDates[pos][WidgetProvider.RACE_NUM]), context));
        ((TextView) findViewById(R.id.txLength)).setText(getResources().getString(R.string.length) + ": " + WidgetProvider.f1MapName[pos][WidgetProvider.mapDesc_length] + " km");
        ((TextView) findViewById(R.id.txDistance)).setText(getResources().getString(R.string.distance) + ": " + WidgetProvider.f1MapName[pos][WidgetProvider.mapDesc_rdist] + " km");
        ((TextView) findViewById(R.id.txTurns)).setText(getResources().getString(R.string.turns) + ": " + WidgetProvider.f1MapName[pos][WidgetProvider.mapDesc_turns]);
        ((TextView) findViewById(R.id.txLaps)).setText(getResources().getString(R.string.laps) + ": " + WidgetProvider.f1MapName[pos][WidgetProvider.mapDesc_laps]);
        ((TextView) findViewById(R.id.txFirstDate)).setText(getResources().getString(R.string.first_race) + ": " + WidgetProvider.f1MapName[pos][WidgetProvider.mapDesc_firstrace]);
        ((TextView) findViewById(R.id.txLapRecord)).setText(getResources().getString(R.string.lap_rec) + ": " + WidgetProvider.f1MapName[pos][WidgetProvider.mapDesc_laprec]);
        ((ImageView) findViewById(R.id.imgMap)).setImageResource(WidgetProvider.f1Maps[pos][WidgetProvider.mapPic_map]);

        // The emulator and the listed device receive test ads instead of live ones.
        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add( AdRequest.DEVICE_ID_EMULATOR);
        testDeviceIds.add(TEST_DEVICE_ID);

        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        // The request configuration is global to the ads SDK, so it is set before the ad request
        // below.
        MobileAds.setRequestConfiguration(configuration);

        adView = findViewById(R.id.adView_details);
        adView.loadAd(new AdRequest.Builder().build());

    }






    @Override
    public void onPause() {
        // The ad is paused before the activity itself pauses, and it is resumed only after the
        // activity has resumed.
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();

    }

    @Override
    public void onDestroy() {
        // Releases the ad view's resources before the activity is torn down.
        adView.destroy();
        super.onDestroy();
    }

}
