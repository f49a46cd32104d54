/*
 * Tracks Bluetooth availability and routes the app's audio to a Bluetooth headset over SCO through
 * one shared instance. initialize stores the activity and must run first with Bluetooth allowed,
 * because startAudio and stopAudio return early until fInitialized is set, and the other audio
 * methods need the stored activity. useBluetooth switches SCO routing and registers or removes a
 * receiver for vendor headset events, whose TALK argument starts or stops transmitting through the
 * service from QuavoNo.getService. onScoAudioStateChanged moves output between SCO and the
 * speakerphone as the SCO link connects, disconnects or fails.
 */
package org.quavono.android;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import org.quavono.client.QuavoNoApp;

@SuppressWarnings("deprecation")

public class BluetoothManager {

	/**
	 * Result of initialize; NOT_SUPPORTED is also returned when Bluetooth is disallowed or when
	 * any throwable occurs while querying the adapter.
	 */
	enum eBluetoothStatus {
		BLUETOOTH_NOT_SUPPORTED,
		BLUETOOTH_NOT_YET_ENABLED,
		BLUETOOTH_ENABLED
	}

	public final static int REQUEST_ENABLE_BT = -6397;

	private final static String TAG = "BluetoothManager";
	/**
	 * WARN holds for LOGLEVEL above 0 and DEBUG for above 1; both are computed once at class load,
	 * so changing LOGLEVEL later does not update them.
	 */
	public static int LOGLEVEL = QuavoNo.LOGLEVEL;
	public static boolean WARN = LOGLEVEL > 0;
	public static boolean DEBUG = LOGLEVEL > 1;
	
	private Activity activity;
	private boolean fInitialized;										// Wurde initialize() bei erlaubtem Bluetooth aufgerufen?
	private boolean fUsingBluetoothAudio;								// Verwendet die App gegenwärtig Audio via Bluetooth?

	/**
	 * Static so that a later call can unregister the receiver registered by an earlier call; null
	 * means none is registered.
	 */
	static BroadcastReceiver headsetEventReceiver;
	
	/**
	 * Created eagerly, and the private constructor leaves getInstance as the only way to obtain an
	 * instance.
	 */
	private static BluetoothManager instance = new BluetoothManager();
	
	// -------------------------------------------------------------------------

	private static boolean fAllowBluetooth = true;
	
	private BluetoothManager() {		
	}
	
	/**
	 * Stores the activity even when Bluetooth is disallowed, so useBluetooth and
	 * onScoAudioStateChanged work afterwards while startAudio and stopAudio still do nothing.
	 */
	public eBluetoothStatus initialize(Activity amainActivity) {
		
		activity = amainActivity;
		
		if (!fAllowBluetooth) {
			return eBluetoothStatus.BLUETOOTH_NOT_SUPPORTED;
		}

		// Set before the adapter is queried, so it stays true when the adapter is missing,
		// disabled or throws; only the disallowed path leaves it false.
		fInitialized = true;
		try {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			
			if (mBluetoothAdapter == null) {
				if (DEBUG) Log.d(TAG, "initialize(): Bluetooth not supported");
				return eBluetoothStatus.BLUETOOTH_NOT_SUPPORTED;
			}
	
			// Check whether Bluetooth is enabled.
		
			if (!mBluetoothAdapter.isEnabled()) {
				if (DEBUG) Log.d(TAG, "initialize(): Bluetooth not (yet) enabled");
				return eBluetoothStatus.BLUETOOTH_NOT_YET_ENABLED;
			}
			
			if (DEBUG) Log.d(TAG, "initialize(): Bluetooth already enabled");
			return eBluetoothStatus.BLUETOOTH_ENABLED;
			
		} catch (Throwable th) { 
			// Catching Throwable maps any failure, errors included, to NOT_SUPPORTED instead of
			// letting it propagate.
			Log.e(TAG, th.toString(), th);
			return eBluetoothStatus.BLUETOOTH_NOT_SUPPORTED;
		}
	}

	/**
	 * Queries the adapter on every call, independent of initialize; a missing adapter or any
	 * throwable yields false.
	 */
	public boolean isEnabled() {
		
		try {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter != null)
				return mBluetoothAdapter.isEnabled();
			
		} catch (Throwable th) {
		}
		
