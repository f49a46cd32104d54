/*
 * Shows the transmit screen: the connected peer's callsign and name, a live audio level meter and
 * a running elapsed-time counter. Level readings arrive through showAudioLevel on the caller's
 * thread, are stored in audioLevel and then applied by run() on the main thread via handler. A
 * Timer thread ticks once a second and posts the time text to the main thread through the app
 * object. Touch, the PTT key, onPause, onStop and onDestroy each call stopTransmitting on the
 * service. The broadcast receiver closes the screen when the service reports the end of the QSO or
 * of transmission.
 */
package org.quavono.android;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.quavono.client.AudioHandler;
import org.quavono.client.QuavoNoApp;
import org.quavono.client.Peer;
import org.quavono.client.PeerList;

/**
 * This activity shows the audio level meter along with the name and callsign of the
 * connected station while transmitting.
 *
 */
public class ActivityTransmit extends Activity implements AudioHandler.IMeteringHandler, Runnable {

    /**
     * Log switches come from QuavoNo.LOGLEVEL: above 0 enables warnings, above 1 also enables
     * debug output.
     */
    private static final String TAG = "ActivityTransmit";
    /**
     * WARN and DEBUG are computed once at class initialisation, so assigning LOGLEVEL afterwards
     * does not update them.
     */
    public static int LOGLEVEL = QuavoNo.LOGLEVEL;
    public static boolean WARN = LOGLEVEL > 0;
    public static boolean DEBUG = LOGLEVEL > 1;

	/**
	 * Set by initializeFields and replaced whenever the layout is re-inflated on an orientation
	 * broadcast; run() writes to whichever instance is current.
	 */
	ProgressBar levelMeter;
    /**
     * Latest level handed from showAudioLevel to run(). It is written only while squelch is open,
     * so the meter keeps its last value while squelch is closed.
     */
    int audioLevel;
    /**
     * Created while the activity is constructed on the main thread, so anything posted to it runs
     * on the UI thread.
     */
    Handler handler = new Handler();
    Timer tTransmitTimer;
    QuavoNoBroadcastReceiver receiver;
    /**
     * Wall-clock start of the transmission in milliseconds, set in onCreate and read by every
     * timer tick.
     */
    long transmitStartTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if ( DEBUG ) Log.d(TAG,"onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_transmitscreen);

        // Redirect audio metering updates to this activity
        //
        QuavoNoService el = QuavoNo.getService();
        // Without a running service the meter is never fed and stays at 0.
        if ( el != null ) {
            el.setMeteringHandler(this);
        }

        // Prevent the device from going to sleep while we're transmitting
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

        initializeFields();

        // Register to receive broadcast intents sent by the service
        //
        IntentFilter filter = new IntentFilter();
        filter.addAction("org.quavono.android.QSO_END");
        filter.addAction("org.quavono.android.TRANSMIT_END");
        filter.addAction("org.quavono.android.CHANGE_ORIENTATION");
        receiver = new QuavoNoBroadcastReceiver();
        // Not exported, so broadcasts from other apps are not delivered; onDestroy unregisters it.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Make sure we have permission to record audio
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ) {
                // Request code 1 is the value checked in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            }
        }

