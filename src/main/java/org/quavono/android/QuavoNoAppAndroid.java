/*
 * Android side of the QuavoNo client: a process-wide singleton, held in the inherited
 * sharedInstance, bound to the hosting QuavoNoService. It turns client events such as login and
 * station-list results into broadcasts limited to this package, and shows a status-bar
 * notification. It watches connectivity and warns when the Direct proxy mode is set while only
 * cellular data is available. It also maps between default SharedPreferences and Config. The
 * two-argument getInstance must run before the no-argument one, which only returns whatever
 * sharedInstance holds and can return null. The software tag is generated once, kept in a private
 * file and cached in memory.
 */
package org.quavono.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TransportInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.aware.WifiAwareNetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;

import org.quavono.client.AudioHandler;
import org.quavono.client.CQClient;
import org.quavono.client.Config;
import org.quavono.client.QuavoNoApp;
import org.quavono.client.LocalizedStrings;
import org.quavono.client.StationEntry;
import org.quavono.web.ITUPrefix;

public class QuavoNoAppAndroid extends QuavoNoApp {
	
	private static final String LOG_TAG = "QuavoNoAppAndroid";

	/**
	 * Used for system services, broadcasts, preferences, strings and file storage; getInstance
	 * with arguments replaces it on an existing instance.
	 */
	private QuavoNoService rootService;
	/**
	 * Created without a Looper, so it binds to the Looper of the thread that builds this object;
	 * postToMainThread reaches the main thread only if construction happened there.
	 */
	private Handler handler = new Handler();
	
    public static final String PACKAGE_NAME = "org.quavono.android";
	public static final String PREFS_NAME = "QuavoNoPrefs";
	
	/**
	 * Read once at class load: level 0 enables neither flag, 1 enables WARN, 2 or more enables
	 * WARN and DEBUG.
	 */
	public static int LOGLEVEL = QuavoNo.LOGLEVEL;
	public static boolean WARN = LOGLEVEL > 0;
	public static boolean DEBUG = LOGLEVEL > 1; 
	
	/**
	 * Assigned only by setUpNetworkStatusMessages on API 23 and later; while null,
	 * isOnCellularOnly returns false.
	 */
	private ConnectivityManager connectivityManager;

	private static final String TAG = "QuavoNoAppAndroid";
	
    private static final String SOFTWARE_TAG_PAD = "xxxxxxxxxxxxxxxxxxxxxx";
    private static final int SOFTWARE_TAG_LENGTH = 22;
    /**
     * The base text has 20 characters, so 22 - 20 = 2 pad characters are appended, giving a
     * 22-character tag like generated ones.
     */
    private static final String SUBSTITUTE_SOFTWARE_TAG = "UnknownAndroidDevice" + SOFTWARE_TAG_PAD.substring(0, SOFTWARE_TAG_LENGTH - "UnknownAndroidDevice".length());

    /**
     * Caches the result of getSoftwareTag for the life of this instance.
     */
    private String softwareTag = null;


	/**
	 * rootService must be set before setUpNetworkStatusMessages, which skips registration when it
	 * is null; sharedInstance is published before registration starts.
	 */
	private QuavoNoAppAndroid(QuavoNoService rootService, UIControllerAndroid uiController) {
		this.rootService = rootService;
		this.uiController = uiController;
		sharedInstance = this;
		setUpNetworkStatusMessages();
	}
	
	/**
	 * Later calls keep the same object and only swap service and controller; the network callback
	 * stays registered through the ConnectivityManager obtained from the first service.
	 */
	public static QuavoNoAppAndroid getInstance(QuavoNoService rootService, UIControllerAndroid uiController) {
		if (sharedInstance == null)
			sharedInstance = new QuavoNoAppAndroid(rootService, uiController);
		else {
			((QuavoNoAppAndroid)sharedInstance).rootService = rootService;
			((QuavoNoAppAndroid)sharedInstance).uiController = uiController;
		}
		return (QuavoNoAppAndroid)sharedInstance;
	}
	
