/*
 * Drives the three widget providers under Robolectric the way the home screen and Configuration
 * would, then reads the inflated views, alarms, started activities and notifications back to check
 * them. Widgets are created through the shadow AppWidgetManager, their settings are written to
 * shared preferences under key plus widget id, and an update broadcast is sent. The main looper is
 * then idled so the provider's work has finished before any assertion. Most tests fix the schedule
 * with RaceTable.use first, and the @After hook calls RaceTable.restore so that one test's
 * schedule is not left in place for the next.
 */
package hu.mivebex.motogpcountdownwidget;

import static hu.mivebex.motogpcountdownwidget.RaceTable.COMING;
import static hu.mivebex.motogpcountdownwidget.RaceTable.PAST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
    /**
     * PROVIDERS and LAYOUTS are parallel arrays. Index i pairs a provider with the layout it
     * draws, so ids[0], ids[1] and ids[2] are always the 2x1, 4x1 and 4x2 widgets.
     */
    private static final Class<?>[] PROVIDERS = {WidgetProvider2x1.class, WidgetProvider4x1.class, WidgetProvider4x2.class};
    private static final int[] LAYOUTS = {R.layout.widget_2x1, R.layout.widget_4x1, R.layout.widget_4x2};

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The shadow creates widgets, keeps the last RemoteViews applied to each id and inflates them
     * on request, which is how every assertion reads the screen.
     */
    private final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(context));

    @After
    public void restoreSeason() {
        // Runs after each test, passed or failed, so a schedule set with RaceTable.use does not
        // carry into the next test.
        RaceTable.restore();
    }

    /** Places one widget of each size, as the home screen does. */
    private int[] placeEach() {
        int[] ids = new int[PROVIDERS.length];
        for (int i = 0; i < ids.length; i++) {
            // createWidget returns the new widget id. asSubclass is needed because PROVIDERS is
            // typed Class<?>[], and it throws ClassCastException for any entry that is not an
            // AppWidgetProvider.
            ids[i] = home.createWidget(PROVIDERS[i].asSubclass(AppWidgetProvider.class), LAYOUTS[i]);
        }
        return ids;
    }

    /** Stores settings under the widget id as Configuration does (mode 1 unless given). */
    private void store(int id, Object... keysAndValues) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences.Editor editor = context.getSharedPreferences(WidgetProvider.PREF_NAME, 0).edit();
        // Mode 1 is written first so that a PREF_WIDGET_MODE pair given by the caller overwrites
        // it in the same editor. A widget that never went through store has no mode key at all.
        editor.putInt(WidgetProvider.PREF_WIDGET_MODE + id, 1);
        // Arguments are read as key/value pairs, and an odd count throws at keysAndValues[i + 1].
        // Adding "" forces string concatenation, so for id 7 the key is the preference name
        // followed by "7".
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = keysAndValues[i] + "" + id;
            Object value = keysAndValues[i + 1];
            if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else {
                editor.putString(key, (String) value);
            }
        }
        // commit finishes the write before the caller sends its broadcast.
        editor.commit();
    }

    /** Stores the settings and sends the update broadcast that Configuration's save sends. */
    private void save(int id, Object... keysAndValues) {
        store(id, keysAndValues);
        // The intent names no component and carries a single EXTRA_APPWIDGET_ID rather than the
        // ids array, so it reaches every registered provider and each one decides from the extra
        // what to redraw.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        // sendBroadcast only queues the intent. Idling the main looper delivers it and runs
        // whatever the receiver posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id, int viewId) {
        return ((TextView) home.getViewFor(id).findViewById(viewId)).getText().toString();
    }

    private int image(int id, int viewId) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, which lets tests
        // compare it with R.drawable constants.
        return shadowOf(((ImageView) home.getViewFor(id).findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void countdownShowsTheNextRoundInEachSize() throws Exception {
        RaceTable.use(PAST, COMING);
        int[] ids = placeEach();
        for (int id : ids) {
            save(id);
            assertEquals("Argentina GP", text(id, R.id.txMapName));
            assertEquals(R.drawable.flag_argentina, image(id, R.id.imgFlag));
        }
        // The 2x1 layout uses short labels and an h:mm form ("P2", "2 days 3:30"), while the wider
        // sizes spell out hours and minutes.
        assertEquals("Race:  2 days 3:30", text(ids[0], R.id.txRaceRemainTime));
        assertEquals("P2:   1:10", text(ids[0], R.id.txOtherRemainTime));
        for (int id : new int[] {ids[1], ids[2]}) {
            assertEquals("(Santiago del Estero)", text(id, R.id.txLocation));
            assertEquals(R.drawable.map_argentina_small, image(id, R.id.imgMap));
            assertEquals("Race:  2 days 3 hours 30 mins", text(id, R.id.txRaceRemainTime));
            assertEquals("Practice 2:   1 hour 10 mins", text(id, R.id.txOtherRemainTime));
        }
        // Only the 4x2 layout's circuit name is checked.
        assertEquals("Termas de Rio Hondo", text(ids[2], R.id.txCircuitName));

        save(ids[1], WidgetProvider.PREF_SHOW_MAP, false);
        // Turning the map off sets R.drawable.empty on the image instead of removing the view.
        assertEquals(R.drawable.empty, image(ids[1], R.id.imgMap));
    }

    @Test
    public void startTimesModeShowsLocalStarts() throws Exception {
        RaceTable.use(PAST, COMING);
        for (int id : placeEach()) {
            save(id, WidgetProvider.PREF_WIDGET_MODE, 2);
            // Mode 2 replaces the countdowns with local start times. Building the expected text
            // with RaceTable.local keeps the assertion independent of the machine's time zone.
            assertEquals("Race:  " + RaceTable.local(3091, context), text(id, R.id.txRaceRemainTime));
            assertEquals("Practice 2:  " + RaceTable.local(71, context), text(id, R.id.txOtherRemainTime));
        }
    }

    @Test
    public void withOnlyTheRaceLeftTheSecondLineShowsQualifyingWithADash() throws Exception {
        // Five negative entries and one positive leave only the final session ahead.
        RaceTable.use(PAST, new long[] {-300, -240, -180, -120, -60, 600});
        for (int id : placeEach()) {
            for (int mode = 1; mode <= 2; mode++) {
                save(id, WidgetProvider.PREF_WIDGET_MODE, mode);
                // In both modes the second line still names Qualifying and shows a dash instead of
                // going blank.
                assertEquals("Qualifying:  -", text(id, R.id.txOtherRemainTime));
            }
        }
    }

    @Test
    public void hiddenPracticesAreSkipped() throws Exception {
        RaceTable.use(PAST, COMING);
        int[] ids = placeEach();
        for (int id : ids) {
            // Hides P2 and P3 on every size, so the next practice shown becomes P4.
            save(id, WidgetProvider.PREF_COUNTER_P2, false, WidgetProvider.PREF_COUNTER_P3, false);
        }
        assertEquals("P4:  1 day 1:10", text(ids[0], R.id.txOtherRemainTime));
        assertEquals("Practice 4:  1 day 1 hour 10 mins", text(ids[1], R.id.txOtherRemainTime));

        save(ids[2], WidgetProvider.PREF_COUNTER_P2, false, WidgetProvider.PREF_COUNTER_P3, false,
                WidgetProvider.PREF_COUNTER_P4, false);
        // Hiding P4 as well on the 4x2 makes qualifying the next session. Only the prefix is
        // compared, so the test does not depend on the minutes.
        assertTrue(text(ids[2], R.id.txOtherRemainTime).startsWith("Qualifying:  1 day 5 hours"));
    }

    @Test
    public void colourAndStyleChooseTheBackground() throws Exception {
        RaceTable.use(PAST, COMING);
        int[] ids = placeEach();
        save(ids[0], WidgetProvider.PREF_WIDGET_COLOR, 2, WidgetProvider.PREF_WIDGET_STYLE, 1);
        save(ids[1], WidgetProvider.PREF_WIDGET_COLOR, 3, WidgetProvider.PREF_WIDGET_STYLE, 2);
        save(ids[2], WidgetProvider.PREF_WIDGET_COLOR, 4, WidgetProvider.PREF_WIDGET_STYLE, 3);
        // Colour 2 with style 1 gives shape_green, colour 3 with style 2 gives shape_blue_transp,
        // and colour 4 with style 3 gives shape_transp100.
        int[] expected = {R.drawable.shape_green, R.drawable.shape_blue_transp, R.drawable.shape_transp100};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], shadowOf(home.getViewFor(ids[i]).findViewById(R.id.layoutWidget).getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void everySessionOfTheSeasonHasAValidStart() {
        for (String[] round : WidgetProvider.f1RaceDates) {
            for (String start : round) {
                // The start string is the failure message, so a bad entry names itself when
                // strToDate returns invalidDate.
                assertNotEquals(start, WidgetProvider.invalidDate, Utils.strToDate(start));
            }
        }
    }

    @Test
    public void afterTheLastRaceTheWidgetShowsItsPlaceholder() {
        // No RaceTable.use is called here, so the providers see whatever schedule restore leaves
        // in place.
        int[] ids = placeEach();
        for (int id : ids) {
            save(id);
            assertEquals("no next race date yet...", text(id, R.id.txMapName));
            assertEquals("...update coming soon ;)", text(id, R.id.txRaceRemainTime));
            assertEquals(R.drawable.ic_launcher, image(id, R.id.imgFlag));
        }
        // The 2x1 layout has no map, so only the two wider sizes are checked.
        assertEquals(R.drawable.empty, image(ids[1], R.id.imgMap));
        assertEquals(R.drawable.empty, image(ids[2], R.id.imgMap));
    }

    @Test
    public void tapsOpenDetailsAndTheFlagOpensThisWidgetsConfiguration() throws Exception {
        RaceTable.use(PAST, COMING);
        for (int id : placeEach()) {
            save(id);
            // getNextStartedActivity consumes the intent it returns, so the flag click that
            // follows is read on its own.
            home.getViewFor(id).findViewById(R.id.layoutWidget).performClick();
            assertEquals(Details.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
            home.getViewFor(id).findViewById(R.id.imgFlag).performClick();
            Intent config = shadowOf(context).getNextStartedActivity();
            assertEquals(Configuration.class.getName(), config.getComponent().getClassName());
            // The default 0 makes a missing extra fail the comparison.
            assertEquals(id, config.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        }
    }

    @Test
    public void theClockAndTimeChangesRedrawEveryWidgetUntilTheLastIsRemoved() throws Exception {
        RaceTable.use(PAST, COMING);
        int[] ids = placeEach();
        for (int id : ids) {
            store(id);
            // The shadow sends the enable broadcast to the first size only; the system sends it to each.
            home.getAppWidgetProviderFor(id).onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        }
        // This widget is created without store, so it has no settings, and no redraw path below
        // may draw it.
        int unconfigured = home.createWidget(WidgetProvider4x1.class, R.layout.widget_4x1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(AlarmManager.class));
        // Every tick must be RTC, which does not wake the device, and repeat every 60000 ms, once
        // a minute.
        for (ShadowAlarmManager.ScheduledAlarm tick : alarms.getScheduledAlarms()) {
            assertEquals(AlarmManager.RTC, tick.getType());
            assertEquals(60000, tick.getIntervalMs());
        }

        String[] actions = {null, WidgetProvider.FORCE_WIDGET_UPDATE, Intent.ACTION_TIMEZONE_CHANGED,
                Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIME_CHANGED};
        for (String action : actions) {
            for (int i = 0; i < ids.length; i++) {
                // Each widget is reset to an undrawn layout so that the assertions after it prove
                // the trigger redrew the widget, not that old text was left over.
                AppWidgetManager.getInstance(context).updateAppWidget(ids[i], new RemoteViews(context.getPackageName(), LAYOUTS[i]));
            }
            // A null action stands for the minute tick: every scheduled alarm is fired, then the
            // looper is idled.
            if (action == null) {
                for (ShadowAlarmManager.ScheduledAlarm tick : alarms.getScheduledAlarms()) {
                    alarms.fireAlarm(tick);
                }
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                broadcast(new Intent(action));
            }
            for (int id : ids) {
                assertEquals(action, "Argentina GP", text(id, R.id.txMapName));
            }
            // An empty map name shows the unconfigured widget was skipped by every trigger.
            assertEquals("", text(unconfigured, R.id.txMapName));
        }

        // Each size keeps its own tick until its own last widget is removed.
        for (int i = 0; i < ids.length; i++) {
            // Disabling provider i cancels only its own tick, so the alarm count falls from 3 to
            // 2, then 1, then 0.
            home.getAppWidgetProviderFor(ids[i]).onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
            assertEquals(ids.length - 1 - i, alarms.getScheduledAlarms().size());
        }
    }

    @Test
    public void remindersPostInTheMinuteBeforeTheChosenTime() throws Exception {
        RaceTable.use(PAST, COMING);
        int[] ids = placeEach();
        // Stored as the reminder sound so the channel's sound can be checked against it below.
        String sound = "content://media/internal/audio/media/7";
        // Qualifying is 1741 min away: 29 h 0 min before it is the minute now is in.
        save(ids[2], WidgetProvider.PREF_QUAL_REMINDER, true, WidgetProvider.PREF_QUAL_REMINDER_TIME, 29,
                WidgetProvider.PREF_QUAL_REMINDER_MIN, 0, WidgetProvider.PREF_RACE_REMINDER, true,
                WidgetProvider.PREF_REMINDER_SOUND, sound);
        // The race is 3091 min away: 51 h 30 min before it.
        save(ids[0], WidgetProvider.PREF_RACE_REMINDER, true, WidgetProvider.PREF_RACE_REMINDER_TIME, 51,
                WidgetProvider.PREF_RACE_REMINDER_MIN, 30);
        // One minute further out than the 2x1 widget's setting, so its reminder falls outside the
        // current minute.
        save(ids[1], WidgetProvider.PREF_RACE_REMINDER, true, WidgetProvider.PREF_RACE_REMINDER_TIME, 51,
                WidgetProvider.PREF_RACE_REMINDER_MIN, 31);

        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // The provider posts each reminder with the widget id as the notification id, which is how
        // each one is looked up here.
        Notification qual = shadowOf(notifications).getNotification(ids[2]);
        assertEquals("CHANNEL_ID", qual.getChannelId());
        assertEquals("Argentina GP", shadowOf(qual).getContentTitle());
        assertEquals("Qualifying: " + RaceTable.local(1741, context), shadowOf(qual).getContentText());

        Notification race = shadowOf(notifications).getNotification(ids[0]);
        assertEquals("Race: " + RaceTable.local(3091, context), shadowOf(race).getContentText());
        // From API 26 the channel, not the notification, holds the sound: the default one.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notifications.getNotificationChannel("CHANNEL_ID").getSound());
        // The 4x1 widget's reminder at 51 h 31 min is not yet due, so nothing is posted under its
        // id.
        assertNull(shadowOf(notifications).getNotification(ids[1]));
    }
}
