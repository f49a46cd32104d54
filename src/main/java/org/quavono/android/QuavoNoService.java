/*
 * Runs the QuavoNo client inside an Android service: onCreate builds the UI controller and the app
 * instance, and onStart loads config, creates the audio handler and logger and starts the app
 * once, guarded by fStarted. Clients bind and receive QuavoNoBinder, whose getService returns this
 * object. Its public methods check app state before forwarding to theApp, its QSO manager, its
 * link directory or its audio handler. The config field is shared by refreshConfig, setConfig and
 * the save methods, which pass it on to the link directory.
 */
package org.quavono.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.Map;

import org.quavono.client.AddrClient;
import org.quavono.client.AudioHandler;
import org.quavono.client.Config;
import org.quavono.client.QuavoNoApp;
import org.quavono.client.Logger;
import org.quavono.client.PeerList;
import org.quavono.client.StationEntry;

/**
 * Long-running service that owns the single QuavoNoAppAndroid instance. Activities bind to it and
 * get back an QuavoNoBinder. The user-facing methods below only forward to theApp.
 */
public class QuavoNoService extends Service 
{
	private static final String TAG = "QuavoNoService";
	
	/**
	 * onCreate creates this channel, and on Android 8 and later notifications posted on it appear
	 * at low importance.
	 */
	public static final String SERVICE_NOTIFICATION_CHANNEL_ID = "ELNotifyChannel";

	public static int LOGLEVEL = QuavoNo.LOGLEVEL;
	public static boolean WARN = LOGLEVEL > 0;
	public static boolean DEBUG = LOGLEVEL > 1;
	
	// This is the notification ID value used for the persistent notification
	// that is pulled down from the top of the Android control panel whenever
	// QuavoNo is running in the service.
	public static final int TASK_BAR_NOTIFICATION_ID = 0x8000;
	public static final int TASK_BAR_NOTIFICATION_ID2 = 0x8001;
	
	/**
	 * The same binder instance is returned to every bind request.
	 */
	private final IBinder binder = new QuavoNoBinder();
	private QuavoNoAppAndroid theApp;
	/**
	 * Assigned by onStart, refreshConfig, setConfig and saveConfig(Config); until one of these
	 * runs it is null, and so is getConfig's result.
	 */
	private Config config;
	private AudioHandlerAndroid audioHandler;
	private LoggerAndroid logger;
	private UIControllerAndroid uiController;
		
	/**
	 * Passed to config.setRelay on every full startup in onStart.
	 */
	private static final String RELAY_SERVER_HOSTNAME = "relay.quavono.org";
	
	// Set once the app has been started by onStart() or restart(), and
	// cleared again on shutdown.
	private boolean fStarted;
	
	/**
	 * Returns "unknown" when the package lookup fails.
	 */
	public String getAppVersion() {
		PackageInfo pi = null;
		String packageName = getApplicationInfo().packageName;
		try {
			Context context = getApplicationContext();
			PackageManager pm = context.getPackageManager();
			int packageInfoFlags = 0;
			pi = pm.getPackageInfo(packageName,packageInfoFlags);
		}
		catch (PackageManager.NameNotFoundException e) {
			return "unknown";
		}
		return pi.versionName;
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		if (DEBUG) Log.d(TAG, "onBind()");
		return binder;
	}

	@Override
	public void onCreate() 
	{
		if (DEBUG) Log.d(TAG, "onCreate()");
		
		// Look up the package info for logging
		String packageName = getApplicationInfo().packageName;
		try {
			Context context = getApplicationContext();
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			int versionCode = pi.versionCode;
			String versionName = pi.versionName;
			if (DEBUG) Log.d(TAG, "QuavoNo packageInfo versionCode=" + versionCode + " versionName=" + versionName);
		}
		catch ( PackageManager.NameNotFoundException e ) {
			e.printStackTrace();
		}
		
		// We must call the base class implementation
		super.onCreate();
		// Get an instance of the Android specific UI controller
		uiController = new UIControllerAndroid(this);
		// The controller is created first because the app instance is built with it.
		theApp = QuavoNoAppAndroid.getInstance(this,uiController);
		createNotificationChannel(SERVICE_NOTIFICATION_CHANNEL_ID,"ElNotificationChannel","Channel for EL notifications");
	}