	public static QuavoNoAppAndroid getInstance() {
		return (QuavoNoAppAndroid)sharedInstance;
	}
	
	public void logMessage(String message) {
		Log.i(TAG, message);
	}
	
	public void logDebugMessage(String message) {
		// Info messages are always logged; debug messages only when LOGLEVEL is above 1.
		if (DEBUG)
			Log.d(TAG, message);
	}

	public void postToMainThread(Runnable runnable) {
		handler.post(runnable);
	}
	
	@Override
	protected boolean isNetworkUp() {
		return super.isNetworkUp();
	}

	@Override
	public void loginComplete(boolean result, String message) {
		// The base class handles the result first; the broadcast then carries success and message
		// extras, and setPackage keeps it within this app.
		super.loginComplete(result, message);
		Intent intent = new Intent("org.quavono.android.LOGIN_COMPLETE").setPackage(PACKAGE_NAME);
		intent.putExtra("success", result);
		intent.putExtra("message", message);
		rootService.sendBroadcast(intent);

		// Failed logins leave any existing notification unchanged.
		if (result) {
			// Display a notification in the notification area
			setTaskbarNotification();
		}
	}
	
	/*
	 *  Display (or update) a notification in the notification area
	 */
	@SuppressLint("InlinedApi")
	void setTaskbarNotification() {
		// With notifications disabled nothing is shown or updated; any failure below is logged and
		// not passed to callers.
		if (getConfig().isTaskbarNotifications()) {
			try {
				NotificationManager notificationManager = (NotificationManager)rootService.getSystemService(Context.NOTIFICATION_SERVICE);
				
				// The icon to be displayed in the status bar
				int icon = R.drawable.icon_notification;
		
				// The text that flows by in the status bar when intent is being added.
				CharSequence tickerText = getLocalizedStrings().NOTIFICATION_TICKER_TEXT;

				// The time to be stored
				long when = System.currentTimeMillis();

				Context context = rootService.getApplicationContext();
				CharSequence contentText;
				// While in a QSO the text names the first peer's callsign; otherwise it names the
				// user's own callsign from Config.
				if (isInQSO() && getPeerList().getPeerList().get(0) != null) {
					// add attributes if connected to peer
					contentText = String.format(getLocalizedStrings().NOTIFICATION_CONTENT_TEXT_CONNECTED,
							getPeerList().getPeerList().get(0).getCallsign());
				} else
					contentText = String.format(getLocalizedStrings().NOTIFICATION_CONTENT_TEXT, getConfig().getMyCall());
				Intent notificationIntent = new Intent(context, QuavoNo.class);
				// Tapping the notification opens the QuavoNo activity; FLAG_IMMUTABLE keeps the
				// intent from being changed by others.
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		
				Notification notification = new NotificationCompat.Builder(rootService, "ELNotifyChannel")
				.setContentIntent(contentIntent)
				.setSmallIcon(icon)
				.setTicker(tickerText)
				.setWhen(when)
				.setAutoCancel(true)
				.setContentTitle("QuavoNo")
				.setOngoing(false)
				.setPriority(Notification.PRIORITY_LOW)
				.setContentText(contentText).build();
		
				// Reusing the same ID replaces the previous notification instead of adding another
				// one.
				notificationManager.notify(QuavoNoService.TASK_BAR_NOTIFICATION_ID, notification);
			}
			catch (Throwable e) {
				logMessage("setTaskbarNotification: " + e.toString());
			}
		}		
	}

