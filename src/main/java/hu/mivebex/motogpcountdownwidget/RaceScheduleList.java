/*
 * Lists every race in the WidgetProvider tables, one row per index, with its flag, names, local
 * race time and a countdown. listFill builds the rows: races before the next one show a dash, the
 * next race is highlighted with days, hours and minutes, and later races show days only. The list
 * is rebuilt by creating a new RaceListAdapter on resume, on the refresh menu item and on
 * swipe-to-refresh. Tapping a row opens Details with that row index. A what's-new dialog appears
 * on creation until it is confirmed with its checkbox ticked for the current version code.
 */
package hu.mivebex.motogpcountdownwidget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RaceScheduleList extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private Toolbar toolbar;
    private Context context;
    private AdView adView;
    private int versionCode;
    private CheckBox dontShowAgain;
    private static final String TEST_DEVICE_ID = "C0824716A6B8464011722C84ABD4044F";

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * The activity itself serves as the context for the what's-new dialog, which is only built
     * later from onCreate.
     */
    public RaceScheduleList() {
        this.context = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.racelist);

        toolbar = findViewById(R.id.app_bar_raceList);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.title_racelist);

        NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_drawer);
        drawerFragment.setUp(R.id.fragment_drawer, (DrawerLayout)findViewById(R.id.racelist_drawer_layout), toolbar);


        mRecyclerView = findViewById(R.id.raceListRV);

        mLayoutManager = new LinearLayoutManager(getApplication());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mSwipeRefreshLayout = findViewById(R.id.raceListSwipe);
        mSwipeRefreshLayout.setOnRefreshListener(this) ;

        // listFill reads mSwipeRefreshLayout, so the swipe layout must be looked up before this
        // line.
        mAdapter = new RaceListAdapter(this, listFill());
        mRecyclerView.setAdapter(mAdapter);


        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getApplication(), mRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Log.d("MotoGPWidget", "raceitem click " + position);
                Intent details = new Intent(getApplicationContext(), Details.class);
                // The row position equals the table index, since listFill adds one row per index
                // in order, so Details shows the same race.
                details.putExtra("pos", position);
                // NEW_TASK is needed because the activity is started from the application context;
                // CLEAR_TOP clears any activities above an existing Details in the task.
                details.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getApplication().startActivity(details);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));



        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add( AdRequest.DEVICE_ID_EMULATOR);
        testDeviceIds.add(TEST_DEVICE_ID);

        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        adView = findViewById(R.id.adView_raceList);
        adView.loadAd(new AdRequest.Builder().build());

        whatsNew(context);

    }

    private List<RaceListInformation> listFill() {
        int actual = Utils.nextRaceNumber();
        List<RaceListInformation> raceData = new ArrayList<>();
        // The current time is taken once so every row's countdown is measured from the same
        // moment.
        Date  nowDT = Utils.curToUTCDate();
        Context context;
        long[] timeDifference;
        RaceListInformation current;

        context = getApplicationContext();

        for (int i = 0; i < WidgetProvider.f1RaceDates.length; i++) {
            current = new RaceListInformation();
            current.raceIcon = WidgetProvider.f1Maps[i][WidgetProvider.mapPic_flag];
            current.raceName = WidgetProvider.f1MapName[i][WidgetProvider.mapDesc_name];
            current.locationName = WidgetProvider.f1MapName[i][WidgetProvider.mapDesc_location];
            current.circuitName = WidgetProvider.f1MapName[i][WidgetProvider.mapDesc_cName];
            current.raceDate = Utils.localeDateTime(Utils.strToDate(WidgetProvider.f1RaceDates[i][WidgetProvider.RACE_NUM]), context);
            // Elements 0, 1 and 2 of the result are passed to prefDay, prefHour and prefMin below.
            timeDifference = Utils.getTimeDifference((Utils.strToDate(WidgetProvider.f1RaceDates[i][WidgetProvider.RACE_NUM])), nowDT);
            // Example: with actual 3, rows 0 to 2 show "-", row 3 is colored and shows the full
            // countdown, and later rows show days. If actual is past the last index, every row
            // shows "-" and none is highlighted.
            if (i < actual) {
                current.raceCounter = "-";
            } else if (i == actual) {
                current.rowColor = getResources().getColor(R.color.raceRowColorActual);
                current.raceCounter = Utils.prefDay(timeDifference[0], context) + " "
                        + Utils.prefHour(timeDifference[1], context) + " "
                        + Utils.prefMin(timeDifference[2], context);
            } else {
                current.raceCounter = Utils.prefDay(timeDifference[0], context);
            }
            raceData.add(current);
        }
        // Ends the swipe spinner here, so every rebuild path, including onRefresh, stops it once
        // the rows are ready.
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

        return raceData;
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MotoGPWidget", "list refresh");
        // Rebuilding on resume keeps the countdowns current when the user returns to the screen;
        // it also runs right after onCreate, so the first start builds the list twice.
        mAdapter = new RaceListAdapter(this, listFill());
        mRecyclerView.setAdapter(mAdapter);


    }

    /**
     * Whatsnew alert dialog
     */
    public void whatsNew(Context context) {

        // Kept in a field so the button listener can store the version that was shown.
        versionCode = Utils.getVersionCode(context);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(context);
        View view = layoutInflaterAndroid.inflate(R.layout.whatsnew, null);

        dontShowAgain = view.findViewById(R.id.chbDontShow);
        TextView version = view.findViewById(R.id.txtWhatsnew);
        version.setText(Html.fromHtml(context.getString(R.string.whatsnew_data)));
        alertDialogBuilder.setView(view);
        alertDialogBuilder
                .setPositiveButton(context.getString(R.string.about_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The version is saved only if the checkbox is ticked when the button is
                        // pressed; otherwise the dialog shows again on the next onCreate.
                        if (dontShowAgain.isChecked()) {
                            SharedPreferences pref = getSharedPreferences("MOTOGPWIDGET", MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putInt("LastVersionCode", versionCode);
                            // commit writes synchronously, so the value is on disk before the
                            // listener returns.
                            editor.commit();
                        }
                    }
                });
        SharedPreferences pref = getSharedPreferences("MOTOGPWIDGET", MODE_PRIVATE);
        // With no stored value the default 0 is used, so a first run shows the dialog whenever the
        // version code is above 0.
        int lastVersionCode = pref.getInt("LastVersionCode", 0);

        if (lastVersionCode < versionCode) {
            alertDialogBuilder.show();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.racelist_action, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // The refresh action rebuilds the rows with fresh countdowns, exactly as
                // swipe-to-refresh does.
                mAdapter = new RaceListAdapter(this, listFill());
                mRecyclerView.setAdapter(mAdapter);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRefresh() {
        // Called on swipe; listFill itself ends the refresh spinner.
        mAdapter = new RaceListAdapter(this, listFill());
        mRecyclerView.setAdapter(mAdapter);

    }
}
