/*
 * Checks the navigation drawer through HowToWidget, which hosts it. open starts the screen and
 * idles the main looper, so tasks posted during start-up have run before a test looks. The tests
 * check the screen's text, title and drawer fragment. They also check that the drawer opens by
 * itself only until the user has opened it, and that the four drawer rows start their screens or
 * the store page, with a fallback to the web page when only a browser can open the store.
 */
package hu.mivebex.motogpcountdownwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static HowToWidget open() {
        HowToWidget howTo = Robolectric.setupActivity(HowToWidget.class);
        shadowOf(Looper.getMainLooper()).idle();
        return howTo;
    }

    private static boolean drawerOpen(HowToWidget howTo) {
        return ((DrawerLayout) howTo.findViewById(R.id.howto_drawer_layout)).isDrawerOpen(GravityCompat.START);
    }

    @Test
    public void howToTellsHowToAddTheWidgetUnderTheAppBarWithTheDrawer() {
        HowToWidget howTo = open();
        assertEquals(context.getString(R.string.howto_text), ((TextView) howTo.findViewById(R.id.txHowTo)).getText().toString());
        assertEquals(context.getString(R.string.title_howto), ((Toolbar) howTo.findViewById(R.id.app_bar_howto)).getTitle().toString());
        assertNotNull(howTo.getSupportFragmentManager().findFragmentById(R.id.fragment_drawer));
    }

    @Test
    public void theDrawerOpensByItselfUntilTheUserHasUsedIt() {
        HowToWidget howTo = open();
        assertTrue(drawerOpen(howTo));
        DrawerLayout drawer = howTo.findViewById(R.id.howto_drawer_layout);
        // Closing and reopening the drawer by hand marks it as used, so the next HowToWidget
        // starts with the drawer shut.
        drawer.closeDrawer(GravityCompat.START, false);
        drawer.openDrawer(GravityCompat.START, false);
        assertFalse(drawerOpen(open()));
    }

    @Test
    public void itsItemsOpenDetailsTheListHowToAndTheStorePage() {
        String[] screens = {Details.class.getName(), RaceScheduleList.class.getName(), HowToWidget.class.getName()};
        // Rows 0 to 2 start Details, RaceScheduleList and HowToWidget without a pos extra, and row
        // 3 opens the store's market: link.
        for (int item = 0; item < 4; item++) {
            // The <fragment> tag gives the drawer list the fragment's id.
            RaceScheduleListTest.tap(open().findViewById(R.id.fragment_drawer), item);
            // Each pass opens a fresh screen and taps once, so the next started intent belongs to
            // that tap.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (item < screens.length) {
                assertEquals(screens[item], started.getComponent().getClassName());
                assertFalse(started.hasExtra("pos"));
            } else {
                assertEquals(Uri.parse("market://details?id=hu.mivebex.motogpcountdownwidget"), started.getData());
            }
        }
        HowToWidget howTo = open();
        // By this point the drawer no longer opens by itself.
        assertFalse(drawerOpen(howTo));
        // With only a browser able to open the store, row 3 falls back to the web page.
        Uri web = ConfigurationTest.onlyABrowserOpensTheStore(RuntimeEnvironment.getApplication());
        RaceScheduleListTest.tap(howTo.findViewById(R.id.fragment_drawer), 3);
        assertEquals(web, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
    }
}
