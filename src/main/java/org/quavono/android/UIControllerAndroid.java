/*
 * Implements the client's UIController callbacks for Android by turning each one into work on the
 * owning QuavoNoService. Most callbacks send an intent with a fixed action string and named
 * extras, limited to the app's own package. A few callbacks act directly instead: relay ping and
 * proxy results become toasts, and QSO start and end also refresh the taskbar notification through
 * the application singleton. updateRecentQSOsView stores and saves the list in the service config
 * before it broadcasts. The only state kept is the service reference passed to the constructor.
 */
package org.quavono.android;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.net.InetAddress;
import java.util.Stack;

import org.quavono.client.StationEntry;
import org.quavono.client.UIController;

public class UIControllerAndroid extends UIController {
	private static final String TAG = UIControllerAndroid.class.getSimpleName();
	/**
	 * These are static initializers run once at class load, so WARN and DEBUG hold whatever
	 * QuavoNo.LOGLEVEL was then; assigning LOGLEVEL later does not recompute them.
	 */
	public static int LOGLEVEL = QuavoNo.LOGLEVEL;	// 0=no logging, 1=warnings, 2=debug
	public static boolean WARN = LOGLEVEL > 0;
	public static boolean DEBUG = LOGLEVEL > 1;

	/**
	 * The one service used as the Context for broadcasts, toasts and string lookups, and as the
	 * source of the config.
	 */
	QuavoNoService rootService;

	public UIControllerAndroid(QuavoNoService rootService) {
		this.rootService = rootService;
	}

	@Override
	public void clearChatWindow() {
		// setPackage keeps these broadcasts from reaching receivers in other apps, so only
		// components of this package see them.
		rootService.sendBroadcast(new Intent("org.quavono.android.CLEAR_CHAT_WINDOW").setPackage("org.quavono.android"));
	}

	@Override
	public void setWarning(String message) {
		rootService.sendBroadcast(new Intent("org.quavono.android.SET_WARNING").setPackage("org.quavono.android").putExtra("message", message));
	}

	@Override
	public void showQSOStatus(String callsign, String location, String statusMessage) {
		// The extras keys do not match the parameter names: the callsign travels as "message", the
		// location as "country" and the status as "message2", and receivers must read those exact
		// keys.
		rootService.sendBroadcast(new Intent("org.quavono.android.QSO_STATUS").setPackage("org.quavono.android").putExtra("message", callsign).putExtra("country", location).putExtra("message2", statusMessage));
	}

