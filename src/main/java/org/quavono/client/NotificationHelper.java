package org.quavono.client;

import android.app.NotificationChannel;

import org.quavono.android.QuavoNoService;

/**
 * Isolates calls to APIs newer than the minimum SDK level in a separate class.
 */

public final class NotificationHelper
{

	/**
	 * NotificationChannel exists only from API 26, so callers must check the SDK level first.
	 */
	public static NotificationChannel createChannel(final String channelId, final CharSequence name, final int importance)
	{
		return new NotificationChannel(channelId, name, importance);
	}
	
	/**
	 * getSystemService(Class) needs API 23.
	 */
	public static Object getSystemService(final QuavoNoService service, final Class serviceClass)
	{
		return service.getSystemService(serviceClass);
	}
	
}
