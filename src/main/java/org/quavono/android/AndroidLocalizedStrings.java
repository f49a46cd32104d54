/*
 * Supplies localized strings to shared client code by copying Android string resources into the
 * fields inherited from LocalizedStrings. The single instance is built on the first getInstance
 * call and reused afterwards.
 */
package org.quavono.android;

import android.content.Context;

import org.quavono.client.LocalizedStrings;

/**
 * This class should be used by classes that run in an Android Context to
 * get localized versions of shared strings.
 * This is implemented as a Singleton pattern.
 *
 */

public class AndroidLocalizedStrings extends LocalizedStrings {

	/**
	 * Holds the strings read through the first Context passed in. Later calls ignore their
	 * context, so the strings stay in the language that was active at first use.
	 */
	private static AndroidLocalizedStrings obj = null;

	public static AndroidLocalizedStrings getInstance(Context context) {
		if ( obj == null ) {
			obj = new AndroidLocalizedStrings(context);
		}
		return obj;		
	}
	
	/**
	 * The Context is used only to read resources here and is not stored.
	 */
	private AndroidLocalizedStrings(Context context) {
		LOCATIONS = context.getString(R.string.locations);
		NODE_TYPES = context.getString(R.string.node_types);
		RECENT_QSOS = context.getString(R.string.recent_qsos);
		REPEATERS = context.getString(R.string.repeaters);
		LINKS = context.getString(R.string.links);
		CONFERENCES = context.getString(R.string.conferences);
		USERS = context.getString(R.string.users);
		NOT_LOGGED_IN = context.getString(R.string.not_logged_in);
		ALL_AREAS = context.getString(R.string.all_areas);
		AREA = context.getString(R.string.area);
		ECHO_TEST_SERVER = context.getString(R.string.echo_test_server);
		UNITED_STATES = context.getString(R.string.united_states);
		NETWORK_ERROR_MESSAGE = context.getString(R.string.network_error_message);
		NO_PROXY_MESSAGE = context.getString(R.string.no_proxy_message);
		PROXY_CONNECT_FAILED = context.getString(R.string.proxy_connect_failed);
		PROXY_DISCONNECT = context.getString(R.string.proxy_disconnect);
		NOTIFICATION_TICKER_TEXT = context.getString(R.string.notification_ticker_text);
		NOTIFICATION_CONTENT_TEXT = context.getString(R.string.notification_content_text);
		NOTIFICATION_CONTENT_TEXT_CONNECTED = context.getString(R.string.notification_content_text_connected);
		NO_ROUTE_AVAILABLE = context.getString(R.string.no_route_available);
	}
}
