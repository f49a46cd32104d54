/*
 * Shows the current QSO on screen: the first peer's callsign and location, the station text,
 * Transmit and End buttons, a receive indicator and an audio level meter. A broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, reacts to QSO, transmit, receive and
 * station text broadcasts by changing the flags and views of this fragment. updateFields
 * recomputes the texts and button states from the service's QSO state and peer list, but writes
 * them to the views only after initializeFields has looked them up. Transmitting either opens
 * ActivityTransmit or marks this screen for transmit with a one-second timer, as the config's
 * dedicated TX screen setting decides. Audio levels arrive through showAudioLevel and reach the
 * meter through the handler, which runs this fragment as a Runnable.
 */
package org.quavono.android;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.quavono.client.AudioHandler;
import org.quavono.client.Config;
import org.quavono.client.QuavoNoApp;
import org.quavono.client.Peer;

/**
 * Implements Runnable so the fragment itself can be posted to the handler to copy the last audio
 * level into the meter.
 */
public class FragmentQSO
        extends Fragment
        implements AudioHandler.IMeteringHandler, Runnable {
    private static final String TAG = "ActivityQSO";

    /**
     * Written by showAudioLevel and read by run(), which always shows the latest level stored.
     */
    int audioLevel;
    /**
     * The no-argument Handler uses the looper of the thread that constructs the fragment, so run()
     * executes on that thread.
     */
    Handler handler = new Handler();
    ProgressBar levelMeter;
    String callsignText;
    String locationText;
    String stationText;
    TextView tvCallsign;
    TextView tvLocation;
    TextView tvInfoText;
    Button buttonTransmit;
    Button buttonEnd;

    // used by BroadcastReceiver
    View rxIndicator;
    QuavoNoBroadcastReceiver broadcastReceiver;

    // used by TX same screen
    long transmitStartTime = 0;

    // TX same screen
    Timer tTransmitTimer;

    // members related to individual preferences
    String textCharsetName;

    /**
     * Copied once when the class loads; DEBUG turns on only for a level of 2 or more, so level 1
     * sets WARN alone.
     */
    public static int LOGLEVEL = QuavoNo.LOGLEVEL;
    public static boolean WARN = LOGLEVEL > 0;
    public static boolean DEBUG = LOGLEVEL > 1;

    final static String SYSTEM_CHARSET_NAME = "ISO-8859-1";

    /**
     * Recomputed by every updateFields call and saved with the instance state.
     */
    boolean fEnableTX;
    boolean fEnableEnd;
    /**
     * Set and cleared by the RECEIVE_BEGIN and RECEIVE_END broadcasts; while true, updateFields
     * keeps Transmit disabled.
     */
    boolean fReceiving = false;

    /**
     * Does nothing when there is no service; otherwise starts or stops transmitting depending on
     * the app's current state.
     */
    void onTransmitButtonClicked() {
        // toggle transmitting, asking for the record permission first if needed
        QuavoNoService service = QuavoNo.getService();
        if (service != null) {
            if (!QuavoNoApp.getInstance().isTransmitting()) {
                // From API 23 on, record permission is granted at run time, so a missing grant
                // triggers a request with code 1, which onRequestPermissionsResult handles,
                // instead of starting.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                        (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
                    String[] requestedPermissions = {Manifest.permission.RECORD_AUDIO};
                    ActivityCompat.requestPermissions(getActivity(), requestedPermissions, 1);
                } else {
                    service.startTransmitting();
                }

            } else {
                service.stopTransmitting();
            }
        }
    }

    /**
     * Timer tasks run on the Timer's own thread, so each tick posts a Runnable to the main thread
     * before it touches any view.
     */
    void startTransmittingOnSameScreen() {
        showTXOnScreen(true);

        // cleanup
        if (tTransmitTimer != null) {
            tTransmitTimer.cancel();
        }

        transmitStartTime = System.currentTimeMillis();
        tTransmitTimer = new Timer();
        tTransmitTimer.scheduleAtFixedRate(new TimerTask() {
                                               public void run() {
                                                   Runnable runnable = new Runnable() {
                                                       public void run() {
                                                           // main GUI
                                                           View view = getView();
                                                           // The view can be gone by the time a tick runs, for
                                                           // example after the fragment's view has been
                                                           // destroyed.
                                                           if (view != null) {
                                                               TextView tvTransmitTimer =
                                                                       (TextView) view.findViewById(R.id.transmitTimer);
                                                               if (tvTransmitTimer != null) {
                                                                   tvTransmitTimer.setVisibility(TextView.VISIBLE);
                                                                   // The millisecond difference is cast to int and then
                                                                   // divided; for 75300 ms this gives 75 seconds, shown
                                                                   // as "1:15".
                                                                   int transmitTimer =
                                                                           (int) (System.currentTimeMillis() -
                                                                                   transmitStartTime) / 1000;
                                                                   tvTransmitTimer.setText(String.format("%d:%02d", transmitTimer / 60, transmitTimer % 60));
                                                               }
                                                           }
                                                       }
                                                   };
                                                   QuavoNoApp.getInstance().postToMainThread(runnable);

                                               }
                                           }, 0,  // no initial delay
                1000); // period in milliseconds
    }

    /**
     * Stops the service's transmission, if there is a service, and then undoes everything
     * startTransmittingOnSameScreen set up.
     */
    void stopTransmittingOnSameScreen() {
        QuavoNoService service = QuavoNo.getService();
        if (service != null) {
            service.stopTransmitting();
        }

        // stop transmitter timer on same screen
        showTXOnScreen(false);

        if (tTransmitTimer != null) {
            tTransmitTimer.cancel();
            // Clearing the reference lets a later start skip cancelling an already cancelled
            // timer.
            tTransmitTimer = null;
        }

        // main GUI
        View view = getView();
        if (view != null) {
            TextView tvTransmitTimer = (TextView) view.findViewById(R.id.transmitTimer);
            if (tvTransmitTimer != null) {
                // GONE, not INVISIBLE, so the timer label takes no layout space when idle.
                tvTransmitTimer.setVisibility(TextView.GONE);
            }
        }

    }

    /**
     * Request code 1 is the one sent by onTransmitButtonClicked; an empty result array or a denial
     * leaves everything unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Audio input is stopped and started again once recording is allowed;
                    // transmitting itself is not started here.
                    QuavoNoApp.getInstance().getAudioHandler().stopInput();
                    QuavoNoApp.getInstance().getAudioHandler().startInput();
                    showTXOnScreen(true);
                }
            }
        }
    }

    /**
     * Does nothing when the fragment has no view; each branch sets the background, meter, button
     * text and End state to one consistent mode.
     */
    private void showTXOnScreen(boolean isTX) {

        // show screen according to transmit state
        View view = getView();
        if (view != null) {
            if (isTX) { // add TX visual cues
                view.setBackground(getContext().getDrawable(R.drawable.solid_color_background_tx));

                if (levelMeter != null)
                    levelMeter.setVisibility(View.VISIBLE);

                if (buttonTransmit != null)
                    buttonTransmit.setText(R.string.buttonTextStopTransmit);

                // End is disabled during transmit, so the QSO cannot be ended from this screen
                // mid-transmission.
                if (buttonEnd != null)
                    buttonEnd.setEnabled(false);

                view.invalidate();
            } else   { // remove TX visual cues
                view.setBackground(getContext().getDrawable(R.drawable.solid_color_background));
                // Any color filter left on the background drawable is removed for the idle look.
                view.getBackground().clearColorFilter();

                if (buttonTransmit != null)
                    buttonTransmit.setText(R.string.buttonTextTransmit);

                if (buttonEnd != null)
                    buttonEnd.setEnabled(true);

                if (levelMeter != null)
                    levelMeter.setVisibility(View.GONE);

                view.invalidate();
            }
        }
    }

    /**
     * initializeFields must run first: it looks up the views and sets fInitialized, without which
     * updateFields computes values but shows nothing.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeFields();
        updateFields();
        // onResume clears this flag again when the screenLockDisable preference is off.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout_qso,container, false);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Called only because onCreate enables the options menu.
        inflater.inflate(R.menu.qso_menu, menu);
    }

    /**
     * Requires getView() to be non-null, so it is called from onViewCreated; the buttons and text
     * views are used without null checks, while the meter and the RX indicator are checked.
     */
    private void initializeFields() {

        tvCallsign = (TextView) getView().findViewById(R.id.callsign);
        tvLocation = (TextView) getView().findViewById(R.id.location);
        tvInfoText = (TextView) getView().findViewById(R.id.infoText);
        // Lets long station text be scrolled inside the info text view.
        tvInfoText.setMovementMethod(new ScrollingMovementMethod());

        levelMeter = (ProgressBar) getView().findViewById(R.id.volumeLevel);
        if (levelMeter != null) {
            levelMeter.setProgress(0);
        }

        buttonTransmit = (Button) getView().findViewById(R.id.buttonTransmit);
        buttonTransmit.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                onTransmitButtonClicked();
            }
        });

        buttonEnd = (Button) getView().findViewById(R.id.buttonEnd);
        buttonEnd.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Ending the QSO goes through the app's disconnect; the screen updates later, when
                // QSO_END arrives.
                QuavoNoAppAndroid.getInstance().disconnect();
            }
        });

        rxIndicator = getView().findViewById(R.id.rxIndicator);

        levelMeter = (ProgressBar) getView().findViewById(R.id.volumeLevel);
        if (levelMeter != null) {
            levelMeter.setProgress(0);
            // The meter stays hidden until showTXOnScreen(true) shows it.
            levelMeter.setVisibility(View.GONE);
        }

        fInitialized = true;
    }

    /**
     * False until initializeFields has run; updateFields checks it before touching any view.
     */
    boolean fInitialized;

    /**
     * The receiver is registered here, not with the view, so it stays active for the fragment's
     * whole life and its handlers must null-check the views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (DEBUG)
            Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // register for broadcast
        IntentFilter filter = new IntentFilter();
        filter.addAction("org.quavono.android.QSO_START");
        filter.addAction("org.quavono.android.QSO_END");
        filter.addAction("org.quavono.android.TRANSMIT_BEGIN");
        filter.addAction("org.quavono.android.TRANSMIT_END");
        filter.addAction("org.quavono.android.RECEIVE_BEGIN");
        filter.addAction("org.quavono.android.RECEIVE_END");
        filter.addAction("org.quavono.android.STATION_TEXT");
        filter.addAction("org.quavono.android.CHANGE_ORIENTATION");

        broadcastReceiver = new QuavoNoBroadcastReceiver();

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
        ContextCompat.registerReceiver(getActivity(), broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // The keys match onSaveInstanceState; updateFields later replaces most of these values,
        // but stationText survives while the QSO is busy, because only the non-busy branches clear
        // it.
        if (savedInstanceState != null) {
            fEnableTX = savedInstanceState.getBoolean("fEnableTX");
            fEnableEnd = savedInstanceState.getBoolean("fEnableEnd");
            stationText = savedInstanceState.getString("stationText");
            callsignText = savedInstanceState.getString("callsignText");
            locationText = savedInstanceState.getString("locationText");
            textCharsetName = savedInstanceState.getString("textCharsetName");
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("fEnableTX", fEnableTX);
        outState.putBoolean("fEnableEnd", fEnableEnd);
        outState.putString("stationText", stationText);
        outState.putString("callsignText", callsignText);
        outState.putString("locationText", locationText);
        outState.putString("textCharsetName", textCharsetName);
    }

    public void onPause() {
        if (DEBUG)
            Log.d(TAG, "onPause");
        super.onPause();
    }

    /**
     * The volume stream is set again in onResume, so it holds after the activity is brought back.
     */
    public void onStart() {
        super.onStart();
        QuavoNoAppAndroid app = QuavoNoAppAndroid.getInstance();
        if (app != null)
            app.setVolumeControlStreamForActivity(getActivity());
    }

    public void onResume() {
        if (DEBUG)
            Log.d(TAG, "onResume");
        super.onResume();

        // set screen flag to disable auto-lock
        Context context = getActivity().getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference defaults to true, so the screen stays on unless the user turns the
        // setting off.
        boolean disableScreenLock =
                prefs.getBoolean("screenLockDisable", true);
        if (disableScreenLock) {
            getActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Refreshes texts and button states from the service's current state.
        updateFields();

        // The meter is this screen's again when it comes back from the transmit screen, or when
        // it is first shown after the QSO_START it could not receive.
        QuavoNoService service = QuavoNo.getService();
        if (service != null && levelMeter != null) {
            service.setMeteringHandler(this);
        }

        QuavoNoAppAndroid app = QuavoNoAppAndroid.getInstance();
        if (app != null) {
            app.setVolumeControlStreamForActivity(getActivity());
        }

        updateFields();
    }

    /**
     * Both flags start false and only the busy branch can turn them on, so any other state leaves
     * Transmit and End disabled.
     */
    private void updateFields() {

        QuavoNoService service = QuavoNo.getService();

        fEnableTX = false;
        fEnableEnd = false;

        if (service != null) {
            QuavoNoApp.eQSOState qsoState = service.getQSOState();
            if (qsoState == QuavoNoApp.eQSOState.QSO_STATE_BUSY) {
                List<Peer> peers = service.getPeerList().getPeerList();
                // With an empty peer list the previous callsign and location texts stay, but End
                // is still enabled and Transmit follows fReceiving.
                if (peers.size() > 0) {
                    Peer peer = peers.get(0);
                    textCharsetName = QuavoNo.getTextCharsetName(getActivity(), peer.getCallsign());
                    callsignText = peer.getCallsign();
                    locationText = peer.getLocation();
                } else {
                    Log.w(TAG, "peerList is empty");
                }
                // For example, busy while receiving gives Transmit disabled and End enabled.
                fEnableTX = !fReceiving;
                fEnableEnd = true;
            } else {
                callsignText = "";
                locationText = getString(R.string.not_in_qso);
                stationText = "";
                fEnableEnd = false;
                fEnableTX = false;
            }
        } else {
            if (DEBUG)
                Log.d(TAG, "updateFields(): service is null");
            callsignText = "";
            locationText = getString(R.string.not_in_qso);
            stationText = "";
            fEnableEnd = false;
            fEnableTX = false;
        }

        // Before the views are looked up, only the fields are updated; the values are written to
        // the views on the next call.
        if (fInitialized) {
            tvCallsign.setText(callsignText);
            tvLocation.setText(locationText);
            tvInfoText.setText(stationText);

            buttonTransmit.setEnabled(fEnableTX);
            buttonEnd.setEnabled(fEnableEnd);

            // additional initialization
            if (rxIndicator != null) {
                if (fReceiving) {
                    rxIndicator.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the indicator's space in the layout, so the screen does not
                    // shift between receiving and idle.
                    rxIndicator.setVisibility(View.INVISIBLE);
                }
            }

            /*
             * if dedicated TX screen, don't change screen
             */
            QuavoNoApp app = QuavoNoApp.getInstance();
            if (app != null) {
                Config config = app.getConfig();
                boolean dedicatedTXScreen = false;
                if (config != null) {
                    dedicatedTXScreen = config.isDedicatedTXScreen();
                }
                // A missing config counts as not dedicated, so this screen then shows the transmit
                // cues itself.
                if (!dedicatedTXScreen) {
                    showTXOnScreen(app.isTransmitting());
                }
            }
        }
    }


    // AudioHandler.IMeteringHandler methods

    /*
     * called on background thread
     */
    public void showAudioLevel(int level, boolean fShowLevel) {
        // Levels sent with fShowLevel false are dropped, and the meter keeps its last value.
        if (!fShowLevel) {
            return;
        }

        // Only the newest level is kept; if several posts are queued, each run shows whatever
        // value is current when it executes.
        audioLevel = level;
        if (handler != null) {
            handler.post(this);
        }
    }

    // Runnable.run() method
    public void run() {
        // Runs on the handler's thread, where the view may be updated.
        if (levelMeter != null) {
            levelMeter.setProgress(audioLevel);
        }
    }

    public void onDestroy() {
        // Matches the registration in onCreate on the same activity; the timer is cancelled too,
        // so its thread stops posting updates.
        getActivity().unregisterReceiver(broadcastReceiver);
        if (tTransmitTimer != null) {
            tTransmitTimer.cancel();
            tTransmitTimer = null;
        }
        super.onDestroy();
    }

    // BroadcastReceiver to respond to QSO, transmit, receive and station text events
    class QuavoNoBroadcastReceiver extends BroadcastReceiver {

        /**
         * Updates the QSO screen for the received QSO, transmit, receive
         * and station text broadcasts.
         */
        public void onReceive(Context context, Intent intent) {
            // Each branch below changes only the views and flags its action affects; QSO start and
            // end fall back to updateFields for a full refresh.
            String action = intent.getAction();

            // A missing config is treated as not using the dedicated TX screen.
            QuavoNoApp app = QuavoNoApp.getInstance();
            Config config = app.getConfig();
            boolean defaultDedicatedTXScreen = false;
            boolean dedicatedTXScreen = config != null ?
                    config.isDedicatedTXScreen() : defaultDedicatedTXScreen;

            if (DEBUG) {
                Log.d(TAG, "broadcast onReceive(" + action + ")");
            }

            // Without a service the state stays idle, so the end-of-transmit and end-of-receive
            // branches leave Transmit disabled.
            QuavoNoApp.eQSOState qsoState =
                    QuavoNoApp.eQSOState.QSO_STATE_IDLE;
            QuavoNoService service = QuavoNo.getService();
            if (service != null) {
                qsoState = service.getQSOState();
            }

            if (action != null) {
                if (action.equals("org.quavono.android.QSO_START")) {
                    // Without a meter there is no view yet; onResume attaches the metering handler
                    // later.
                    if (levelMeter != null
                            && service != null) {
                        service.setMeteringHandler(FragmentQSO.this);
                    }

                    updateFields();

                } else if (action.equals("org.quavono.android.QSO_END")) {
                    if (service != null) {
                        // Detaching the metering handler stops further level updates, and the
                        // meter is reset to zero.
                        service.setMeteringHandler(null);
                    }

                    if (levelMeter != null)
                        levelMeter.setProgress(0);

                    updateFields();

                } else if (action.equals("org.quavono.android.TRANSMIT_BEGIN")) {
                    // Transmit is disabled before the dedicated activity opens, so it cannot be
                    // pressed again while that activity starts.
                    if (dedicatedTXScreen) {
                        if (buttonTransmit != null)
                            buttonTransmit.setEnabled(false);
                        Intent intent1 = new Intent(getActivity(), ActivityTransmit.class);

                        // The extra marks the activity as opened because transmitting began.
                        intent1.putExtra("source", "transmit");
                        startActivity(intent1);
                    } else {
                        startTransmittingOnSameScreen();
                    }
                } else if (action.equals("org.quavono.android.TRANSMIT_END")) {
                    if (buttonTransmit != null)
                        buttonTransmit.setEnabled(qsoState == QuavoNoApp.eQSOState.QSO_STATE_BUSY);

                    // stop transmitter timer
                    if (!dedicatedTXScreen) {
                        // Removes this screen's transmit cues and the elapsed-time timer.
                        stopTransmittingOnSameScreen();
                    }
                } else if (action.equals("org.quavono.android.RECEIVE_BEGIN")) {
                    // Stored so that a later updateFields also keeps Transmit disabled while
                    // receiving.
                    fReceiving = true;
                    if (buttonTransmit != null)
                        buttonTransmit.setEnabled(false);

                    if (rxIndicator != null) {
                        rxIndicator.setVisibility(View.VISIBLE);
                    }

                } else if (action.equals("org.quavono.android.RECEIVE_END")) {
                    fReceiving = false;
                    if (buttonTransmit != null)
                        buttonTransmit.setEnabled(qsoState == QuavoNoApp.eQSOState.QSO_STATE_BUSY);

                    if (rxIndicator != null) {
                        rxIndicator.setVisibility(View.INVISIBLE);
                    }

                } else if (action.equals("org.quavono.android.STATION_TEXT")) {
                    // Kept in stationText so updateFields shows it again later; updateFields
                    // clears it once the QSO is no longer busy.
                    stationText = intent.getStringExtra("text");
                    if (tvInfoText != null) {
                        tvInfoText.setText(stationText);
                    }

                } else if (action.equals("org.quavono.android.CHANGE_ORIENTATION")) {
                    // nothing to do
                }
            }
        }
    }
}
