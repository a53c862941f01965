/*
 * Checks the season list screen: its rows, the countdown and highlight on the next round,
 * rebuilding on pull, menu refresh and resume, opening Details on a tap, and the what's-new
 * dialog. Most tests swap the season with RaceTable.use, and restoreSeason puts it back. tap and
 * open are shared with DrawerTest. tap sends a real down and up pair, so the list's touch listener
 * sees a finger tap rather than a performClick.
 */
package hu.mivebex.motogpcountdownwidget;

import static hu.mivebex.motogpcountdownwidget.RaceTable.COMING;
import static hu.mivebex.motogpcountdownwidget.RaceTable.PAST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** A tall screen, so that the list lays out the rows that the tests look at. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class RaceScheduleListTest {
    /**
     * Session starts in minutes from base for a round after COMING. Its race is 19000 minutes
     * ahead, which is 13 days 4 h 40 min.
     */
    private static final long[] LATER = {17000, 17100, 18000, 18100, 18200, 19000};

    @After
    public void restoreSeason() {
        RaceTable.restore();
    }

    /** Taps the list's row at this child index, as a finger does. */
    static void tap(RecyclerView list, int child) {
        // Child indexes match adapter positions here because the list is still scrolled to the
        // top.
        View row = list.getChildAt(child);
        long now = SystemClock.uptimeMillis();
        // Both events land 5 px inside the row's top left corner. The up comes 50 ms after the
        // down, well short of a long press, so the gesture detector reports a single tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getLeft() + 5, row.getTop() + 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, row.getLeft() + 5, row.getTop() + 5, 0));
        // Idling runs anything the touch posted to the main thread before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the list and lets it lay out its rows. */
    static RaceScheduleList open() {
        RaceScheduleList list = Robolectric.setupActivity(RaceScheduleList.class);
        // Without idling, the RecyclerView may have laid out no children, and getChildAt would
        // find no rows.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherListsEveryRound() {
        RaceScheduleList list = Robolectric.setupActivity(RaceScheduleList.class);
        RecyclerView rows = list.findViewById(R.id.raceListRV);
        // The unswapped season gives 22 rows, one per round.
        assertEquals(22, rows.getAdapter().getItemCount());
    }

    @Test
    public void rowsShowEachRoundAndCountDownToTheNext() throws Exception {
        RaceTable.use(PAST, COMING, LATER);
        RecyclerView rows = open().findViewById(R.id.raceListRV);
        // Row 1, the COMING round, is the next race.
        View next = rows.getChildAt(1);
        assertEquals(R.drawable.flag_argentina, shadowOf(((ImageView) next.findViewById(R.id.raceIcon)).getDrawable()).getCreatedFromResId());
        assertEquals("Argentina GP", text(next, R.id.raceName));
        assertEquals(RaceTable.local(3091, RuntimeEnvironment.getApplication()), text(next, R.id.raceDate));
        assertEquals("Santiago del Estero", text(next, R.id.locationName));
        assertEquals("Termas de Rio Hondo", text(next, R.id.circuitName));
        // The race is 3091 minutes after base, and now is up to 45 s past base. That leaves just
        // over 3090 minutes, or 2 days 3 h 30 min once the partial minute is dropped.
        assertEquals("2 days 3 hours 30 mins", text(next, R.id.raceCounter));
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.raceRowColorActual),
                ((ColorDrawable) next.getBackground()).getColor());
        // Past row 0 shows a dash instead of a countdown and has colour 0, so it is not
        // highlighted.
        assertEquals("-", text(rows.getChildAt(0), R.id.raceCounter));
        assertEquals(0, ((ColorDrawable) rows.getChildAt(0).getBackground()).getColor());
        // A round after the next shows only whole days: the 13 days 4 h 40 min of LATER appear as
        // 13 days.
        assertEquals("13 days", text(rows.getChildAt(2), R.id.raceCounter));
    }

    @Test
    public void pullMenuAndComingBackRebuildTheRows() throws Exception {
        ActivityController<RaceScheduleList> controller = Robolectric.buildActivity(RaceScheduleList.class).setup();
        RaceScheduleList list = controller.get();
        RecyclerView rows = list.findViewById(R.id.raceListRV);
        SwipeRefreshLayout swipe = list.findViewById(R.id.raceListSwipe);

        // Pull, menu and resume must each reread WidgetProvider.f1RaceDates, which shows in the
        // row count following the table from 2 to 1 to 3.
        RaceTable.use(PAST, COMING);
        swipe.setRefreshing(true);
        // onRefresh is called directly, as the SwipeRefreshLayout would call it on a pull, and it
        // must stop the spinner.
        list.onRefresh();
        assertEquals(2, rows.getAdapter().getItemCount());
        assertFalse(swipe.isRefreshing());

        RaceTable.use(PAST);
        shadowOf(list).clickMenuItem(R.id.action_refresh);
        assertEquals(1, rows.getAdapter().getItemCount());

        RaceTable.use(PAST, COMING, LATER);
        controller.pause().resume();
        assertEquals(3, rows.getAdapter().getItemCount());
    }

    @Test
    public void aTapOnARowOpensItsDetails() {
        RaceScheduleList list = open();
        // On the real, unscrolled season, child 2 is round 2, and its index is passed as the pos
        // extra.
        tap(list.findViewById(R.id.raceListRV), 2);
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Details.class.getName(), details.getComponent().getClassName());
        assertEquals(2, details.getIntExtra("pos", -1));
    }

    @Test
    public void whatsNewShowsUntilDontShowAgainIsTicked() {
        Robolectric.setupActivity(RaceScheduleList.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((CheckBox) dialog.findViewById(R.id.chbDontShow)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // reset clears the recorded dialogs, so a null latest dialog shows that the second start
        // opened none.
        ShadowAlertDialog.reset();
        Robolectric.setupActivity(RaceScheduleList.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
