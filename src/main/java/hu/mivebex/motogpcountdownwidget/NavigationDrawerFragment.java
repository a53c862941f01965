/*
 * Provides the navigation drawer shared by the app's screens: a four-entry menu whose taps open
 * race details, the race list, widget help or the store page. A host activity must call setUp
 * after its own layout is set; setUp stores the drawer layout and container view that the click
 * handler later closes. A "user_learned_drawer" flag, kept as the string "true" or "false" in a
 * private preference file, is read in onCreate and decides whether setUp opens the drawer
 * automatically. Opening the drawer or tapping any item sets it.
 */
package hu.mivebex.motogpcountdownwidget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerFragment extends Fragment {

    private RecyclerView recyclerView;
    public static final String KEY_USER_LEARNED_DRAWER = "user_learned_drawer";
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private boolean mUserLearnedDrawer;
    /**
     * True only when the fragment is recreated from saved state, which stops the drawer from being
     * auto-opened again after, for example, a rotation.
     */
    private boolean mFromSavedInstanceState;
    private View containerView;
    private NavigationAdapter adapter;
    DrawerLayout fragmentdrawerLayout;
    private static final String PREF_FILE_NAME = "ndf";

    public NavigationDrawerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.navigation_drawer, container, false);
        recyclerView = layout.findViewById(R.id.drawerList);
        // The menu labels come from the drawer_menu string array and are paired with icons by
        // getData.
        adapter = new NavigationAdapter(getActivity(), getData(getResources().getStringArray(R.array.drawer_menu)));
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Tapping an item counts as having learned the drawer, the same as opening it by
                // hand.
                if (!mUserLearnedDrawer) {
                    Log.d("MotoGPWidget", "mUserLearnedDrawer true");
                    mUserLearnedDrawer = true;
                    saveToPreferences(getActivity(), KEY_USER_LEARNED_DRAWER, mUserLearnedDrawer + "");
                }
                // mDrawerLayout and containerView are assigned in setUp, which the host must have
                // called before items can be tapped.
                mDrawerLayout.closeDrawer(containerView);
                switch (position){
                    // Position 0 starts Details with no extras, so Details falls back to the next
                    // race; SINGLE_TOP reuses a Details already at the top instead of stacking
                    // another.
                    case 0:
                        Intent details = new Intent(getActivity(), Details.class);
                        details.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        getActivity().startActivity(details);
                        break;
                    case 1:
                        // REORDER_TO_FRONT brings an existing instance of the screen forward
                        // rather than creating a new one.
                        Intent racelist = new Intent(getActivity(), RaceScheduleList.class);
                        racelist.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        getActivity().startActivity(racelist);
                        break;
                    case 2 :
                        Intent widget = new Intent(getActivity(), HowToWidget.class);
                        widget.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        getActivity().startActivity(widget);
                        break;
                    case 3 :
                        // The store app's market scheme is tried first; if no activity handles it,
                        // the same page opens over the web.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=hu.mivebex.motogpcountdownwidget")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=hu.mivebex.motogpcountdownwidget")));
                        }
                        break;
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        return layout;
    }

    /**
     * Always returns four entries. Indices wrap with modulo, so a three-title array gives the
     * fourth entry titles[0], and an empty array makes the modulo throw ArithmeticException.
     */
    public static List<NavigationInformation> getData(String[] titles) {
        List<NavigationInformation> data = new ArrayList<>();
        int[] icons = {
                R.drawable.ic_history_grey600_48dp,
                R.drawable.ic_event_grey600_48dp,
                R.drawable.ic_info_outline_grey600_48dp,
                R.drawable.ic_star_rate_grey600_48dp
        };

        for (int i = 0; i < 4; i++) {
            NavigationInformation current = new NavigationInformation();
            current.iconId = icons[i % icons.length];
            current.title = titles[i % titles.length];
            data.add(current);
        }
        return data;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is stored as a string; Boolean.valueOf yields true only for "true" in any
        // letter case, so a missing value reads as false through the default.
        mUserLearnedDrawer = Boolean.valueOf(readFromPreferences(getActivity(), KEY_USER_LEARNED_DRAWER, "false"));

        if (savedInstanceState != null) {
            mFromSavedInstanceState = true;
        }
    }

    /**
     * Must run after the host's setContentView: fragmentId is this fragment's own view in the
     * drawer layout and serves as the drawer that is opened and closed.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, final Toolbar toolbar) {
        containerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    mUserLearnedDrawer = true;
                    saveToPreferences(getActivity(), KEY_USER_LEARNED_DRAWER, mUserLearnedDrawer + "");
                }
                // Invalidating the options menu lets the host rebuild its action bar items for the
                // new drawer state.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Fades the toolbar to half opacity as the drawer opens: offset 0 gives alpha 1,
                // offset 0.5 gives 0.75, and fully open gives 0.5.
                toolbar.setAlpha(1 - slideOffset / 2);
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            Log.d("MotoGPWidget", "openDrawer");
            mDrawerLayout.openDrawer(containerView);
        }
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // syncState is posted so it runs after the current layout pass, matching the toggle icon
        // to the drawer's state, including an automatic open just above.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

    }

    public static void saveToPreferences(Context context, String preferenceName, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(preferenceName, value);
        // apply writes to disk asynchronously, while the in-memory value is updated at once.
        editor.apply();
    }

    public static String readFromPreferences(Context context, String preferenceName, String defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

        return sharedPreferences.getString(preferenceName, defaultValue);
    }
}
