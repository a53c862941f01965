/*
 * Drives a home-screen race countdown widget from static tables: f1RaceDates holds six session
 * times per race weekend, and f1MapName and f1Maps hold circuit text and drawable pairs under the
 * same race index. Concrete subclasses supply the layout and a size string, which decides how much
 * detail each instance shows. Broadcasts, a repeating alarm and system update calls all end in
 * updateWidget for each instance. updateWidget reads that instance's preferences, picks the race
 * from Utils.nextRaceNumber and finds the next session. It fills RemoteViews, may post a reminder
 * through showNotification, and pushes the result. onEnabled starts the minute alarm and
 * onDisabled cancels it with an equal PendingIntent from createClockTickIntent.
 */
package hu.mivebex.motogpcountdownwidget;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class WidgetProvider extends AppWidgetProvider {

	/**
	 * The size string is compared only against "4x1" and "4x2" in updateWidget. Any other value
	 * takes the compact path: numeric hours:minutes, no location, circuit name or map.
	 */
	public abstract String getDefaultSize();
	/**
	 * Layout resource inflated into RemoteViews on each update. It holds the views updateWidget
	 * sets: layoutWidget, imgFlag, txMapName and both remain-time texts. The 4x1 and 4x2 layouts
	 * also hold txLocation and imgMap, and 4x2 adds txCircuitName.
	 */
	protected abstract int ourLayout();

	/**
	 * Custom action that onReceive accepts alongside the system update and clock-change actions to
	 * redraw every instance of the receiving class.
	 */
	public static String FORCE_WIDGET_UPDATE = "hu.mivebex.motogpcountdownwidget.WIDGET_UPDATE";

	public static final String LOG_TAG = "MotoGPWidget";
	/**
	 * Name of the shared preferences file. Per-widget keys below are a prefix plus the widget id,
	 * so PREF_COUNTER_P1 for widget 42 is "CounterP1-42", and PREF_WIDGET_MODE for the same widget
	 * is "KEY_WIDGET_MODE42" with no dash.
	 */
	public static final String PREF_NAME = "MOTOGPWIDGET";
	public static final String PREF_WIDGET_MODE = "KEY_WIDGET_MODE";
	public static final String PREF_WIDGET_COLOR= "KEY_WIDGET_COLOR";
	public static final String PREF_WIDGET_STYLE= "KEY_WIDGET_STYLE";
	public static final String PREF_COUNTER_P1 = "CounterP1-";
	public static final String PREF_COUNTER_P2 = "CounterP2-";
	public static final String PREF_COUNTER_P3 = "CounterP3-";
	public static final String PREF_COUNTER_P4 = "CounterP4-";
	public static final String PREF_QUAL_REMINDER = "QualReminder-";
	public static final String PREF_QUAL_REMINDER_TIME = "QualReminderTime-";
	public static final String PREF_QUAL_REMINDER_MIN = "QualReminderMin-";
	public static final String PREF_RACE_REMINDER = "RaceReminder-";
	public static final String PREF_RACE_REMINDER_TIME = "RaceReminderTime-";
	public static final String PREF_RACE_REMINDER_MIN = "RaceReminderMin-";
	public static final String PREF_REMINDER_SOUND = "ReminderSound-";
	public static final String PREF_SHOW_MAP = "ShowMap-";
	public static final String PREFG_LASTVERSIONCODE = "LastVersionCode";
	public static final String PREF_UPDATE_TIME = "KEY_UPDATE_TIME";

	/**
	 * Its pattern matches the layout of every string in f1RaceDates, year.month.day then 24-hour
	 * hour:minute.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");
	public static final SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy. MMM dd. - HH:mm");
	/**
	 * Epoch zero, used only as the starting value of raceDate in updateWidget before the session
	 * search assigns a real session time.
	 */
	public static final Date invalidDate = new Date( 0 );

	/**
	 * Repeat interval of the update alarm in milliseconds: 60000 ms is one minute, the smallest
	 * unit the countdown text shows.
	 */
	public static final int DEFAULT_UPDATE_RATE = 60000;

	/**
	 * One minute in milliseconds.
	 */
	public static final int TIME_UNIT = 60 * 1000;

	/**
	 * Column indices into each f1RaceDates row, in chronological session order. The session search
	 * in updateWidget walks them upward and relies on that order, and the hidden-practice skip
	 * relies on it too.
	 */
	public static final int P1_NUM  = 0;
	public static final int P2_NUM  = 1;
	public static final int P3_NUM  = 2;
	public static final int P4_NUM  = 3;
	public static final int QUAL_NUM  = 4;
	public static final int RACE_NUM  = 5;

	/**
	 * Column indices into each f1MapName row; the trailing comments in that table follow the same
	 * order.
	 */
	public static final int mapDesc_name  		= 0;
	public static final int mapDesc_location  	= 1;
	public static final int mapDesc_cName 		= 2;
	public static final int mapDesc_length  	= 3;
	public static final int mapDesc_turns  	= 4;
	public static final int mapDesc_laps  		= 5;
	public static final int mapDesc_rdist  	= 6;
	public static final int mapDesc_firstrace  = 7;
	public static final int mapDesc_laprec 	= 8;
	/**
	 * Column indices into each f1Maps row: the circuit map drawable first, the flag second.
	 */
	public static final int mapPic_map 		= 0;
    public static final int mapPic_flag 		= 1;

    /**
     * Display labels in the same order as the session indices P1_NUM through RACE_NUM.
     */
    public static String f1RaceDateNames[] = {
		"Practice 1",
		"Practice 2",
		"Practice 3",
		"Practice 4",
		"Qualifying",
		"Race"
    };
	
	/**
	 * One row per race weekend in ascending date order, each with six session start strings in
	 * P1_NUM to RACE_NUM order. updateWidget compares them with Utils.curToUTCDate(), so they are
	 * read on the same clock as that value. The row index is the race number shared with f1MapName
	 * and f1Maps, so all three tables must keep the same order and length. Only this table's
	 * length is checked before indexing.
	 */
	public static String f1RaceDates[][] = {
			{ 
				"2025.02.28 03:45",
				"2025.02.28 08:00",
				"2025.03.01 03:10",
				"2025.03.01 03:50",
				"2025.03.01 08:00",
				"2025.03.02 08:00"
			},
			
			{ 
				"2025.03.14 13:45",
				"2025.03.14 18:00",
				"2025.03.15 12:10",
				"2025.03.15 13:50",
				"2025.03.15 18:00",
				"2025.03.16 18:00"
			},
			
			{ 
				"2025.03.28 15:45",
				"2025.03.28 20:00",
				"2025.03.29 15:10",
				"2025.03.29 15:50",
				"2025.03.29 20:00",
				"2025.03.30 19:00"
			},
			
			{ 
				"2025.04.11 12:45",
				"2025.04.11 17:00",
				"2025.04.12 11:00",
				"2025.04.12 11:40",
				"2025.04.12 16:00",
				"2025.04.13 17:00"
			},
			
			{ 
				"2025.04.25 08:45",
				"2025.04.25 13:00",
				"2025.04.26 08:10",
				"2025.04.26 08:50",
				"2025.04.26 13:00",
				"2025.04.27 12:00"
			},
			
			{ 
				"2025.05.09 08:45",
				"2025.05.09 13:00",
				"2025.05.10 08:10",
				"2025.05.10 08:50",
				"2025.05.10 13:00",
				"2025.05.11 12:00"
			},
			
			{ 
				"2025.05.23 10:45",
				"2025.05.23 15:00",
				"2025.05.24 10:10",
				"2025.05.24 10:50",
				"2025.05.24 15:00",
				"2025.05.25 12:00"
			},
			
			{ 
				"2025.06.06 08:45",
				"2025.06.06 13:00",
				"2025.06.07 08:10",
				"2025.06.07 08:50",
				"2025.06.07 13:00",
				"2025.06.08 12:00"
			},
			
			{ 
				"2025.06.20 08:45",
				"2025.06.20 13:00",
				"2025.06.21 08:10",
				"2025.06.21 08:50",
				"2025.06.21 13:00",
				"2025.06.22 12:00"
			},
			
			{ 
				"2025.06.27 08:45",
				"2025.06.27 13:00",
				"2025.06.28 08:10",
				"2025.06.28 08:50",
				"2025.06.28 13:00",
				"2025.06.29 12:00"
			},
			
			{ 
				"2025.07.11 08:45",
				"2025.07.11 13:00",
				"2025.07.12 08:10",
				"2025.07.12 08:50",
				"2025.07.12 13:00",
				"2025.07.13 12:00"
			},
			
			{ 
				"2025.07.18 08:45",
				"2025.07.18 13:00",
				"2025.07.19 08:10",
				"2025.07.19 08:50",
				"2025.07.19 13:00",
				"2025.07.20 12:00"
			},
			
			{ 
				"2025.08.15 08:45",
				"2025.08.15 13:00",
				"2025.08.16 08:10",
				"2025.08.16 08:50",
				"2025.08.16 13:00",
				"2025.08.17 12:00"
			},
			
			{ 
				"2025.08.22 08:45",
				"2025.08.22 13:00",
				"2025.08.23 08:10",
				"2025.08.23 08:50",
				"2025.08.23 13:00",
				"2025.08.24 12:00"
			},
			
			{ 
				"2025.09.05 08:45",
				"2025.09.05 13:00",
				"2025.09.06 08:10",
				"2025.09.06 08:50",
				"2025.09.06 13:00",
				"2025.09.07 12:00"
			},
			
			{ 
				"2025.09.12 06:15",
				"2025.09.12 10:30",
				"2025.09.13 05:10",
				"2025.09.13 05:45",
				"2025.09.13 13:00",
				"2025.09.14 12:00"
			},
			
			{ 
				"2025.09.26 02:45",
				"2025.09.26 07:00",
				"2025.09.27 02:10",
				"2025.09.27 02:50",
				"2025.09.27 07:00",
				"2025.09.28 05:00"
			},
			
			{ 
				"2025.10.03 02:45",
				"2025.10.03 07:00",
				"2025.10.04 02:10",
				"2025.10.04 02:50",
				"2025.10.04 07:00",
				"2025.10.05 07:00"
			},
			
			{ 
				"2025.10.16 23:45",
				"2025.10.17 04:00",
				"2025.10.17 23:10",
				"2025.10.17 23:50",
				"2025.10.18 04:00",
				"2025.10.19 03:00"
			},
			
			{ 
				"2025.10.24 02:45",
				"2025.10.24 07:00",
				"2025.10.25 02:10",
				"2025.10.25 02:50",
				"2025.10.25 07:00",
				"2025.10.26 07:00"
			},
			
			{ 
				"2025.11.07 10:45",
				"2025.11.07 15:00",
				"2025.11.08 10:10",
				"2025.11.08 10:50",
				"2025.11.08 15:00",
				"2025.11.09 13:00"
			},
			
			{ 
				"2025.11.14 09:45",
				"2025.11.14 14:00",
				"2025.11.15 09:10",
				"2025.11.15 09:50",
				"2025.11.15 14:00",
				"2025.11.16 13:00"
			}
	};

	/**
	 * Nine display strings per race in mapDesc_ column order, shown as plain text. Numbers stay
	 * strings with their own decimal separators, and "?" stands where a value is unknown.
	 */
	public static String[][] f1MapName = {
		{ 
			"Thailand GP", 			// name
			"Buriram", 				// location
			"Chang International Circuit", 	// circuit name
			"4,55", 					// lenght
			"12", 					// turns
			"26", 					// laps
			"118,4", 				// race dist.
			"2014", 				// 1st F1
			"1:28.700 Francesco Bagnaia, 2024" // lap record
		},
		{ 
			"Argentina GP", 			// name
			"Santiago del Estero", 	// location
			"Termas de Rio Hondo", 		// circuit name
			"4,8", 					// lenght
			"14", 					// turns
			"25", 					// laps
			"120,2", 				// race dist.
			"2008", 				// 1st F1
			"1:37.683 Marc Marquez, 2014" // lap record
		},
		{ 
			"Americas GP", 			// name
			"Austin", 				// location
			"Circuit Of The Americas", 	// circuit name
			"5,5", 					// lenght
			"20", 					// turns
			"20", 					// laps
			"110,3", 				// race dist.
			"2013", 				// 1st F1
			"2:00.864 Maverick Viñales, 2024" // lap record
		},
		{ 
			"Qatar GP", 				// name
			"Qatar", 				// location
			"Losail International Circuit", // circuit name
			"5,4", 					// lenght
			"16", 					// turns
			"22", 					// laps
			"118,4", 				// race dist.
			"2004", 				// 1st F1
			"1:50.789 Jorge Martin, 2024" // lap record
		},
		{ 
			"Spain GP", 				// name
			"Jerez", 				// location
			"Circuito de Jerez-Ángel Nieto", 	// circuit name
			"4,4", 					// lenght
			"13", 					// turns
			"25", 					// laps
			"110,6", 				// race dist.
			"1986", 				// 1st F1
			"1:36.025 Francesco Bagnaia, 2024" // lap record
		},
		{ 
			"France GP", 			// name
			"Le Mans", 				// location
			"Circuit Bugatti", 		// circuit name
			"4,2", 					// lenght
			"14", 					// turns
			"27", 					// laps
			"113.0", 				// race dist.
			"1965", 				// 1st F1
			"1:29.919 Jorge Martin, 2024" // lap record
		},
		{ 
			"British GP", 			// name
			"Silverstone", 			// location
			"Silverstone Circuit", 	// circuit name
			"5,9", 					// lenght
			"18", 					// turns
			"20", 					// laps
			"118", 					// race dist.
			"2011", 				// 1st F1
			"1:57.309 Aleix Espargaro, 2024" // lap record
		},
		{ 
			"Aragon GP", 			// name
			"Alcaniz", 				// location
			"Motorland Aragón", 			// circuit name
			"5,1", 					// lenght
			"17", 					// turns
			"23", 					// laps
			"116,8", 				// race dist.
			"2010", 				// 1st F1
			"1:45.801 Marc Marquez, 2024" // lap record
		},
		{ 
			"Italy GP", 				// name
			"Scarperia e San Piero", // location
			"Mugello Circuit", 		// circuit name
			"5,2", 					// lenght
			"15", 					// turns
			"23", 					// laps
			"120,6", 				// race dist.
			"1976", 				// 1st F1
			"1:44.504 Jorge Martin, 2024" // lap record
		},
		{ 
			"Netherlands GP", 			// name
			"Assen", // location
			"TT Circuit Assen", 		// circuit name
			"4,5", 					// lenght
			"18", 					// turns
			"26", 					// laps
			"118,1", 				// race dist.
			"1955", 				// 1st F1
			"1:30.540 Francesco Bagnaia, 2024" // lap record
		},
		{ 
			"Germany GP", 			// name
			"Hohenstein-Ernstthal", // location
			"Sachsenring", 		// circuit name
			"3,7", 					// lenght
			"13", 					// turns
			"30", 					// laps
			"110,1", 				// race dist.
			"1998", 				// 1st F1
			"1:19.423 Jorge Martin, 2024" // lap record
		},
		{ 
			"Czech Republic GP", 	// name
			"Brno", 				// location
			"Automotodrom Brno", 	// circuit name
			"5,4", 					// lenght
			"14", 					// turns
			"21", 					// laps
			"113,5", 				// race dist.
			"1980", 				// 1st F1
			"1:54.596 Marc MARQUEZ, 2016"	// lap record
		},
		{ 
			"Austrian GP", 			// name
			"Spielberg", 				// location
			"Red Bull Ring", 			// circuit name
			"4,33", 					// lenght
			"10", 					// turns
			"28", 					// laps
			"120,9", 				// race dist.
			"2016", 				// 1st F1
			"1:27.748 Jorge Martin, 2024" // lap record
		},
		{ 
			"Hungarian GP", 			// name
			"Spielberg", 				// location
			"Balaton Park", 			// circuit name
			"4,08", 					// lenght
			"18", 					// turns
			"26", 					// laps
			"120,9", 				// race dist.
			"2025", 				// 1st F1
			"1:36.518 M. Marquez, 2025" // lap record
		},
		{ 
			"Catalan GP", 			// name
			"Montmeló", 				// location
			"Circuit de Barcelona-Catalunya", // circuit name
			"4,6", 					// lenght
			"14", 					// turns
			"24", 					// laps
			"111,0", 				// race dist.
			"1991", 				// 1st F1
			"1:37.536 M. Marquez, 2025" // lap record
		},
		{ 
			"San Marino GP", 		// name
			"Misano Adriatico", 	// location
			"Misano World Circuit Marco Simoncelli",			// circuit name
			"4,2", 					// lenght
			"16", 					// turns
			"27", 					// laps
			"114,1", 				// race dist.
			"2007", 				// 1st F1
			"1'31.077 Maverick Viñales, 2020" // lap record
		},
		{ 
			"Japanese GP", 			// name
			"Motegi", 				// location
			"Twin Ring Motegi", 			// circuit name
			"4,8", 					// lenght
			"14", 					// turns
			"24", 					// laps
			"115,2", 				// race dist.
			"2000", 				// 1st F1
			"1:42.911 F. Bagnaia, 2025" // lap record
		},
		{ 
			"Indonesian GP", 		// name
			"Central Lombok", 		// location
			"Mandalika International Street Circuit",		// circuit name
			"4,3", 					// lenght
			"17", 					// turns
			"?", 	        		// laps
			"?", 					// race dist.
			"2022", 				// 1st F1
			"1'31.067 Fabio Quartararo, 2022" // lap record
		},
		{ 
			"Australian GP", 		// name
			"Phillip Island", 		// location
			"Phillip Island Grand Prix Circuit",			// circuit name
			"4,4", 					// lenght
			"12", 					// turns
			"27", 					// laps
			"120,1", 				// race dist.
			"1989", 				// 1st F1
			"1'27.767 Jorge Martin, 2022" // lap record
		},
		{ 
			"Malaysia GP", 		    // name
			"Selangor", 		    // location
			"Sepang International Circuit",			// circuit name
			"5,5", 					// lenght
			"15", 					// turns
			"20", 					// laps
			"110,9", 				// race dist.
			"1999", 				// 1st F1
			"1'57.790 Jorge Martin, 2022" // lap record
		},
		{ 
			"Portuguese GP", 		// name
			"Portimão", 				// location
			"Algarve International Circuit",	// circuit name
			"4,6", 					// lenght
			"15", 					// turns
			"25", 					// laps
			"114.8", 				// race dist.
			"2020", 				// 1st F1
			"1:38.725 Francesco Bagnaia, 2021" // lap record
		},
		{ 
			"Valencia GP", 			// name
			"Valencia",			 	// location
			"Circuit Ricardo Tormo",		// circuit name
			"4,0", 					// lenght
			"14", 					// turns
			"27", 					// laps
			"108,1", 				// race dist.
			"1999", 				// 1st F1
			"1'29.401 Jorge LORENZO, 2016" // lap record
		}
		};
	
	/**
	 * Drawable ids per race in mapPic_ order. updateWidget derives the small map by appending
	 * "_small" to the map's resource name, so map_jerez needs a drawable named map_jerez_small.
	 */
	public static int[][] f1Maps = {
			{
				R.drawable.map_buriram,
				R.drawable.flag_thailand
			},
			{
				R.drawable.map_argentina,
				R.drawable.flag_argentina
			},
			{
				R.drawable.map_austin,
				R.drawable.flag_usa
			},
			{
				R.drawable.map_doha,
				R.drawable.flag_qatar
			},
			{
				R.drawable.map_jerez,
				R.drawable.flag_spain
			},
			{
				R.drawable.map_lemans,
				R.drawable.flag_france
			},
			{
				R.drawable.map_silverstone,
				R.drawable.flag_uk
			},
			{
				R.drawable.map_alcaniz,
				R.drawable.flag_aragon
			},
			{
				R.drawable.map_mugello,
				R.drawable.flag_italy
			},
			{
				R.drawable.map_assen,
				R.drawable.flag_netherlands
			},
			{
				R.drawable.map_sachsenring,
				R.drawable.flag_german
			},
			{
				R.drawable.map_brno,
				R.drawable.flag_czech
			},
			{
				R.drawable.map_spielberg,
				R.drawable.flag_austria
			},
			{
				R.drawable.map_balaton,
				R.drawable.flag_hungary
			},
			{
				R.drawable.map_barcelona,
				R.drawable.flag_catalunya
			},
			{
				R.drawable.map_misano,
				R.drawable.flag_sanmarino
			},
			{
				R.drawable.map_motegi,
				R.drawable.flag_japan
			},
			{
				R.drawable.map_mandalika,
				R.drawable.flag_indonesia
			},
			{
				R.drawable.map_phillip,
				R.drawable.flag_australia
			},
			{
				R.drawable.map_sepang,
				R.drawable.flag_malaysia
			},
			{
				R.drawable.map_algarve,
				R.drawable.flag_portugal
			},
			{
				R.drawable.map_valencia,
				R.drawable.flag_valencian
			},
	};

	/**
	 * The stored colour preference is 1-based: value 1 selects index 0, "red", which is also the
	 * default. Only values 1 through 4 index this array without an exception.
	 */
	public static String[] widgetColors = {
		"red",
		"green",
		"blue",
		"grey"
	};


    /**
     * For each listed action, redraws every instance bound to the concrete subclass. The alarm's
     * update broadcast carries no widget ids, so this loop looks the ids up itself instead of
     * relying on onUpdate.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    	super.onReceive(context, intent);
    	String action = intent.getAction();
        if (action.equals(WidgetProvider.FORCE_WIDGET_UPDATE) ||
        		action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) ||
        		action.equals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED) ||
        		action.equals(Intent.ACTION_TIMEZONE_CHANGED) ||
        		action.equals(Intent.ACTION_DATE_CHANGED) ||
        		action.equals(Intent.ACTION_TIME_CHANGED)){


            Log.d(LOG_TAG, "onReceive - widget update...");
        	
            // getClass() yields the concrete subclass, so each size class refreshes only its own
            // instances and the others are left to their own receivers.
            ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
            for (int appWidgetId : appWidgetIds) {
                updateWidget(context, appWidgetManager, appWidgetId);
            }
        }
        super.onReceive(context, intent);
    }    


    /**
     * Same action, size class and request code on every call, so each call yields the same
     * PendingIntent for a size and a later alarm replaces an earlier one rather than adding to it,
     * while each size keeps its own alarm. A mutability flag is required on newer Android versions.
     */
    public PendingIntent createClockTickIntent( Context context )
    {
    	// The explicit target class makes the tick reach this same provider, and its action
    	// matches ACTION_APPWIDGET_UPDATE in onReceive.
    	Intent intent = new Intent( AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, getClass() );
    	
    	return PendingIntent.getBroadcast( context, 0, intent, 
    			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
    }
	
    
    /**
     * Runs when the last instance of this provider is removed. cancel() matches PendingIntents by
     * an equal intent and request code, so the freshly built intent removes the alarm set in
     * onEnabled.
     */
    @Override
    public void onDisabled(Context context) {
    	super.onDisabled(context);
    	
    	Log.d( LOG_TAG, "Widget Provider disabled. Turning off timer" );
    	((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(createClockTickIntent(context));
    }
    
    /**
     * Runs when the first instance of this provider is placed.
     */
    @Override
    public void onEnabled(Context context) {
    	super.onEnabled(context);

    	Log.d( LOG_TAG, "Widget Provider enabled.  Starting timer to update widget" );
    	
    	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(System.currentTimeMillis());
    	
        // The first tick fires one second from now, then every DEFAULT_UPDATE_RATE ms. RTC does
        // not wake a sleeping device; a tick due while asleep arrives at the next wake. Since API
        // 19 repeating alarms are inexact, so ticks may drift.
        calendar.add( Calendar.SECOND, 1 );
    	
    	alarmManager.setRepeating( AlarmManager.RTC,
                						calendar.getTimeInMillis(),
                						DEFAULT_UPDATE_RATE,
                						createClockTickIntent( context ) );
    }

    /**
     * System-driven refresh with explicit ids: each listed instance is redrawn before the base
     * class handler runs.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	Log.d(LOG_TAG, "onUpdate - start to update all widgets...");
    	for (int appWidgetId : appWidgetIds) {
    		updateWidget(context, appWidgetManager, appWidgetId);
    	}
    	super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

	/**
	 * Builds a complete RemoteViews for one instance and pushes it with updateAppWidget. Mode 1
	 * shows countdowns; any other nonzero mode shows session dates and times. The no-race branch
	 * pushes early and returns before the click handlers are attached.
	 */
	public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId){
    	int widgetMode ;
    	int widgetColor;
    	int widgetStyle;
    	Boolean counterP1;
		Boolean counterP2;
		Boolean counterP3;
		Boolean counterP4;
		Boolean reminderOn;
		int reminderTime;
		int reminderMin;
		Boolean qualReminderOn;
		int qualReminderTime;
		int qualReminderMin;
		String reminderSound;
		Boolean showMap;

	    // Get the layout for the App Widget

	    RemoteViews views = new RemoteViews(context.getPackageName(), ourLayout());
	    
	        
	    SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    	// 0 is the default when no mode is stored for this id, so such an instance is left
    	// unchanged, with no view pushed and no reminder checked.
    	widgetMode = pref.getInt(PREF_WIDGET_MODE + appWidgetId, 0);

    	if (widgetMode == 0) return;

    	Log.d(LOG_TAG, "updating widget: ID "+ appWidgetId);

		// Colour and style both default to 1, which with the lookup below gives "shape_red".
		widgetColor= pref.getInt(PREF_WIDGET_COLOR + appWidgetId, 1);
		widgetStyle= pref.getInt(PREF_WIDGET_STYLE + appWidgetId, 1);

		String viewFieldText;

		// Practice counters default to shown and both reminders to off. Reminder offsets default
		// to 1 hour and 0 minutes before the session.
		counterP1 = pref.getBoolean(PREF_COUNTER_P1+appWidgetId, true);
		counterP2 = pref.getBoolean(PREF_COUNTER_P2+appWidgetId, true);
		counterP3 = pref.getBoolean(PREF_COUNTER_P3+appWidgetId, true);
		counterP4 = pref.getBoolean(PREF_COUNTER_P4+appWidgetId, true);
		reminderOn = pref.getBoolean(PREF_RACE_REMINDER + appWidgetId, false);
		reminderTime = pref.getInt(PREF_RACE_REMINDER_TIME + appWidgetId, 1);
		reminderMin = pref.getInt(PREF_RACE_REMINDER_MIN + appWidgetId, 0);
		qualReminderOn = pref.getBoolean(PREF_QUAL_REMINDER + appWidgetId, false);
		qualReminderTime = pref.getInt(PREF_QUAL_REMINDER_TIME + appWidgetId, 1);
		qualReminderMin = pref.getInt(PREF_QUAL_REMINDER_MIN + appWidgetId, 0);
		// An empty string makes showNotification fall back to the system default notification
		// sound.
		reminderSound = pref.getString(PREF_REMINDER_SOUND + appWidgetId, ""); // empty - default
		showMap = pref.getBoolean(PREF_SHOW_MAP + appWidgetId, true);
	
		// Background selection
		String bckTypeName;
		// Trace: colour 2 with style 2 gives "shape_green_transp", and style 1 gives
		// "shape_green". Style 3 overrides either result with one fixed transparent shape
		// regardless of colour.
		if(widgetStyle == 2) {
			bckTypeName = "shape_"+widgetColors[widgetColor-1]+"_transp";
		}
		else {
			bckTypeName = "shape_"+widgetColors[widgetColor-1];
		}
		
		if(widgetStyle == 3) bckTypeName = "shape_transp100";

		// The background is resolved by name at runtime, so every colour and style combination
		// reachable above needs a drawable of exactly that name.
		views.setInt(
	    		R.id.layoutWidget,
	    		"setBackgroundResource",
				Utils.getResourceIdByName(context, bckTypeName)
	    		);	
		
    	int raceNum;

    	// Reference time for every comparison below: session search, reminder windows and
    	// countdowns.
    	Date curDate = Utils.curToUTCDate();
    	Date raceDate = invalidDate;

    	Log.d(LOG_TAG, "local: " + (new Date()) + ", UTC: " + (curDate) );

		// searching the next race
    	raceNum = Utils.nextRaceNumber();
    	
    	// A race number past the last row means the table has no upcoming weekend. Placeholder
    	// texts, the launcher icon and an empty map are pushed, and the method returns before any
    	// table is indexed with that number.
    	if(raceNum > (f1RaceDates.length-1)) {
    		// no race date found for newer races
    		
			views.setImageViewResource(R.id.imgFlag, R.drawable.ic_launcher);
    		
    		viewFieldText = "no next race date yet...";
    		views.setTextViewText(R.id.txMapName, viewFieldText);
    		
			viewFieldText = "...update coming soon ;)";
			views.setTextViewText(R.id.txRaceRemainTime, viewFieldText);
	
			views.setTextViewText(R.id.txOtherRemainTime, "");
    		
    		// Location and circuit views exist only in the larger layouts, so they are blanked
    		// only for those sizes.
    		if(getDefaultSize().equals("4x1") || getDefaultSize().equals("4x2"))
    		{ 
    			viewFieldText = "";          
    			views.setTextViewText(R.id.txLocation, viewFieldText);
    		}
    		
    		if(getDefaultSize().equals("4x2"))
    		{ 
    			viewFieldText = "";          
    			views.setTextViewText(R.id.txCircuitName, viewFieldText);
    		}
    			
			views.setImageViewResource(R.id.imgMap, R.drawable.empty);

			appWidgetManager.updateAppWidget(appWidgetId, views);
	        return;
    	}		

        // Set the flag and country map
    	views.setImageViewResource(R.id.imgFlag, f1Maps[raceNum][mapPic_flag] );
        
		viewFieldText = f1MapName[raceNum][mapDesc_name];
		views.setTextViewText(R.id.txMapName, viewFieldText);

		if(getDefaultSize().equals("4x1") || getDefaultSize().equals("4x2"))
		{			
			viewFieldText = "(" + f1MapName[raceNum][mapDesc_location] +")";          
			views.setTextViewText(R.id.txLocation, viewFieldText);
		}
		
		if(getDefaultSize().equals("4x2"))
		{ 
			views.setTextViewText(R.id.txCircuitName, f1MapName[raceNum][mapDesc_cName]);	
		}
		
		// With showMap on, the map's resource name gets "_small" appended, as described at f1Maps.
		// With it off, the larger layouts get the empty drawable; compact sizes never touch
		// imgMap.
		if( (getDefaultSize().equals("4x1") || getDefaultSize().equals("4x2")) && showMap) 
		{
			views.setImageViewResource(R.id.imgMap, 
				Utils.getResourceIdByName(context, 
						(Utils.getResourceNameById( context, f1Maps[raceNum][mapPic_map] ) + "_small")));
		} else if(getDefaultSize().equals("4x1") || getDefaultSize().equals("4x2")) {
			views.setImageViewResource(R.id.imgMap, R.drawable.empty);
		}
		
		// check what time is it: first session that is not over yet, qualifying at the latest
    	
    	int timeUntilbyName;
    	// The search starts at P1 and moves past each session whose start is strictly before now;
    	// a session starting exactly now still counts as upcoming. The loop condition stops it at
    	// RACE_NUM without ever testing the race time, so the result is 0..5. Trace: now after the
    	// P3 start but before P4 gives 3. Now after the qualifying start gives 5, whether or not
    	// the race has begun.
    	int timeCurrent = P1_NUM;
    	
    	do{
    		raceDate=Utils.strToDate(f1RaceDates[raceNum][timeCurrent]);	
    		if( curDate.compareTo(raceDate) > 0 ){
    			
    			// current datetime is bigger than this race-session datetime -> which is the next??
    			timeCurrent++;
    		} else {
    			// race date is bigger than current datetime
    			break;
    		}
    	} while(timeCurrent<RACE_NUM);
    	
    	// The checks run in session order, so consecutive hidden practices cascade: P1 and P2
    	// hidden with timeCurrent 0 steps to 1, then to 2. A hidden P4 lands on QUAL_NUM, which
    	// has no hide setting.
    	timeUntilbyName = timeCurrent;
    	
    	if( timeUntilbyName == P1_NUM && counterP1 == false )  timeUntilbyName++; // if P1 is hidden counter cannot point to it!!!
    	if( timeUntilbyName == P2_NUM && counterP2 == false )  timeUntilbyName++; // if P2 is hidden counter cannot point to it!!!
    	if( timeUntilbyName == P3_NUM && counterP3 == false )  timeUntilbyName++; // if P3 is hidden counter cannot point to it!!!
    	if( timeUntilbyName == P4_NUM  && counterP4 == false )  timeUntilbyName++; // if P4 is hidden counter cannot point to it!!!
	
		// ask if we need to push a notify??
    	// reminder (for qual and race both)
		 
		// qualification reminder
		if( qualReminderOn ){
			// The reminder fires in a one-minute window ending at qualifying minus the chosen
			// offset. Trace: qualifying at 08:00 with 1 hour and 30 minutes gives remindDate 06:29
			// and forceToolateDate 06:30. Only a tick strictly between them posts the
			// notification, so with minute ticks it is posted about once.
			Date qualRemDate = Utils.strToDate(f1RaceDates[raceNum][QUAL_NUM]);
		    // calculate remindDate = raceDate minus User defined time: ( reminderTime Hours )	   	
	    	Calendar reminderCal = Calendar.getInstance();
	    	reminderCal.setTime(qualRemDate);
	    	reminderCal.add(Calendar.HOUR_OF_DAY, (qualReminderTime*-1) );
	    	reminderCal.add(Calendar.MINUTE, ((qualReminderMin*-1)-1) );
	    	Date remindDate = reminderCal.getTime();

	    	Calendar forceToolateCal = Calendar.getInstance();
	    	forceToolateCal.setTime(qualRemDate);
	    	forceToolateCal.add(Calendar.HOUR_OF_DAY, (qualReminderTime*-1) );
	    	forceToolateCal.add(Calendar.MINUTE, (qualReminderMin*-1) );
	    	
	    	Date forceToolateDate = forceToolateCal.getTime();
	    	
	    	// Both bounds are exclusive, so a tick exactly at 06:29 or 06:30 in the trace above
	    	// posts nothing.
	    	if( curDate.after(remindDate) && curDate.before(forceToolateDate) )
	    	{
	    		showNotification( context,
		              			appWidgetId,
	    						context.getString(R.string.notify_text),
	    						f1MapName[raceNum][mapDesc_name], 
	    						Utils.raceTypeName(QUAL_NUM, 0, context) + ": " 
	    						+ Utils.localeDateTime(Utils.strToDate(f1RaceDates[raceNum][QUAL_NUM]), context)
	    						        						,reminderSound);
	    		}		        						    
		}	
		// Same window scheme against the race column with its own hour and minute settings. Both
		// reminders post under this widget's id, so if both windows hold in one tick, the race
		// notice replaces the qualifying one.
		if(reminderOn){
			// race reminder
		    Date remRaceDate = Utils.strToDate(f1RaceDates[raceNum][RACE_NUM]);
		   
		    // calculate remindDate = raceDate minus User defined time: ( reminderTime Hours )
	    	Calendar reminderCal = Calendar.getInstance();
	    	reminderCal.setTime(remRaceDate);
	    	reminderCal.add(Calendar.HOUR_OF_DAY, (reminderTime*-1) );
	    	reminderCal.add(Calendar.MINUTE, ((reminderMin*-1)-1) );
	    	Date remindDate = reminderCal.getTime();

	    	Calendar forceToolateCal = Calendar.getInstance();
	    	forceToolateCal.setTime(remRaceDate);
	    	forceToolateCal.add(Calendar.HOUR_OF_DAY, (reminderTime*-1) );
	    	forceToolateCal.add(Calendar.MINUTE, (reminderMin*-1) );
	    	Date forceToolateDate = forceToolateCal.getTime();
	    	
	    	Log.d(LOG_TAG, "curdate: " + curDate + ", reminder: " + remindDate + ", reminder2: " + forceToolateDate);
	    	    	
	    	if( curDate.after(remindDate) && curDate.before(forceToolateDate) )
	    	{
	    		showNotification( context,
	              					appWidgetId,
	    							context.getString(R.string.notify_text),
		    						f1MapName[raceNum][mapDesc_name], 
		    						Utils.raceTypeName(RACE_NUM, 0, context) + ": " 
		    						+ Utils.localeDateTime(Utils.strToDate(f1RaceDates[raceNum][RACE_NUM]), context)
		    								,reminderSound);
	    		}		        						    
		}	 	
		
		long []timeStat;
		
		// Mode 1 shows countdowns; timeStat is read as days, hours and minutes at indices 0, 1 and
		// 2. Compact sizes concatenate the raw numbers without padding, so 5 hours 7 minutes
		// prints as "5:7". Larger sizes pass each part through the unit helpers.
		if( widgetMode == 1 ){
	    	// remaining time to race 
			timeStat = Utils.getTimeDifference(Utils.strToDate(f1RaceDates[raceNum][RACE_NUM]) , curDate);
			viewFieldText = Utils.raceTypeName(RACE_NUM, 0, context) + ":  " +
				Utils.prefDay(timeStat[0], context);
				
			if(!getDefaultSize().equals("4x1") && !getDefaultSize().equals("4x2"))
			{
				viewFieldText += " " + timeStat[1] + ":" + timeStat[2];
			} else {
				viewFieldText += " " + Utils.prefHour(timeStat[1], context) + " " + Utils.prefMin(timeStat[2], context);
			}
			
			views.setTextViewText(R.id.txRaceRemainTime, viewFieldText);

			// When the search reached RACE_NUM, the race is already on the first line, so the
			// second line shows the qualifying label with "-" instead of repeating it.
			if( timeUntilbyName == RACE_NUM){
				viewFieldText = Utils.raceTypeName(QUAL_NUM, 0, context) + ":  -";
			} else {
				timeStat = Utils.getTimeDifference(Utils.strToDate(f1RaceDates[raceNum][timeUntilbyName]) , curDate);
				
				if(!getDefaultSize().equals("4x1") && !getDefaultSize().equals("4x2"))
				{
					// Compact sizes pass 1 as raceTypeName's second argument here, while every
					// other call passes 0.
					viewFieldText = Utils.raceTypeName(timeUntilbyName, 1, context) + ":  " +
							Utils.prefDay(timeStat[0], context) + " " + timeStat[1] + ":" + timeStat[2];
				} else {
					viewFieldText = Utils.raceTypeName(timeUntilbyName, 0, context) + ":  " +
							Utils.prefDay(timeStat[0], context) + " " + Utils.prefHour(timeStat[1], context) + " " + Utils.prefMin(timeStat[2], context);
				}
			}
			
			views.setTextViewText(R.id.txOtherRemainTime, viewFieldText);
		}
		else 
		{
			// Any nonzero mode other than 1 shows start times via Utils.localeDateTime instead of
			// countdowns, with the same "-" rule for the second line.
			dateFormat2.setTimeZone(TimeZone.getDefault())		;	
			views.setTextViewText(R.id.txRaceRemainTime, Utils.raceTypeName(RACE_NUM, 0, context) + ":  " +
					Utils.localeDateTime(Utils.strToDate(f1RaceDates[raceNum][RACE_NUM]), context));

			if( timeUntilbyName == RACE_NUM) {

				views.setTextViewText(R.id.txOtherRemainTime, Utils.raceTypeName(QUAL_NUM, 0, context) + ":  " + "-");

			} else {

				views.setTextViewText(R.id.txOtherRemainTime, Utils.raceTypeName(timeUntilbyName, 0, context) + ":  " +
						Utils.localeDateTime(Utils.strToDate(f1RaceDates[raceNum][timeUntilbyName]), context));
				}
			}

	    // A tap on the widget background opens Details. Request code 0 is shared by all instances,
	    // which is enough because this intent carries no per-widget data.
	    Intent openWidgetDetails = new Intent(context, Details.class);
	    
	    views.setOnClickPendingIntent( R.id.layoutWidget, PendingIntent.getActivity(context, 0, openWidgetDetails,
							        		PendingIntent.FLAG_IMMUTABLE ));
	    
	    Intent config = new Intent(context, Configuration.class );
	    config.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    config.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
	    
	    // A tap on the flag opens Configuration for this instance. PendingIntent identity ignores
	    // extras, so the widget id as request code keeps each instance's intent distinct.
	    // Otherwise, without FLAG_UPDATE_CURRENT, the first instance's extras would be reused for
	    // all.
	    views.setOnClickPendingIntent( R.id.imgFlag, PendingIntent.getActivity(context, appWidgetId, config,
	    		PendingIntent.FLAG_IMMUTABLE));
	    
	    
	    // Tell the AppWidgetManager to perform an update on the current app widget

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
	
	
    /**
     * Builds and posts a reminder under the widget id as notification id, so each widget shows at
     * most one reminder and a newer one replaces it. From API 26 the channel's settings govern
     * sound, vibration, lights and importance, so the builder's values for these apply only on
     * older versions.
     */
    public static void showNotification(Context context, int appWidgetId, String headLine, String subLine, String contentText, String soundUri ) {

    	PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), 
    														PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri sound;
    	// The stored sound preference is either empty, meaning the default notification ringtone,
    	// or a URI string that is parsed as is.
    	if( soundUri.equals("")){
        	sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
        	sound = Uri.parse(soundUri);
        }

    	NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CHANNEL_ID");
        // The vibration pattern alternates wait and vibrate durations in milliseconds: wait 1 s,
        // vibrate 1 s, wait 1 s, vibrate 1 s, wait 1 s. Auto-cancel removes the notification once
        // its content is tapped.
        builder.setContentTitle(subLine)
            	.setContentText(contentText)
            	.setSmallIcon(R.drawable.ic_launcher)
            	.setPriority(NotificationCompat.PRIORITY_MAX)
					.setContentIntent(contentIntent)
					.setSound(sound)
					.setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000 })
					.setLights(Color.RED, 3000, 3000)
					.setAutoCancel(true)
            		.addAction(R.drawable.alarm, context.getString(R.string.notify_actiontext), contentIntent)
            		.setWhen(System.currentTimeMillis());

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The factory is reached only inside this check because NotificationChannel's constructor
		// exists from API 26. The same channel id is passed to the builder, and creating an
		// existing channel again keeps its importance and the user's settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = NotificationChannelFactory.create("CHANNEL_ID", "F1_NOTIFICATION", NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);
		}

        // Because the ID remains unchanged, the existing notification is
        // updated.
        notificationManager.notify(
                appWidgetId,
                builder.build());
    }
}