	/**
	 * True only when the active network has cellular transport and no Wi-Fi transport; for example
	 * LTE alone gives true, LTE plus Wi-Fi gives false. Below API 23, or with no manager, no
	 * active network or no capabilities, it returns false.
	 */
	public boolean isOnCellularOnly() {
		boolean cellularOnly = false;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (connectivityManager != null) {
					android.net.Network activeNetwork = connectivityManager.getActiveNetwork();
							
					NetworkCapabilities nwCapabilities = null;
					if (activeNetwork != null)
						nwCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
					if (nwCapabilities != null) {
						// On API 29 and later the transport info and signal strength are logged
						// only and do not affect the result.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							TransportInfo tInfo = nwCapabilities.getTransportInfo();
							if (tInfo instanceof WifiAwareNetworkInfo)
								Log.i(TAG, "WiFi info: " + tInfo.toString());
							else if (tInfo instanceof WifiInfo)
								Log.i(TAG, "WiFi info: " + tInfo.toString());
							Log.d(TAG, "Transport signal strength: " + nwCapabilities.getSignalStrength());
						}
						boolean wifiNetwork = nwCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
						boolean cellularNetwork = nwCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
						if (cellularNetwork && !wifiNetwork)
							cellularOnly = true;
					}
				}
		}
		return cellularOnly;
	}

	/**
	 * The message text is fixed English, not taken from LocalizedStrings; receivers read it from
	 * the message extra.
	 */
	public void showDirectCellularAlert() {
		Intent networkIntent = new Intent("org.quavono.android.NETWORK_ALERT").setPackage(PACKAGE_NAME);
		networkIntent.putExtra("message", "The Direct network mode cannot be used with a Cellular connection.\n\nIn the QuavoNo app settings, please choose a different connection type, such as Relay or Public Proxy.");
		rootService.sendBroadcast(networkIntent);
	}
	
	@SuppressLint("Deprecation")
	public void setUpNetworkStatusMessages() {
        final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
            }

            @Override
            public void onLost(Network network) {
            	super.onLost(network);
            }

			@Override
			public void onCapabilitiesChanged(Network network, NetworkCapabilities nwCapabilities) {
				super.onCapabilitiesChanged(network, nwCapabilities);
				boolean wifiNetwork = nwCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
				boolean cellularNetwork = nwCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
				if (cellularNetwork && !wifiNetwork) {
					Config config = getConfig();
					// getConfig can be null before a configuration has been loaded, in which case
					// no alert is sent.
					if (config != null && config.getConfiguredProxyMode() == Config.eProxyType.ELPROXY_TYPE_DIRECT) {
						showDirectCellularAlert();
					}
				}
			}
        };
		if (rootService != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			connectivityManager = (ConnectivityManager) rootService.getSystemService(Context.CONNECTIVITY_SERVICE);
			try {
				// Matches networks that provide internet over Wi-Fi or cellular, so
				// onCapabilitiesChanged sees both kinds of transport.
				NetworkRequest request = new NetworkRequest.Builder()
						.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
						.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
						.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
						.build();
				connectivityManager.requestNetwork(request, networkCallback);
			}
			catch (SecurityException se) {
				logDebugMessage("requestNetwork() failed: " + se.toString());
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	@Override
	public void stationListComplete(boolean result) {
		super.stationListComplete(result);
		// Same pattern as loginComplete but carries only the success flag.
		Intent intent = new Intent("org.quavono.android.STATION_LIST_COMPLETE");
		intent.setPackage(PACKAGE_NAME);
		intent.putExtra("success", result);
		rootService.sendBroadcast(intent);
	}

	/*
	 *  Retrieve an anonymous identifier for this Android device, to be used as the "software tag" in the El protocol.
	 *  Currently it would be a "Globally Unique Identifier"
	 *  
	 * (non-Javadoc)
	 * @see org.quavono.client.QuavoNoApp#getSoftwareTag()
	 */
	@SuppressLint("HardwareIds")
	public String getSoftwareTag() {
		// After the first call the cached tag, or the fallback, is returned without touching the
		// file again.
		if (softwareTag != null)
			return softwareTag;
		try {
		File guidFile = new File(rootService.getApplicationContext().getFilesDir(), "stg-guid");
		// The tag is the first line of the file; an empty file makes readLine return null, so a
		// new tag is generated and written.
		if (guidFile.exists()) {
			BufferedReader reader = new BufferedReader(new FileReader(guidFile));
			try {
				softwareTag = reader.readLine();
			} finally {
				reader.close();
			}
		}
		if (softwareTag == null) {
			// A UUID string has 36 characters; removing the 4 hyphens leaves 32 hex digits, and
			// the first 22 are kept.
			String guid = UUID.randomUUID().toString();
			// Make it suitable to be an ELProtocol SoftwareTag (which has a restrictive character set)
			guid = guid.replace("-", "");
			if (guid.length() > SOFTWARE_TAG_LENGTH)
				softwareTag = guid.substring(0,SOFTWARE_TAG_LENGTH);
			else softwareTag = guid; // this case will never occur; the first 22 hexadecimal digits are unique enough
			// Persist the GUID we just generated
			BufferedWriter writer = new BufferedWriter(new FileWriter(guidFile));
			try {
				writer.write(softwareTag);
			} finally {
				writer.close();
			}
		}
        } catch(Throwable t) {
            // Any read or write failure sets the fallback tag, which is then cached, so later
            // calls do not retry.
            Log.w("QuavoNoAppAndroid", "Cannot get device ID: " + t.toString());
            softwareTag = SUBSTITUTE_SOFTWARE_TAG;
        }
		return softwareTag;
	}
	
	String getDeviceName() {
		  String manufacturer = Build.MANUFACTURER;
		  String model = Build.MODEL;
		  // When both values are present the result joins them with a space, for example "Acme
		  // X1".
		  if (manufacturer == null || model == null)
			  return "Android";
		  return manufacturer + " " + model;
	}

	protected String getStationInfo() {
		Config config = getConfig();
		// Lines are separated with \r: station label and callsign, then name, a blank line,
		// location, a blank line, then the info message built from callsign, manufacturer, model
		// and Android release.
		return String.format("%s %s\r%s\r\r%s", rootService.getString(R.string.station), config.getMyCall(), config.getName(), config.getLocation())
				+ "\r\r" + rootService.getString(R.string.station_info_message, config.getMyCall(), Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE);
	}
	
	/**
	 * Uppercases with Locale.ENGLISH so the device locale cannot change letters, trims, then
	 * removes one trailing -L or -R; " ab1cd-l " becomes "AB1CD". The argument must not be null.
	 */
	public static String stripCallsignSuffix(String callsign) {
		callsign = callsign.toUpperCase(Locale.ENGLISH).trim();
		if (callsign.endsWith("-L") || callsign.endsWith("-R"))
			callsign = callsign.substring(0, callsign.length() - 2);
		return callsign;
	}
	
	public void setVolumeControlStreamForActivity(Activity activity) {
		Config config = getConfig();
        // "media" or "music" selects the music stream; any other value, or no config, selects the
        // voice-call stream.
        activity.setVolumeControlStream(
        		(config != null && ("media".equals(config.getAudioStream()) || "music".equals(config.getAudioStream())))
        		? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);
	}

	@Override
	protected Config loadConfig() {
		// Builds a fresh Config on each call from default SharedPreferences; missing keys fall
		// back to the defaults given here.
		Config config = new Config();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(rootService);
		// Station identity
		String myCall = settings.getString("myCall", null);
		config.setMyCall(myCall != null ? QuavoNoAppAndroid.stripCallsignSuffix(myCall) : myCall);
		config.setPassword(settings.getString("password", ""));
		config.setLocation(settings.getString("location", getDeviceName() + " User"));
		// Each load also starts the languages and countries fetches; their callbacks only log the
		// outcome.
		CQClient.getInstance(rootService).fetchLanguagesList(new CQClient.JSONFetchStatus() {

			@Override
			public void onFetchComplete() {
				if (DEBUG) Log.d(TAG, "CQClient fetched languages list");
			}

			@Override
			public void onFetchError(String error) {
				Log.d(TAG, "CQClient failed to fetch languages list: " + error);
			}

		});
		ITUPrefix.getInstance(rootService).fetchCountriesList(new ITUPrefix.FetchStatus() {

			@Override
			public void onFetchComplete() {
				if (DEBUG) Log.d(TAG, "ITUPrefix fetched countries list");
			}

			@Override
			public void onFetchError(String error) {
				Log.d(TAG, "ITUPrefix failed to fetch countries list: " + error);
			}

		});
		
		// Station settings
		config.setName(settings.getString("name", getDeviceName() + " User"));
		config.setProxy(settings.getString("proxy", null));
		
		// Network proxy settings
		String proxyMode = settings.getString("proxy_mode_int", Integer.toString(Config.getIntForProxyType(Config.eProxyType.ELPROXY_TYPE_RELAY)));
		if (DEBUG) Log.d(TAG, "loadConfig(): Proxy mode preference is " + proxyMode);
		// 3 is passed to getProxyTypeForInt only when the stored text is not a number.
		int proxyModeInt = 3;
		try {
			proxyModeInt = Integer.parseInt(proxyMode);
		}
		catch (NumberFormatException e) {
		    e.printStackTrace();
		}
		config.setConfiguredProxyMode(Config.getProxyTypeForInt(proxyModeInt));
		// Replaces the value set from the proxy key above, so proxyHost decides the final proxy
		// host.
		config.setProxy(settings.getString("proxyHost", null));
		config.setpProxyPW(settings.getString("proxyPassword", "PUBLIC"));
		// If the stored port is empty or not a number, 8100 is used.
		int proxyPort = 8100;
		try {
			proxyPort = Integer.parseInt(settings.getString("proxyPortNum", "8100"));
		}
		catch (NumberFormatException e) {
		    e.printStackTrace();
		}
		config.setProxyPort(proxyPort);

		// Audio settings
		config.setEndRXSound(settings.getBoolean("endRXSound", false));
		config.setTxSound(settings.getBoolean("txSound", false));
		config.setTextSound(settings.getBoolean("textSound", false));
		config.setTaskbarNotifications(settings.getBoolean("taskbarNotifications", false));
		config.setDedicatedTXScreen(settings.getBoolean("dedicatedTXScreen", false));
		config.setSortFavorites(settings.getBoolean("sortFavorites", true));
		config.setAppSounds(settings.getBoolean("appSounds", true));
		
		// Stored as comma-joined text; empty pieces are skipped, so "A,B," gives A then B, and an
		// empty string gives an empty list.
		String favoritesListStr = settings.getString("favoritesList", "");
		Stack<String> favoritesList = new Stack<String>();
		String[] favorites = favoritesListStr.split(",");
		for (String favorite : favorites) {
			if (favorite.length() > 0)
				favoritesList.add(favorite);
		}
		config.setFavoritesList(favoritesList);

		String recentsListStr = settings.getString("recentsList", "");
		// Only the callsign is restored for each recent station; other StationEntry fields keep
		// their defaults.
		Stack<StationEntry> recentsList = new Stack<StationEntry>();
		String[] recentCallsigns = recentsListStr.split(",");
		for (String callsign : recentCallsigns) {
			if (callsign.length() > 0) {
				StationEntry se = new StationEntry();
				se.callsign = callsign;
				recentsList.add(se);
			}
		}
		config.setRecentsList(recentsList);
		
		// Any value other than the Bluetooth or handset names, including the default, selects the
		// speaker.
		String audioPath = settings.getString("audioPath", AudioHandler.elAudioPath.AUDIO_PATH_SPEAKER.toString());
		if (audioPath.equals(AudioHandler.elAudioPath.AUDIO_PATH_BLUETOOTH.toString()))
			config.setAudioPath(AudioHandler.elAudioPath.AUDIO_PATH_BLUETOOTH);
		else if (audioPath.equals(AudioHandler.elAudioPath.AUDIO_PATH_HANDSET.toString()))
			config.setAudioPath(AudioHandler.elAudioPath.AUDIO_PATH_HANDSET);
		else
			config.setAudioPath(AudioHandler.elAudioPath.AUDIO_PATH_SPEAKER);
		
		config.setAudioStream(settings.getString("audio_stream", "music"));

		String micGainStr = settings.getString("mic_gain_int", "0");
		// Unparseable text leaves the mic gain shift at whatever the new Config already holds.
		try {
			config.setMicGainShift(Integer.parseInt(micGainStr));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// CQ node types
		Set<String> elNodeTypes = settings.getStringSet("cq_node_types", null);
		// A missing or empty set selects the types U, L and R.
		if (elNodeTypes == null || elNodeTypes.size() == 0)
			config.setCqNodeTypes(new String[] { "U", "L", "R" });
		else
			config.setCqNodeTypes(elNodeTypes.toArray(new String[0]));
		
		// CQ countries
		Set<String> countryCodes = settings.getStringSet("cq_countries", null);
		// A missing or empty set, or one containing "*", is stored as an empty array.
		if (countryCodes == null || countryCodes.size() == 0 || countryCodes.contains("*"))
			config.setCqCountryCodes(new String[0]);
		else
			config.setCqCountryCodes(countryCodes.toArray(new String[0]));
		
		// CQ languages
		Set<String> isoLangCodes = settings.getStringSet("cq_languages", null);
		if (isoLangCodes == null || isoLangCodes.size() == 0)
			config.setCqLanguageCodes(new String[] { "en" });
		else
			config.setCqLanguageCodes(isoLangCodes.toArray(new String[0]));
		
		// CQ skip recent repeater users
		boolean shouldSkipRecentRptrs = settings.getBoolean("cq_skip_recent_qsos", true);
		// Skips Config.NUM_RECENT_QSOS_FOR_CQ recent QSOs when enabled, and none when disabled.
		if (shouldSkipRecentRptrs)
			config.setCqNumLastQSOsToSkip(Config.NUM_RECENT_QSOS_FOR_CQ);
		else
			config.setCqNumLastQSOsToSkip(0);

		return config;
	}

	@Override
	protected void saveConfig(Config config) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(rootService);
		if (DEBUG) Log.d(TAG, "saveConfig(): config.getConfiguredProxyMode() == " + config.getConfiguredProxyMode().toString());
		SharedPreferences.Editor editor = settings.edit();
		// Station identity
		editor.putString("myCall", config.getMyCall());
		String cfgPassword = config.getPassword();
		// Ensure the EL password is uppercase, otherwise the user won't be able to log in!
		editor.putString("password", cfgPassword != null ? cfgPassword.toUpperCase(Locale.ENGLISH) : cfgPassword);
		
		Stack<String> favoritesList = config.getFavoritesList();
		StringBuffer favoritesListStr = new StringBuffer();
		// Each entry gets a trailing comma, which loadConfig's empty-piece check absorbs when
		// reading back.
		for (String favorite : favoritesList) {
			favoritesListStr.append(favorite).append(",");
		}
		editor.putString("favoritesList", favoritesListStr.toString());

		Stack<StationEntry> recentsList = config.getRecentsList();
		StringBuffer recentsListStr = new StringBuffer();
		for (StationEntry stationEntry : recentsList) {
			recentsListStr.append(stationEntry.callsign).append(",");
		}
		editor.putString("recentsList", recentsListStr.toString());
		
		// Audio path
		editor.putString("audioPath", config.getAudioPath().toString());

		// commit writes synchronously on the calling thread before returning.
		editor.commit();
	}
	
	public LocalizedStrings getLocalizedStrings() {
		// Strings come from the Android resources of the current rootService.
		return AndroidLocalizedStrings.getInstance(rootService);
	}
}