        // Create a timer that fires immediately, and then
        // continues firing every second (aka 1Hz)
        //
        transmitStartTime = System.currentTimeMillis();
        // Timer tasks run on the Timer's own background thread, so each tick only builds a
        // Runnable and hands it to the main thread, where views may be touched.
        tTransmitTimer = new Timer();
        tTransmitTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Runnable r = new Runnable() {
                    public void run() {
                        // The view is looked up on every tick rather than cached, so it still
                        // finds the current view after the layout is re-set on an orientation
                        // change.
                        TextView transmitTimer = (TextView)findViewById(R.id.transmitTimer);
                        if ( transmitTimer != null ) {
                            // The cast applies to the millisecond difference before dividing; for
                            // 125400 ms elapsed, nSeconds is 125, nMinutes is 2 and the text reads
                            // 2:05.
                            int nSeconds = (int) (System.currentTimeMillis()-transmitStartTime)/1000;
                            int nMinutes = nSeconds/60;
                            String timerText = String.format("%d:%02d",nMinutes,nSeconds%60);
                            transmitTimer.setText(timerText);
                        }
                    }
                };
                QuavoNoApp app = QuavoNoApp.getInstance();
                app.postToMainThread(r);
            }
        },0,1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // On a grant, input is stopped and started again so capture begins now that recording
            // is allowed; a denial leaves input unchanged.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                QuavoNoApp app = QuavoNoApp.getInstance();
                app.getAudioHandler().stopInput();
                app.getAudioHandler().startInput();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean fUsePttButton = prefs.getBoolean("pttButton", false);
        boolean fUsePttToggle = prefs.getBoolean("pttToggle", false);
        int keyCodePTT = prefs.getInt("pttButtonKeyCode", 0);

        // In toggle mode, pressing the configured PTT key ends transmission and consumes the
        // event; any other key, or PTT with the button option off, falls through to default
        // handling.
        if ( fUsePttButton && keyCode == keyCodePTT && fUsePttToggle ) {
           if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
                QuavoNoService el = QuavoNo.getService();
                if ( el != null ) {
                    el.stopTransmitting();
                }
                return true;
            }
        }

    	return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean fUsePttButton = prefs.getBoolean("pttButton", false);
        boolean fUsePttToggle = prefs.getBoolean("pttToggle", false);
        int keyCodePTT = prefs.getInt("pttButtonKeyCode", 0);

        // Hold-to-talk mode: releasing the PTT key ends transmission. onKeyDown acts only in
        // toggle mode, so each mode reacts to just one key edge.
        if ( fUsePttButton && keyCode == keyCodePTT && ! fUsePttToggle ) {
            if ( event.getAction() == KeyEvent.ACTION_UP ) {
                QuavoNoService el = QuavoNo.getService();
                if ( el != null ) {
                    el.stopTransmitting();
                }
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        if ( DEBUG ) Log.d(TAG,"onResume()");
        super.onResume();
    }

    @Override
    protected void onPause() {
        if ( DEBUG ) Log.d(TAG,"onPause()");
        // Stopping here ends transmission as soon as the screen leaves the foreground, not only
        // when it is destroyed.
        QuavoNoService el = QuavoNo.getService();
        if ( el != null ) {
            el.stopTransmitting();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if ( DEBUG ) Log.d(TAG,"onDestroy()");
        // Without cancelling, the Timer thread would keep posting time updates after the activity
        // is gone.
        if ( tTransmitTimer != null ) {
            tTransmitTimer.cancel();
            tTransmitTimer = null;
        }
        QuavoNoService el = QuavoNo.getService();
        if ( el != null ) {
            el.stopTransmitting();
        }
        if ( receiver != null ) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    /* Receives audio level updates and posts them to the UI thread
     */
    @Override
    public void showAudioLevel(int progress, boolean fSquelchOpen) {
        // Posting this Runnable moves the ProgressBar update onto the UI thread; several posts in
        // a row all read the latest audioLevel.
        if ( fSquelchOpen ) {
            audioLevel = progress;
            handler.post(this);
        }
    }

    /* This method updates the level meter (running on the UI thread)
     */
    public void run() {
        levelMeter.setProgress(audioLevel);
    }

    /**
     * When the activity is started, lock the screen orientation into whatever direction it is now in.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Locking keeps the screen from rotating mid-transmission; layout changes come instead
        // through the CHANGE_ORIENTATION broadcast.
        lockScreenOrientation();
    }
    
    /**
     * When the activity is stopped the service is notified to
     * stop transmitting in case it isn't doing so already
     */
    @Override
    protected void onStop() {
        QuavoNoService el = QuavoNo.getService();
        if ( el != null ) {
            el.stopTransmitting();
        }
    	super.onStop();
        // Finishing here means a transmit screen sent to the background is never resumed; showing
        // it again needs a new launch.
        finish();
    }
    
	/**
	 * Lock the screen orientation to the current orientation.
	 */
	void lockScreenOrientation() {
		// The sensor variants still allow the 180-degree flip within the chosen landscape or
		// portrait orientation.
		if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	/**
	 * Initialize the views on this screen
	 */
	void initializeFields() {

		TextView tvCallsign = (TextView)findViewById(R.id.transmitCallsign);
		TextView tvName = (TextView)findViewById(R.id.transmitName);

        // Display the callsign and name of the node we are connected to and transmitting to
        //
        QuavoNoService el = QuavoNo.getService();
        if ( el != null ) {
            PeerList pl = el.getPeerList();
            if ( pl != null ) {
                List<Peer> peerList = pl.getPeerList();
                // Only the first peer is shown. With no service, no list or an empty list, both
                // text views keep the text the layout gives them.
                if ( peerList != null && peerList.size() > 0 ) {
                    Peer peer = peerList.get(0);
                    tvCallsign.setText(peer.getCallsign());
                    tvName.setText(peer.getName());
                }
            }
        }

        levelMeter = (ProgressBar)findViewById(R.id.volumeLevel);
        // The meter starts at 0 and stays there until the first reading with squelch open.
        levelMeter.setProgress(0);

        // Exit the screen and stop transmitting if the user touches the screen
        //
        findViewById(R.id.transmitscreen).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                QuavoNoService el = QuavoNo.getService();
                if ( el != null ) {
                    el.stopTransmitting();
                }
                finish();
                return true;
            }
        });
	}

    /**
     * This BroadcastReceiver listens for broadcast intents sent by the service
     *
     */
    class QuavoNoBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( action != null ) {

                if ( DEBUG ) Log.d(TAG, "broadcast onReceive(" + action + ")");

                // Either end action closes the screen. An orientation change re-inflates the
                // layout and re-runs initializeFields, so the peer details, meter reference and
                // touch listener are bound to the new views.
                if (action.equals("org.quavono.android.QSO_END")) {
                    finish();
                } else if (action.equals("org.quavono.android.TRANSMIT_END")) {
                    finish();
                } else if (action.equals("org.quavono.android.CHANGE_ORIENTATION")) {
                    setContentView(R.layout.layout_transmitscreen);
                    initializeFields();
                }
            }
        }
    }
}
