package hu.mivebex.motogpcountdownwidget;

import android.app.NotificationChannel;

/**
 * Factory for {@link NotificationChannel} objects.
 * <p>
 * The {@link NotificationChannel#NotificationChannel(String, CharSequence, int)}
 * constructor is API 26 and above only, so callers must check the API level first.
 * </p>
 */
public final class NotificationChannelFactory {

	/**
	 * Keeps the API 26 constructor out of WidgetProvider, which calls this only inside its version
	 * check.
	 */
	public static NotificationChannel create(final String channelId, final CharSequence name,
											 final int importance) {
		return new NotificationChannel(channelId, name, importance);
	}
}
