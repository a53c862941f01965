/*
 * Static helpers for the countdown widget: they find the next race in WidgetProvider's schedule
 * table, turn session indices and day, hour and minute counts into localized labels, split a time
 * gap into units, and shift dates between time zones. Parsing goes through the shared
 * WidgetProvider.dateFormat, and a failed parse yields WidgetProvider.invalidDate. nextRaceNumber
 * compares each parsed race date against curToUTCDate. The remaining helpers look up drawable ids
 * and names and read the app's version code.
 */
package hu.mivebex.motogpcountdownwidget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Utils {

	/**
	 * Returns the index of the first schedule row whose race date is not before the shifted
	 * current time. If every race is past, it returns f1RaceDates.length, so callers must check
	 * bounds. The scan stops at the first match, so it finds the next race only if the rows are in
	 * date order.
	 */
	public static int nextRaceNumber(){
		Date dt = curToUTCDate();
		
		int i;
		for(i = 0; i < WidgetProvider.f1RaceDates.length; i++){
			if(dt.compareTo(strToDate(WidgetProvider.f1RaceDates[i][WidgetProvider.RACE_NUM])) <= 0)
				break;
		}
		return i;
		
	}

    // z == 0 selects the long name, otherwise the short one
    public static String raceTypeName(int i, int z, Context context){
        String st = "";
        // Unknown values of i match no case and return the empty string. Race and qualifying
        // ignore z; only practice sessions have short labels.
        switch (i){
            case WidgetProvider.RACE_NUM:
                st = context.getString(R.string.tx_race);
                break;
            case WidgetProvider.QUAL_NUM:
                st = context.getString(R.string.tx_qualifying);
                break;
            case WidgetProvider.P4_NUM:
                st = context.getString(z == 0 ? R.string.tx_practice_4 : R.string.tx_practice_4_s);
                break;
            case WidgetProvider.P3_NUM:
                st = context.getString(z == 0 ? R.string.tx_practice_3 : R.string.tx_practice_3_s);
                break;
            case WidgetProvider.P2_NUM:
                st = context.getString(z == 0 ? R.string.tx_practice_2 : R.string.tx_practice_2_s);
                break;
            case WidgetProvider.P1_NUM:
                st = context.getString(z == 0 ? R.string.tx_practice_1 : R.string.tx_practice_1_s);
                break;
        }

        return st;
    }


    /**
     * Zero gives an empty string so the unit can be left out. 1 uses the singular label and any
     * other value, negatives included, the plural; for example, 3 gives "3 " plus tx_days.
     */
    public static String prefDay(long i, Context context){
        if(i == 0)
            return "";
        else if(i == 1)
            return i + " " + context.getString(R.string.tx_day);
        else
            return i + " " + context.getString(R.string.tx_days);
    }

    /**
     * Same zero, singular and plural rule as prefDay, using the hour labels.
     */
    public static String prefHour(long i, Context context){
        if(i == 0)
            return "";
        else if(i == 1)
            return i + " " + context.getString(R.string.tx_hour);
        else
            return i + " " + context.getString(R.string.tx_hours);
    }

    /**
     * Same zero, singular and plural rule as prefDay, using the minute labels.
     */
    public static String prefMin(long i, Context context){
        if(i == 0)
            return "";
        else if(i == 1)
            return i + " " + context.getString(R.string.tx_min);
        else
            return i + " " + context.getString(R.string.tx_mins);
    }

    // count remaining time
    public static long[] getTimeDifference(Date eventDate, Date currentDate) {


            // Both Calendar lookups only feed debug logging; the result is computed from getTime()
            // alone.
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            calendar.setTime(eventDate);
            Log.d("MotoGPWidget","event date: "+eventDate+" "+calendar.get(Calendar.HOUR_OF_DAY));


        calendar = Calendar.getInstance(TimeZone.getDefault());

            calendar.setTime(currentDate);
            Log.d("MotoGPWidget","local date: "+currentDate+" "+calendar.get(Calendar.HOUR_OF_DAY));


// Calculate difference in milliseconds
        long diff = Math.abs(currentDate.getTime() - eventDate.getTime());
        long diffSeconds = diff / 1000 % 60;
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000) % 24;
        // For example, a diff of 90061001 ms splits into 1 day, 1 hour, 1 minute, 1 second and 1
        // ms.
        long diffDays = diff / (24 * 60 * 60 * 1000);
        long diffMillis = diff%1000;

        return new long[] { diffDays, diffHours, diffMinutes, diffSeconds, diffMillis };


    }

    public static Date strToDate(String st){
        try {
        	// The zone is reset before every parse because the formatter is shared state.
        	WidgetProvider.dateFormat.setTimeZone(TimeZone.getDefault());
            return WidgetProvider.dateFormat.parse(st);
        } catch (ParseException e) {
            return WidgetProvider.invalidDate;
        }
    }

    public static int getResourceIdByName(Context context, String name){
    	Resources resources = context.getResources();
    	// Searches only the drawable type; getIdentifier returns 0 when no such name exists.
    	return resources.getIdentifier("drawable/" + name, null, context.getPackageName());
    }

    public static String getResourceNameById(Context context, int id){
    	String result = "";
    	try{
    		// For an unknown id the stack trace is printed and the empty string is returned.
    		result = context.getResources().getResourceEntryName(id);
    	}
    	catch(Resources.NotFoundException e){
    		e.printStackTrace();
    	}
    	return result;
    }

    /**
     * Subtracts the default zone's raw offset, plus its DST savings when in daylight time. For
     * example, a 1 h raw offset with 1 h DST gives 7200000 ms, which moves the instant back two
     * hours.
     */
    public static Date curToUTCDate(){
    	Calendar c = Calendar.getInstance();
    	TimeZone tz = c.getTimeZone();
    	Log.d("MotoGPWidget","UTC: "+c.toString());
        int offset = tz.getRawOffset();
        if(tz.inDaylightTime(new Date(c.getTimeInMillis()))){
            offset = offset + tz.getDSTSavings();
        }
        c.add(Calendar.MILLISECOND, -offset);
        Log.d("MotoGPWidget","UTC Time: "+c.getTime()+" Offset: "+offset+" inDaylightTime:"+tz.inDaylightTime(new Date()));
        return c.getTime();
    }

    public static String localeDateTime(Date date, Context context){
        DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(context);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        TimeZone from = TimeZone.getTimeZone("UTC");
        TimeZone to = TimeZone.getDefault();
        // Treats the date as UTC wall time and moves it into the device zone before formatting.
        date = offsetTimeZone(date, from, to);
        String dateStr = dateFormat.format(date);
        String timeStr = timeFormat.format(date);
        return dateStr+" - "+timeStr;
    }

    /**
     * Removes the offset of from, including DST, then adds the offset of to. DST for to is tested
     * on the intermediate instant; for example, going from UTC to a +1 h zone in summer adds two
     * hours.
     */
    public static Date offsetTimeZone(Date date, TimeZone from, TimeZone to){
        Calendar c = Calendar.getInstance();
        c.setTimeZone(from);
        c.setTime(date);
        c.add(Calendar.MILLISECOND, -(from.getRawOffset()));
        if(from.inDaylightTime(c.getTime())){
            c.add(Calendar.MILLISECOND, -(c.getTimeZone().getDSTSavings()));
        }
        c.add(Calendar.MILLISECOND, to.getRawOffset());
        if(to.inDaylightTime(c.getTime())){
            c.add(Calendar.MILLISECOND, to.getDSTSavings());
        }
        return c.getTime();
    }

    public static int getVersionCode(Context context){
    	// Stays 0 if the package lookup fails.
    	int versionCode = 0;
    	try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	return versionCode;
    }

}
