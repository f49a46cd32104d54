/*
 * Looks up optional Activity and AudioManager methods by reflection once, when the eager singleton
 * is built, and offers wrappers that call them only if they were found. Each wrapper checks its
 * cached Method for null, invokes it on the given target, and catches and debug-logs any
 * exception, so callers never see a failure. This lets code call methods that may be missing on
 * the running platform without linking to them directly. Callers reach it through getInstance().
 */
package org.quavono.android;

import android.app.Activity;
import android.content.ComponentName;
import android.media.AudioManager;
import android.util.Log;

import java.lang.reflect.Method;

public class UplevelMethodHolder {
	private static final String TAG = UplevelMethodHolder.class.getSimpleName();
	public static int LOGLEVEL = QuavoNo.LOGLEVEL;	// 0=no logging, 1=warnings, 2=debug
	public static boolean WARN = LOGLEVEL > 0;
	public static boolean DEBUG = LOGLEVEL > 1;

	/**
	 * Static initializers run in source order, so this instance is built after DEBUG is set;
	 * moving it above the log flags would leave DEBUG false while the constructor logs.
	 */
	private static UplevelMethodHolder obj = new UplevelMethodHolder();
	
	/**
	 * Each cached Method stays null when its lookup fails, and the matching wrapper then does
	 * nothing.
	 */
	private Method activity_overridePendingTransition;
	private Method activity_invalidateOptionsMenu;
	private Method audioManager_registerMediaButtonEventReceiver;
	private Method audioManager_unregisterMediaButtonEventReceiver;
	private Method audioManager_startBluetoothSco;
	private Method audioManager_stopBluetoothSco;

	private UplevelMethodHolder() {

		Method m = null;
		try {
			// looked up by reflection; stays null if the platform lacks it
			m = Activity.class.getDeclaredMethod("overridePendingTransition", new Class[] {
				Integer.TYPE, Integer.TYPE });
			activity_overridePendingTransition = m;
		} catch (Exception ex) {
			if (DEBUG) Log.d(TAG, "activity_overridePendingTransition: " + ex.toString());
		}
		
		try {
			// getDeclaredMethod finds only methods declared by Activity itself, not ones it
			// inherits.
			m = Activity.class.getDeclaredMethod("invalidateOptionsMenu");
			activity_invalidateOptionsMenu = m;
		} catch (Exception ex) {
			if (DEBUG) Log.d(TAG, "activity_invalidateOptionsMenu: " + ex.toString());
		}

		// The four audio lookups share one try block: if one fails, it and the ones after it stay
		// null while the earlier ones keep their values. For example, a missing startBluetoothSco
		// leaves register and unregister set but start and stop null.
		try {
			m = AudioManager.class.getDeclaredMethod("registerMediaButtonEventReceiver", new Class[] { ComponentName.class });
			audioManager_registerMediaButtonEventReceiver = m;
			m = AudioManager.class.getDeclaredMethod("unregisterMediaButtonEventReceiver", new Class[] { ComponentName.class });
			audioManager_unregisterMediaButtonEventReceiver = m;
			m = AudioManager.class.getDeclaredMethod("startBluetoothSco");
			audioManager_startBluetoothSco = m;
			m = AudioManager.class.getDeclaredMethod("stopBluetoothSco");
			audioManager_stopBluetoothSco = m;
		} catch (Exception ex) {
			if (DEBUG) Log.d(TAG, "audioManager method(s): " + ex.toString());
		}

	}

	public void Activity_overridePendingTransition(Activity activity, int enterId, int exitId) {
		if (activity_overridePendingTransition != null) {
			try {
				// The int arguments are autoboxed to Integer. Any failure, including an exception
				// thrown by the target method, is caught and only logged.
				activity_overridePendingTransition.invoke(activity, new Object[] { enterId, exitId });
			} catch (Exception ex) {
				if (DEBUG) Log.d(TAG, "activity_overridePendingTransition: " + ex.toString());
			}
		}
	}

	public void Activity_invalidateOptionsMenu(Activity activity) {
		if (activity_invalidateOptionsMenu != null) {
			try {
				// A method with no parameters is invoked with an empty argument array.
				activity_invalidateOptionsMenu.invoke(activity, new Object[] { });
			} catch (Exception ex) {
				if (DEBUG) Log.d(TAG, "activity_invalidateOptionsMenu: " + ex.toString());
			}
		}
	}

	public void AudioManager_registerMediaButtonEventReceiver(AudioManager audioManager, ComponentName cn) {
		if (audioManager_registerMediaButtonEventReceiver != null) {
			try {
				audioManager_registerMediaButtonEventReceiver.invoke(audioManager, new Object[] { cn });
			} catch (Exception ex) {
				if (DEBUG) Log.d(TAG, "audioManager_registerMediaButtonEventReceiver: " + ex.toString());
			}
		}
	}

	public void AudioManager_unregisterMediaButtonEventReceiver(AudioManager audioManager, ComponentName cn) {
		if (audioManager_unregisterMediaButtonEventReceiver != null) {
			try {
				audioManager_unregisterMediaButtonEventReceiver.invoke(audioManager, new Object[] { cn });
			} catch (Exception ex) {
				if (DEBUG) Log.d(TAG, "audioManager_unregisterMediaButtonEventReceiver: " + ex.toString());
			}
		}
	}

	public void AudioManager_startBluetoothSco(AudioManager audioManager) {
		if (audioManager_startBluetoothSco != null) {
			try {
				audioManager_startBluetoothSco.invoke(audioManager, new Object[] { });
			} catch (Exception ex) {
				if (DEBUG) Log.d(TAG, "audioManager_startBluetoothSco: " + ex.toString());
			}
		}
	}

	public void AudioManager_stopBluetoothSco(AudioManager audioManager) {
		if (audioManager_stopBluetoothSco != null) {
			try {
				audioManager_stopBluetoothSco.invoke(audioManager, new Object[] { });
			} catch (Exception ex) {
				if (DEBUG) Log.d(TAG, "audioManager_stopBluetoothSco: " + ex.toString());
			}
		}
	}

	/**
	 * Every caller shares this one instance and therefore the same resolved methods.
	 */
	public static UplevelMethodHolder getInstance() {
		return obj;
	}

}