	@Override
	public void onDestroy() 
	{
		if (DEBUG) Log.d(TAG, "onDestroy()");
		super.onDestroy();
		
		// Clean up our resources
		theApp.shutdown();
		fStarted = false;
		
		// Kill off the status bar notification
		NotificationManager mgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Only the primary notification id is cancelled here.
		mgr.cancel(TASK_BAR_NOTIFICATION_ID);
	}

	@Override
	public void onRebind(Intent intent) 
	{
		if (DEBUG) Log.d(TAG, "onRebind()");
		super.onRebind(intent);
	}

	@Override
	public void onStart(Intent intent, int startId) 
	{
		if (DEBUG) Log.d(TAG, "onStart()");
		// onStart runs for every start request. The flag limits startup to once until shutdown or
		// onDestroy clears it, or until restart sets it.
		if (!fStarted) {
			// theApp.shutdown runs before each startup, the first one included.
			theApp.shutdown();
			config = theApp.loadConfig();
			config.setRelay(RELAY_SERVER_HOSTNAME);
			audioHandler = new AudioHandlerAndroid(this, null);
			logger = new LoggerAndroid();
			theApp.startup(config, audioHandler, logger);
			fStarted = true;
		}
		super.onStart(intent, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) 
	{
		if (DEBUG) Log.d(TAG, "onUnbind()");
		// Clients unbinding clear the metering handler. The base result, false, means onRebind is
		// not called on a later bind.
		setMeteringHandler(null);
		return super.onUnbind(intent);
	}

	//////////////////////////////////////////////////////////////////////////
	// The internal class declarations are below this point. 
	//////////////////////////////////////////////////////////////////////////
	
	public class QuavoNoBinder extends Binder
	{
		
		// This is the standard way to get a handle to the main QuavoNo service.
		QuavoNoService getService() 
		{
			return QuavoNoService.this;
		}
	}
	
	
	/**
	 * Adds nothing to Logger; onStart passes a new instance of it to theApp.startup.
	 */
	static class LoggerAndroid extends Logger
	{
		
		
	}	// end of QuavoNoService.LoggerAndroid class

	@SuppressWarnings("unused")
	public void shutdown()
	{
		if (DEBUG) Log.d(TAG, "shutdown()");
		// stopSelf ends the started state, but Android destroys the service and runs onDestroy
		// only once no clients are still bound.
		stopSelf();
		fStarted = false;
	}

	/**
	 * Reloads config and hands the same object to both the app and the link directory.
	 */
	public void refreshConfig()
	{
		config = theApp.loadConfig();
		theApp.setConfig(config);
		theApp.getLinkDir().setConfig(config);
		return;
	}
	
	/**
	 * Unlike refreshConfig, this passes cfg only to the link directory; theApp is not given it
	 * here.
	 */
	public void setConfig(Config cfg)
	{
		config = cfg;
		theApp.getLinkDir().setConfig(config);
		return;
	}
	

	public void saveConfig()
	{
		theApp.saveConfig(config);
		return;
	}

	/**
	 * Makes cfg the current config before saving it through the app.
	 */
	public void saveConfig(Config cfg)
	{
		setConfig(cfg);
		theApp.saveConfig(config);
		return;
	}
	
	public void approveIncomingConnection(String callsign, boolean fApprove)
	{
		theApp.getQsoManager().approveIncomingConnection(callsign, fApprove);
	}

	// USER CALLED APP INTERACTION METHODS:

	public Config getConfig()
	{
		return config;
	}

	/**
	 * Returns false when there is no link directory; otherwise returns the link directory's
	 * result.
	 */
	public boolean fetchStationList()
	{
		boolean rc = false;
		AddrClient linkDir = theApp.getLinkDir();	
		if (linkDir != null) {
			rc = linkDir.doStationList(theApp);
		}
		return rc;
	}
	
	public void logon()
	{
		if (theApp.getLinkDir() != null)
			theApp.getLinkDir().doLogin(theApp);
	}
	
	public void logoff()
	{
		if (theApp.getLinkDir() != null)
			theApp.getLinkDir().doLogout();
	}
	
	public boolean isLoggedIn()
	{
		return theApp.isLoggedIn();
	}

	/**
	 * Null when there is no link directory. FragmentFavorites looks up entries in it by callsign.
	 */
	public Map<String,StationEntry> getStationMap()
	{
		Map<String,StationEntry> map = null;
		if (theApp.getLinkDir() != null)
			map = theApp.getLinkDir().getStationMap();
		return map;
	}

	public Map<String,Object> getStationTree()
	{
		if (theApp.getLinkDir() == null) return null;
		return theApp.getLinkDir().getStationTree();
	}

	public void registerNewCallsign(String callsign, String name, String qth,
			String devid, String license)
	{
		theApp.registerNewCallsign(callsign, name, qth, devid, license);
		return;
	}

	/**
	 * Does nothing outside a QSO. Inside one it switches between startTransmitting and
	 * stopTransmitting, which both check the QSO state again.
	 */
	public void toggleTX()
	{
		if (theApp.isInQSO()) {
			if (theApp.isTransmitting())
				stopTransmitting();
			else
				startTransmitting();
		}
		return;
	}

	public void startTransmitting()
	{
		if (theApp.isInQSO()) {
			theApp.transmitting(true);
		}
		return;
	}
	

	public void stopTransmitting()
	{
		if (theApp.isInQSO()) {
			theApp.transmitting(false);
		}
		return;
	}
	
	

	/**
	 * Ignored while a QSO is active, so this method never starts a second connection.
	 */
	public void connectCallsign(String callsign)
	{
		if (!theApp.isInQSO()) {
			theApp.connectPeer(callsign);
		}
		return;
	}

	public void cancelConnectAttempt()
	{
		theApp.abortConnectAttempt();
		return;
	}

	public void disconnect()
	{
		theApp.disconnect();
	}

	public void sendChatText(String text)
	{
		theApp.sendChatText(text);
		return;
	}

	public PeerList getPeerList()
	{
		return theApp.getPeerList();
	}

	public QuavoNoApp.eQSOState getQSOState()
	{
		return theApp.getQSOState();
	}

	public boolean isFavorite(String callsign)
	{
		return theApp.isFavorite(callsign);
	}

	public void addToFavorites(String callsign)
	{
		theApp.addToFavorites(callsign);
		return;
	}

	public void removeFromFavorites(String callsign)
	{
		theApp.removeFromFavorites(callsign);
	}

	public void setAudioPath(AudioHandler.elAudioPath path)
	{
		AudioHandler audioHandler = theApp.getAudioHandler();
		audioHandler.setAudioPath(path);
		return;
	}
	

	/**
	 * Does nothing when the app has no audio handler. Passing null, as onUnbind does, clears the
	 * handler.
	 */
	public void setMeteringHandler(AudioHandler.IMeteringHandler meteringHandler)
	{
		AudioHandler audioHandler = theApp.getAudioHandler();
		if (audioHandler != null)
			audioHandler.setMeteringHandler(meteringHandler);
		return;
	}
	
	
	/**
	 * Sets fStarted so that a later onStart does not run startup again on top of the restarted
	 * app.
	 */
	public void restart()
	{
		if (DEBUG) Log.d(TAG, "restart()");
		theApp.restart();
		fStarted = true;
	}

	// For Android 8 (Oreo) phones, a notification channel must first be created
	// before it can be used.
    private void createNotificationChannel(String id, CharSequence name, String description) {
        // Below API 26 the method creates nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance shows the notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

	
}	// end of QuavoNoService class
