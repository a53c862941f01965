/*
 * Drives the widget configuration screen under Robolectric the way a home screen does. open builds
 * the screen from an ACTION_APPWIDGET_CONFIGURE intent that carries a widget id. The tests then
 * set its views, press its buttons and menu items, and read the SharedPreferences file named
 * WidgetProvider.PREF_NAME, where each setting's key is a prefix followed by the widget id. Saving
 * is checked against a widget placed through ShadowAppWidgetManager, with the season swapped by
 * RaceTable.use so that a race is coming. The sound picker, store link and what's-new dialog are
 * checked through the intents and dialogs the screen starts.
 */
package hu.mivebex.motogpcountdownwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE. This is the file the screen reads and writes, so a test can seed
     * settings before opening the screen and check them after saving.
     */
    private final SharedPreferences prefs = context.getSharedPreferences(WidgetProvider.PREF_NAME, 0);

    /**
     * Runs after every test, including those that never call RaceTable.use, so a swapped season
     * cannot carry into the next test.
     */
    @After
    public void restoreSeason() {
        RaceTable.restore();
    }

    /** Starts the screen as the home screen does when a widget is placed. */
    private Configuration open(int appWidgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(context, Configuration.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // setup() takes the activity through create, start and resume, so the form is already
        // filled from stored or default settings when the test reads it.
        return Robolectric.buildActivity(Configuration.class, intent).setup().get();
    }

    private static boolean checked(Activity screen, int id) {
        return ((CheckBox) screen.findViewById(id)).isChecked();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheWidgetsSettingsOrTheDefaults() {
        // Widget 7 has no stored keys, so every control shows its default: first mode and colour,
        // transparency 0, all four practice counters ticked, both reminders off, and the map
        // shown.
        Configuration fresh = open(7);
        assertEquals(R.id.radio1m, ((RadioGroup) fresh.findViewById(R.id.rgMode)).getCheckedRadioButtonId());
        assertEquals(R.id.radio1c, ((RadioGroup) fresh.findViewById(R.id.rgColor)).getCheckedRadioButtonId());
        assertEquals(0, ((SeekBar) fresh.findViewById(R.id.sbTransp)).getProgress());
        for (int counter : new int[] {R.id.chbCountersP1, R.id.chbCountersP2, R.id.chbCountersP3, R.id.chbCountersP4}) {
            assertTrue(checked(fresh, counter));
        }
        assertFalse(checked(fresh, R.id.chbReminderRace));
        assertFalse(checked(fresh, R.id.chbReminderQual));
        assertEquals("1", text(fresh, R.id.etReminderRace));
        assertEquals("0", text(fresh, R.id.etReminderQualMin));
        assertTrue(checked(fresh, R.id.chbShowmap));

        // Widget 8 gets stored values. Mode 2 and colour 4 select the second mode and fourth
        // colour buttons, but stored style 3 appears as seek bar progress 2, so the bar sits one
        // below the stored style.
        prefs.edit().putInt(WidgetProvider.PREF_WIDGET_MODE + 8, 2).putInt(WidgetProvider.PREF_WIDGET_COLOR + 8, 4)
                .putInt(WidgetProvider.PREF_WIDGET_STYLE + 8, 3).putBoolean(WidgetProvider.PREF_COUNTER_P3 + 8, false)
                .putBoolean(WidgetProvider.PREF_RACE_REMINDER + 8, true).putInt(WidgetProvider.PREF_RACE_REMINDER_MIN + 8, 15)
                .putBoolean(WidgetProvider.PREF_SHOW_MAP + 8, false).commit();
        Configuration stored = open(8);
        assertEquals(R.id.radio2m, ((RadioGroup) stored.findViewById(R.id.rgMode)).getCheckedRadioButtonId());
        assertEquals(R.id.radio4c, ((RadioGroup) stored.findViewById(R.id.rgColor)).getCheckedRadioButtonId());
        assertEquals(2, ((SeekBar) stored.findViewById(R.id.sbTransp)).getProgress());
        assertFalse(checked(stored, R.id.chbCountersP3));
        assertTrue(checked(stored, R.id.chbReminderRace));
        assertEquals("15", text(stored, R.id.etReminderRaceMin));
        assertFalse(checked(stored, R.id.chbShowmap));

        // Without the widget id extra, the screen finishes itself at once.
        assertTrue(Robolectric.buildActivity(Configuration.class).setup().get().isFinishing());
    }

    @Test
    public void saveStoresTheSettingsAndRedrawsThePlacedWidget() throws Exception {
        // COMING puts the race 3091 minutes after RaceTable.base, so the redrawn 4x1 widget must
        // show that start in local time.
        RaceTable.use(RaceTable.COMING);
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(context));
        // Places a widget with the real 4x1 provider and layout. The returned id keys every saved
        // setting checked below.
        int id = home.createWidget(WidgetProvider4x1.class, R.layout.widget_4x1);
        Configuration config = open(id);
        ((RadioGroup) config.findViewById(R.id.rgMode)).check(R.id.radio2m);
        ((RadioGroup) config.findViewById(R.id.rgColor)).check(R.id.radio3c);
        ((SeekBar) config.findViewById(R.id.sbTransp)).setProgress(1);
        ((CheckBox) config.findViewById(R.id.chbCountersP4)).setChecked(false);
        ((CheckBox) config.findViewById(R.id.chbReminderQual)).setChecked(true);
        ((EditText) config.findViewById(R.id.etReminderQual)).setText("");
        ((EditText) config.findViewById(R.id.etReminderQualMin)).setText("45");
        ((CheckBox) config.findViewById(R.id.chbShowmap)).setChecked(false);
        shadowOf(config).clickMenuItem(R.id.action_save);
        // Idling the main looper runs whatever saving posted, so the widget view is redrawn before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, prefs.getInt(WidgetProvider.PREF_WIDGET_MODE + id, 0));
        assertEquals(3, prefs.getInt(WidgetProvider.PREF_WIDGET_COLOR + id, 0));
        // Progress 1 is stored as style 2, the same offset by one that loading applies in the
        // other direction.
        assertEquals(2, prefs.getInt(WidgetProvider.PREF_WIDGET_STYLE + id, 0));
        assertFalse(prefs.getBoolean(WidgetProvider.PREF_COUNTER_P4 + id, true));
        assertTrue(prefs.getBoolean(WidgetProvider.PREF_QUAL_REMINDER + id, false));
        assertEquals(0, prefs.getInt(WidgetProvider.PREF_QUAL_REMINDER_TIME + id, -1));
        assertEquals(45, prefs.getInt(WidgetProvider.PREF_QUAL_REMINDER_MIN + id, -1));
        assertFalse(prefs.getBoolean(WidgetProvider.PREF_SHOW_MAP + id, true));

        // The label has two spaces after the colon, and the text must match it exactly.
        assertEquals("Race:  " + RaceTable.local(3091, context),
                ((TextView) home.getViewFor(id).findViewById(R.id.txRaceRemainTime)).getText().toString());
        // Colour 3 with style 2 gives the widget the shape_blue_transp background.
        assertEquals(R.drawable.shape_blue_transp,
                shadowOf(home.getViewFor(id).findViewById(R.id.layoutWidget).getBackground()).getCreatedFromResId());
        // The home screen keeps a newly placed widget only when the configure screen returns
        // RESULT_OK with the same widget id.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(config.isFinishing());
    }

    @Test
    public void cancelAndBackLeaveTheWidgetUnconfigured() {
        // Runs the same checks for the Cancel button and for Back, each on a fresh screen for
        // widget 9.
        for (boolean back : new boolean[] {false, true}) {
            Configuration config = open(9);
            if (back) {
                config.onBackPressed();
            } else {
                config.findViewById(R.id.btnCancel).performClick();
            }
            assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
            assertEquals(9, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
            assertTrue(config.isFinishing());
        }
        // Neither path saves, so widget 9 has no mode key.
        assertFalse(prefs.contains(WidgetProvider.PREF_WIDGET_MODE + 9));
    }

    @Test
    public void theSoundPickerChoosesTheReminderSound() {
        Uri picked = Uri.parse("content://media/internal/audio/media/7");
        // The host's media must know the sound for RingtoneManager to give its ringtone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, picked), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Configuration config = open(10);
        config.findViewById(R.id.btnReminderSound).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(config).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(1, picker.requestCode);
        // Before any sound is chosen, the picker is given no current sound to preselect.
        assertFalse(picker.intent.hasExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        shadowOf(config).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));

        // After a pick, reopening the picker passes the chosen sound as the existing one.
        // Cancelling then keeps that sound, so saving stores its URI.
        config.findViewById(R.id.btnReminderSound).performClick();
        picker = shadowOf(config).getNextStartedActivityForResult();
        assertEquals(picked, picker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        shadowOf(config).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        shadowOf(config).clickMenuItem(R.id.action_save);
        assertEquals(picked.toString(), prefs.getString(WidgetProvider.PREF_REMINDER_SOUND + 10, ""));

        // On a fresh screen for widget 10, an OK result without a picked URI saves an empty
        // string. The null default in getString shows that the key was written.
        config = open(10);
        config.findViewById(R.id.btnReminderSound).performClick();
        picker = shadowOf(config).getNextStartedActivityForResult();
        shadowOf(config).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        shadowOf(config).clickMenuItem(R.id.action_save);
        assertEquals("", prefs.getString(WidgetProvider.PREF_REMINDER_SOUND + 10, null));
    }

    /** Leaves only a browser to open the store's web page, with no app for market: links; returns that page. */
    static Uri onlyABrowserOpensTheStore(Application context) {
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=hu.mivebex.motogpcountdownwidget"));
        // The shadow package manager needs an activityInfo with package and class names to resolve
        // the web intent to this entry.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Browser";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checkActivities(true), startActivity throws for any intent that no activity
        // resolves. The market: link then fails, and only the registered http page can open.
        shadowOf(context).checkActivities(true);
        return web.getData();
    }

    @Test
    public void rateOpensTheStorePageOrElseTheWebPage() {
        // Activity checks are off by default, so the market: link counts as started even though no
        // app handles it.
        Configuration config = open(11);
        shadowOf(config).clickMenuItem(R.id.action_rate);
        assertEquals(Uri.parse("market://details?id=hu.mivebex.motogpcountdownwidget"),
                shadowOf(context).getNextStartedActivity().getData());

        // Once only the browser resolves, the same menu item falls back to the web page.
        Uri web = onlyABrowserOpensTheStore(context);
        shadowOf(config).clickMenuItem(R.id.action_rate);
        assertEquals(web, shadowOf(context).getNextStartedActivity().getData());
    }

    @Test
    public void whatsNewShowsUntilDontShowAgainIsTicked() {
        open(12);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Closing the dialog with the box unticked stores no last version code, so the dialog
        // appears again on the next open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains(WidgetProvider.PREFG_LASTVERSIONCODE));

        open(12);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.chbDontShow)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 1 is the manifest's versionCode.
        assertEquals(1, prefs.getInt(WidgetProvider.PREFG_LASTVERSIONCODE, 0));
        open(12);
        // The third open shows no new dialog, so the latest dialog is still the one from the
        // second open.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