		return false;
	}
		
	/**
	 * Meldet einen BroadcastReceiver fuer herstellerspezifische Headset-Ereignisse ab und bei Bedarf
	 * neu an. Das TALK-Ereignis des Headsets startet bzw. stoppt das Senden, sofern die Einstellung
	 * "pttButton" gesetzt ist.
	 * 
	 * @param acontext Context fuer An-/Abmeldung des Receivers
	 * @param enable   Receiver anmelden (true) oder nur abmelden (false)
	 */
	public void setUpHeadsetListener(Context acontext, boolean enable) {
		
		if (DEBUG) {
			Log.d(TAG, "setUpHeadsetListener("+enable+")");
		}
		
		// Company-ID 85 (0x55) im Kategorie-Namen
		IntentFilter headsetFilter = new IntentFilter("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");
		// Only vendor events carrying this company-ID category pass the filter; events with other
		// category IDs never reach the receiver.
		headsetFilter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
		
		// Abmelden
		if (headsetEventReceiver != null) {
			// unregisterReceiver throws IllegalArgumentException for a receiver not registered
			// with this context; it is ignored so the reference is still cleared.
			try {
				acontext.unregisterReceiver(headsetEventReceiver);
			} catch (IllegalArgumentException e) {
				// Receiver war nicht (mehr) registriert
			}
			headsetEventReceiver = null;
		}
		
		// With enable false the call only removes the old receiver.
		if (!enable)
			return;
		
		// Anmelden
		headsetEventReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
				// The preference is read on every event, so toggling pttButton takes effect
				// without registering the receiver again.
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
				boolean pttButtonPref = sharedPref.getBoolean("pttButton", false);		
					
				Log.d(TAG, "Bluetooth device command received: "+
						intent.getStringExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD));
	
			    String command = intent.getStringExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD);
			    int type = intent.getIntExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD_TYPE, 0);
			    // Only a SET of "+XEVENT" with exactly two arguments, a String key and an Integer
			    // value, is acted on; any other event is logged and dropped.
			    if ("+XEVENT".equals(command) && type == BluetoothHeadset.AT_CMD_TYPE_SET) {		// AT-Befehlstyp SET
			        Object[] args = (Object[]) intent.getExtras().get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
			        if (args != null && args.length == 2 && args[0] instanceof String && args[1] instanceof Integer) {
	
			            if (pttButtonPref) {
				            String key = (String) args[0];
				            if ("TALK".equals(key)) {
				                int value = (Integer) args[1];
								Log.d(TAG, "Bluetooth TALK command received: "+value);
				                // Example: args {"TALK", 1} calls startTX, while {"TALK", 0} or
				                // any other integer calls stopTX.
				                if (value == 1) {
				                	startTX(context);
				                } else {
				                	stopTX(context);
				                }
				            } 
   
			            }
			        }
			    }
			}
		};
		
		// The receiver is exported so that broadcasts sent from other processes can reach it.
		ContextCompat.registerReceiver(acontext, headsetEventReceiver, headsetFilter, 
        		ContextCompat.RECEIVER_EXPORTED); 				// Receiver ist 'exported'
	}
	
	/**
	 * Stops transmitting only when a service exists, is logged in and reports QSO_STATE_BUSY;
	 * otherwise the event has no effect.
	 */
	private static void stopTX(Context context) {
			
        QuavoNoService service = QuavoNo.getService();
        if (service != null && service.isLoggedIn()) {
            if (service.getQSOState() == QuavoNoApp.eQSOState.QSO_STATE_BUSY) {
            	service.stopTransmitting();
            }
        }		
	}
	
	/**
	 * Uses the same guard as stopTX: a logged-in service in QSO_STATE_BUSY.
	 */
	private static void startTX(Context context) {
		
        QuavoNoService service = QuavoNo.getService();
        if (service != null && service.isLoggedIn()) {
            if (service.getQSOState() == QuavoNoApp.eQSOState.QSO_STATE_BUSY) {
            	service.startTransmitting();
            }
        }
	}
			
	/**
	 * Routing der Audio-Ausgabe auf Bluetooth-Geraet
	 */
	public void startAudio() {
		
		if (DEBUG) {
			Log.d(TAG, "startAudio()");
		}
		
		// Does nothing until initialize has run with Bluetooth allowed.
		if (!fInitialized || activity == null)
			return;
		
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager == null) {
			return;
		}
		
		// Speakerphone is switched off before SCO starts so output goes to the headset instead of
		// the loudspeaker.
		audioManager.setSpeakerphoneOn(false);
	
        // A failure to start SCO is only logged; setBluetoothScoOn(true) still runs afterwards.
        try {
        	if (DEBUG) {
        		Log.d(TAG, "startAudio(): startBluetoothSco()");
        	}
            audioManager.startBluetoothSco();
        } catch (Exception e) {
        	Log.e(TAG, e.toString(), e);
        }		
		audioManager.setBluetoothScoOn(true);
	}
	
	/**
	 * Routing der Audio-Ausgabe weg vom Bluetooth-Geraet
	 */
	public void stopAudio() {
		
		if (DEBUG) {
			Log.d(TAG, "stopAudio()");
		}
		
		if (!fInitialized || activity == null)
			return;

		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);		
		if (audioManager == null) {
			return;
		}
		
		// Clears the SCO routing flag before stopping the link, the reverse order of startAudio.
		audioManager.setBluetoothScoOn(false);
		
        try {
        	if (DEBUG) {
        		Log.d(TAG, "stopAudio(): stopBluetoothSco()");
        	}
            audioManager.stopBluetoothSco();
        } catch (Exception e) {
        	Log.e(TAG, e.toString(), e);
        }       		
	}
	
	/**
	 * Ueber den Inhalt des Settings Bluetooth (evtl. Headset) verwenden/nicht verwenden
  	 */
	public void useBluetooth(boolean enable) {

		if (DEBUG) {
			Log.d(TAG, "useBluetooth("+enable+")");
		}

		// Needs only a stored activity, not fInitialized, so it also runs after initialize
		// returned NOT_SUPPORTED.
		if (activity == null) {
			return;
		}
		
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);		
		if (audioManager == null) {
			return;
		}
		
		// Enabling switches SCO routing on and registers the headset listener but does not call
		// startBluetoothSco; starting the link is left to startAudio.
		if (enable) {
			audioManager.setSpeakerphoneOn(true);	
			audioManager.setBluetoothScoOn(true);
			audioManager.setSpeakerphoneOn(false);	
			audioManager.setBluetoothScoOn(true);
			
			setUpHeadsetListener(activity, true);
			fUsingBluetoothAudio = true;

		} else {
			// stopAudio runs only when Bluetooth audio was on, so the SCO link is stopped; the
			// routing flag is cleared in either case.
			if (fUsingBluetoothAudio) {
				stopAudio();
			}
			audioManager.setBluetoothScoOn(false);
			
			setUpHeadsetListener(activity, false);
			fUsingBluetoothAudio = false;
		}
	}
	
	/**
	 * Expects an AudioManager SCO_AUDIO_STATE_* value; any other value is ignored.
	 */
	public void onScoAudioStateChanged(int state) {

		if (DEBUG) {
			Log.d(TAG, "onScoAudioStateChanged: "+state);
		}

		if (activity == null)
			return;
		
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);		

		switch (state) {
		// ERROR goes through stopAudio, which does nothing unless initialized, while DISCONNECTED
		// falls back to the speakerphone and CONNECTED routes to the headset.
		case AudioManager.SCO_AUDIO_STATE_ERROR:
			stopAudio();
			break;
		case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
			audioManager.setBluetoothScoOn(false);
			audioManager.setSpeakerphoneOn(true);	
			break;
		case AudioManager.SCO_AUDIO_STATE_CONNECTED:
			audioManager.setSpeakerphoneOn(false);
			audioManager.setBluetoothScoOn(true);
			break;
		default:
			break;
		}
		
	}
	
	// -------------------------------------------------------------------------
	
	public static BluetoothManager getInstance() {
		return instance;
	}

	/**
	 * True after initialize ran with Bluetooth allowed, whatever the adapter state turned out to
	 * be.
	 */
	public boolean isInitialized() {
		return fInitialized;
	}

	/**
	 * Reflects the last useBluetooth call, not the actual SCO link state.
	 */
	public boolean isUsingBluetooth() {
		return fUsingBluetoothAudio;
	}

}