	@Override
	public void onRelayPing(InetAddress relay, boolean good) {
		// The ping result is shown as a long toast from the service context rather than broadcast.
		if (good)
			Toast.makeText(rootService, R.string.relayServerVerified, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(rootService, R.string.relayServerNoResponse, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onProxyConnected(InetAddress proxyAddr, String proxyName) {
		String proxyConnected = rootService.getString(R.string.proxyConnected) + ": ";
		if (proxyName != null) {
			proxyConnected += proxyName;
		} else {
			proxyConnected += proxyAddr.getHostAddress();
		}
		Toast.makeText(rootService, proxyConnected, Toast.LENGTH_LONG).show();
	}

	@Override
	public void abortConnectAttempt(String message, boolean serverError) {
		// The message is sent under "reason" and the serverError flag under "timedOut".
		rootService.sendBroadcast(new Intent("org.quavono.android.ABORT_CONNECT_ATTEMPT").setPackage("org.quavono.android").putExtra("reason", message).putExtra("timedOut", serverError));
	}

	@Override
	public void appendIncomingChatText(String text) {
		rootService.sendBroadcast(new Intent("org.quavono.android.APPEND_CHAT_TEXT").setPackage("org.quavono.android").putExtra("message", text));
	}

	@Override
	public void dismissConnectAlert() {
		rootService.sendBroadcast(new Intent("org.quavono.android.DISMISS_CONNECT_ALERT").setPackage("org.quavono.android"));
	}

	@Override
	public void dismissNetworkAlert() {
		rootService.sendBroadcast(new Intent("org.quavono.android.DISMISS_NETWORK_ALERT").setPackage("org.quavono.android"));
	}

	@Override
	public void dismissPleaseWait() {
		rootService.sendBroadcast(new Intent("org.quavono.android.DISMISS_PLEASE_WAIT").setPackage("org.quavono.android"));
	}

	@Override
	public void dismissTransmitView() {
		rootService.sendBroadcast(new Intent("org.quavono.android.DISMISS_TRANSMIT_VIEW").setPackage("org.quavono.android"));
	}

	@Override
	public void promptForPassword() {
		rootService.sendBroadcast(new Intent("org.quavono.android.PASSWORD_PROMPT").setPackage("org.quavono.android"));
	}

	@Override
	public void enableTransmitButton(boolean enabled) {
		rootService.sendBroadcast(new Intent("org.quavono.android.ENABLE_TRANSMIT_BUTTON").setPackage("org.quavono.android").putExtra("enable", enabled));
	}

	@Override
	public void onConnectAttempt(String callsign) {
		rootService.sendBroadcast(new Intent("org.quavono.android.CONNECT_ATTEMPT").setPackage("org.quavono.android").putExtra("callsign", callsign));
	}

	@Override
	public void onQSOEnd() {
		rootService.sendBroadcast(new Intent("org.quavono.android.QSO_END").setPackage("org.quavono.android"));
		// The QSO_END broadcast goes out first, then the taskbar notification is rebuilt.
		QuavoNoAppAndroid.getInstance().setTaskbarNotification();
	}

	@Override
	public void onQSOStart(String callsign, String location, String hostname) {
		rootService.sendBroadcast(new Intent("org.quavono.android.QSO_START").setPackage("org.quavono.android").putExtra("callsign", callsign).putExtra("location", location).putExtra("hostname", hostname));
		QuavoNoAppAndroid.getInstance().setTaskbarNotification();
	}

	@Override
	public void onReceive(boolean incoming) {
		// One flag chooses between two separate actions: true sends RECEIVE_BEGIN and false sends
		// RECEIVE_END.
		if (incoming) {
			rootService.sendBroadcast(new Intent("org.quavono.android.RECEIVE_BEGIN").setPackage("org.quavono.android"));
		} else {
			rootService.sendBroadcast(new Intent("org.quavono.android.RECEIVE_END").setPackage("org.quavono.android"));
		}
	}

	@Override
	public void onStationText(String txt) {
		// Carriage returns become newlines, so "a\r\nb" turns into "a\n\nb" before it is
		// broadcast.
		txt = txt.replace('\r', '\n');
		rootService.sendBroadcast(new Intent("org.quavono.android.STATION_TEXT").setPackage("org.quavono.android").putExtra("text", txt));
	}

	@Override
	public void onTransmit(boolean selfGenerated) {
		// true sends TRANSMIT_BEGIN and false sends TRANSMIT_END.
		if (selfGenerated) {
			rootService.sendBroadcast(new Intent("org.quavono.android.TRANSMIT_BEGIN").setPackage("org.quavono.android"));
		} else {
			rootService.sendBroadcast(new Intent("org.quavono.android.TRANSMIT_END").setPackage("org.quavono.android"));
		}
	}

	@Override
	public void playSound(int sound) {
		// When app sounds are off in the config, the request is dropped without any broadcast or
		// log entry.
		if (rootService.getConfig().isAppSounds()) {
			if (DEBUG) Log.d(TAG, "playSound(" + sound + ")");
			// The sound number is passed through unchanged as the "id" extra.
			rootService.sendBroadcast(new Intent("org.quavono.android.PLAY_SOUND").setPackage("org.quavono.android").putExtra("id", sound));
		}
	}

	@Override
	public void presentWelcomeDialog() {
		rootService.sendBroadcast(new Intent("org.quavono.android.WELCOME_DIALOG").setPackage("org.quavono.android"));
	}

	@Override
	public void refreshFavoritesView() {
		rootService.sendBroadcast(new Intent("org.quavono.android.REFRESH_FAVORITES").setPackage("org.quavono.android"));
	}

	@Override
	public void refreshSettingsView() {
		rootService.sendBroadcast(new Intent("org.quavono.android.REFRESH_SETTINGS").setPackage("org.quavono.android"));
	}

	@Override
	public void setPleaseWaitTitle(String message) {
		rootService.sendBroadcast(new Intent("org.quavono.android.PLEASE_WAIT_MESSAGE").setPackage("org.quavono.android").putExtra("message", message));
	}

	@Override
	public void showLoginFailedMessage(String message) {
		rootService.sendBroadcast(new Intent("org.quavono.android.LOGIN_FAILED").setPackage("org.quavono.android").putExtra("message", message));
	}

	@Override
	public void showNetworkActivityIndicator(boolean onOff) {
		if (onOff) {
			rootService.sendBroadcast(new Intent("org.quavono.android.NETWORK_ACTIVITY_BEGIN").setPackage("org.quavono.android"));
		} else {
			rootService.sendBroadcast(new Intent("org.quavono.android.NETWORK_ACTIVITY_END").setPackage("org.quavono.android"));
		}
	}

	@Override
	public void showNetworkAlert(String message) {
		rootService.sendBroadcast(new Intent("org.quavono.android.NETWORK_ALERT").setPackage("org.quavono.android").putExtra("message", message));
	}

	@Override
	public void showPleaseWait(String message) {
		rootService.sendBroadcast(new Intent("org.quavono.android.PLEASE_WAIT").setPackage("org.quavono.android").putExtra("message", message));
	}

	@Override
	public void showProxyError(String message) {
		rootService.sendBroadcast(new Intent("org.quavono.android.PROXY_ERROR").setPackage("org.quavono.android").putExtra("message", message));
	}

	@Override
	public void switchToStationListView() {
		// Both view switches use the same SHOW_VIEW action, and only the "view" extra
		// ("stationList" here, "qso" below) tells them apart.
		rootService.sendBroadcast(new Intent("org.quavono.android.SHOW_VIEW").setPackage("org.quavono.android").putExtra("view", "stationList"));
	}

	@Override
	public void switchToQSOView() {
		rootService.sendBroadcast(new Intent("org.quavono.android.SHOW_VIEW").setPackage("org.quavono.android").putExtra("view", "qso"));
	}

	@Override
	public void updateRecentQSOsView(Stack<StationEntry> recentsList) {
		// store the list in the config and persist it
		rootService.getConfig().setRecentsList(recentsList);
		// The list is stored and saved before the broadcast, and the intent carries no extras, so
		// the list itself is never part of the broadcast.
		rootService.saveConfig();
		rootService.sendBroadcast(new Intent("org.quavono.android.UPDATE_RECENT_QSOS").setPackage("org.quavono.android"));
	}

	@Override
	public void onBYEReceived(String reason) {
		// The reason goes in the "message" extra, the same key several other actions use.
		rootService.sendBroadcast(new Intent("org.quavono.android.BYE_RECEIVED").setPackage("org.quavono.android").putExtra("message", reason));	
	}

	@Override
	public void onInitialLogin() {
		rootService.sendBroadcast(new Intent("org.quavono.android.INITIAL_LOGIN").setPackage("org.quavono.android"));
		
	}

	@Override
	public void onRegistrationComplete(String result) {
		rootService.sendBroadcast(new Intent("org.quavono.android.REGISTRATION_COMPLETE").setPackage("org.quavono.android").putExtra("result", result));
		
	}

	@Override
	public void approveUnsolicitedConnectionRequest(String callsign) {
		rootService.sendBroadcast(new Intent("org.quavono.android.INTENT_APPROVE_CONNECTION_REQUEST").setPackage("org.quavono.android").putExtra("callsign", callsign));
	}

	@Override
	public void appExit() {
		// Only the exit broadcast is sent; the service itself is not stopped here.
		rootService.sendBroadcast(new Intent("org.quavono.android.INTENT_APP_EXIT").setPackage("org.quavono.android"));
	}

	
}
