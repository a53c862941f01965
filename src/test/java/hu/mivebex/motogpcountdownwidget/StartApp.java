/*
 * Finds the launcher activity through the package manager instead of naming it. It builds the list
 * rows by hand through the adapter, so every round prints, including those off screen. Then, for
 * each widget size, it resolves the configuration activity from the ACTION_APPWIDGET_CONFIGURE
 * intent, as a home screen would. texts turns any view tree into the text of its TextViews and
 * serves both the rows and the widget views. It runs on the real season table, not on one set by
 * RaceTable.
 */
package hu.mivebex.motogpcountdownwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The app's start under Robolectric, its host here (run by the README's start command). It does
 * the host's part: starts the launcher activity and prints the season list, then, as the home
 * screen does, places one widget of each size, opens its configuration screen, saves it and
 * prints what the widget shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The manifest's launcher entry decides which activity starts.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity list = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        RecyclerView rows = list.findViewById(R.id.raceListRV);
        RecyclerView.Adapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A holder is created and bound for every position, so all rounds print, not only
            // those the RecyclerView laid out.
            RecyclerView.ViewHolder row = adapter.createViewHolder(rows, 0);
            adapter.bindViewHolder(row, i);
            System.out.println(texts(row.itemView));
        }

        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(context));
        Class<?>[] providers = {WidgetProvider2x1.class, WidgetProvider4x1.class, WidgetProvider4x2.class};
        int[] layouts = {R.layout.widget_2x1, R.layout.widget_4x1, R.layout.widget_4x2};
        for (int i = 0; i < providers.length; i++) {
            int id = home.createWidget(providers[i].asSubclass(AppWidgetProvider.class), layouts[i]);
            Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(context.getPackageName());
            // The package's activity declared for the configure action is looked up, and its names
            // are set on the intent to make it explicit.
            ActivityInfo configActivity = context.getPackageManager().resolveActivity(configure, 0).activityInfo;
            configure.setClassName(configActivity.packageName, configActivity.name);
            configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            Activity config = Robolectric.buildActivity(Configuration.class, configure).setup().get();
            // The untouched defaults are saved, and idling then lets the provider redraw the
            // widget before its view is read.
            shadowOf(config).clickMenuItem(R.id.action_save);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(providers[i].getSimpleName() + ": " + texts(home.getViewFor(id)));
        }
    }

    /**
     * Each TextView gives its text and " | "; a ViewGroup gives its children's results in order,
     * and any other view gives "". A row holding a name and a date TextView gives "name | date |
     * ".
     */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " | ";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
