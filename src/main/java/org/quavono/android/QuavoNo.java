/*
 * Runs the app's main screen. onCreate registers a not-exported receiver for the service's
 * org.quavono.android.* broadcasts, starts and binds QuavoNoService, and adds one kept fragment
 * per screen to the single container, detaching all but the station list. The static service field
 * is set and cleared by the connection callbacks. The receiver, the menu, the key handlers and
 * other classes (through getService) all drive the client through it, and each checks it for null
 * because binding completes only after onCreate returns. Broadcasts become dialogs, fragment
 * switches, tones or service calls, and showFragment swaps which kept fragment is attached.
 * onDestroy undoes the registration, the binding and the tone generator.
 */
package org.quavono.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import org.quavono.client.QuavoNoApp;

/**
 * The main activity: starts and binds QuavoNoService, hosts the station list, favorites, QSO and
 * text fragments in one container, and answers the service's broadcasts with dialogs.
 */
public class QuavoNo extends FragmentActivity implements FragmentBaseStationList.FragmentStationListListener,
        FragmentCallCQ.FragmentCallCQListener, FragmentStationDetail.FragmentStationDetailListener {
    private static final String TAG = "QuavoNo";

    /** 0=no logging, 1=warnings, 2=debug */
    public static final int LOGLEVEL = 1;
    public static final boolean WARN = LOGLEVEL > 0;
    public static final boolean DEBUG = LOGLEVEL > 1;

    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this activity, so a
     * newer instance created before the old one is destroyed stays reachable.
     */
    private static QuavoNo singleton;
    /**
     * Static so other classes can reach the bound service through getService. It is null until
     * onServiceConnected runs and again after a disconnect, so every caller must check it.
     */
    private static QuavoNoService service;

    /**
     * Non-null exactly while a please-wait dialog is on screen. Later PLEASE_WAIT broadcasts reuse
     * it, so only its message changes.
     */
    private ProgressDialog pleaseWaitDialog;
    /**
     * Keeps the network alert shown last, so a new NETWORK_ALERT replaces it instead of stacking a
     * second one, and DISMISS_NETWORK_ALERT can close it.
     */
    private AlertDialog networkAlert;
    /**
     * Created lazily on the first PLAY_SOUND and released in onDestroy.
     */
    private ToneGenerator toneGenerator;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((QuavoNoService.QuavoNoBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the prefix that onCreate puts on every filter action, so
            // org.quavono.android.QSO_START becomes QSO_START for the switch. Only the ACTIONS
            // entries can arrive, because the filter lists just those.
            String action = intent.getAction().substring("org.quavono.android.".length());
            String message = intent.getStringExtra("message");
            if (DEBUG) Log.d(TAG, "broadcast onReceive(" + action + ")");
            // An action with no case here passes through without effect.
            switch (action) {
                case "WELCOME_DIALOG":
                    startActivity(new Intent(QuavoNo.this, ActivityRegistration.class));
                    break;
                case "LOGIN_COMPLETE":
                    // Only a login the client counts as logged in, not the public-proxy retry's "error".
                    if (service != null && service.isLoggedIn()) {
                        service.fetchStationList();
                    }
                    break;
                case "PLEASE_WAIT":
                case "PLEASE_WAIT_MESSAGE":
                    // Both please-wait actions share one dialog: the first creates and shows it,
                    // and later ones only replace its text.
                    if (pleaseWaitDialog == null) {
                        pleaseWaitDialog = new ProgressDialog(QuavoNo.this);
                        pleaseWaitDialog.setIndeterminate(true);
                        pleaseWaitDialog.show();
                    }
                    pleaseWaitDialog.setMessage(message);
                    break;
                case "DISMISS_PLEASE_WAIT":
                    if (pleaseWaitDialog != null) {
                        pleaseWaitDialog.dismiss();
                        pleaseWaitDialog = null;
                    }
                    break;
                case "NETWORK_ALERT":
                    // Dismissing the previous alert first keeps at most one network alert on
                    // screen.
                    if (networkAlert != null) {
                        networkAlert.dismiss();
                    }
                    networkAlert = showAlert(R.string.app_name, message);
                    break;
                case "DISMISS_NETWORK_ALERT":
                    if (networkAlert != null) {
                        networkAlert.dismiss();
                        networkAlert = null;
                    }
                    break;
                case "LOGIN_FAILED":
                case "PROXY_ERROR":
                case "BYE_RECEIVED":
                    // These alerts are not kept in a field, so only the user's OK closes them.
                    showAlert(R.string.app_name, message);
                    break;
                case "PASSWORD_PROMPT":
                    openSettings();
                    break;
                case "REFRESH_FAVORITES":
                    // Finds whichever kept fragment is attached to the container; the refresh only
                    // applies when the favorites screen is the one on screen.
                    Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    if (f instanceof FragmentFavorites) {
                        // A new view reloads the list (detach and attach in one transaction keep the old view).
                        getSupportFragmentManager().beginTransaction().detach(f).commitNowAllowingStateLoss();
                        getSupportFragmentManager().beginTransaction().attach(f).commitNowAllowingStateLoss();
                    }
                    break;
                case "QSO_START":
                    showFragment(FragmentQSO.class);
                    break;
                case "INTENT_APPROVE_CONNECTION_REQUEST":
                    // Final so the click listener below can still use it after onReceive returns.
                    final String callsign = intent.getStringExtra("callsign");
                    DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (service != null) {
                                // Both buttons share this listener: the positive one approves and
                                // the negative one refuses. If the service went away meanwhile,
                                // the answer is dropped.
                                service.approveIncomingConnection(callsign, which == DialogInterface.BUTTON_POSITIVE);
                            }
                        }
                    };
                    new AlertDialog.Builder(QuavoNo.this).setTitle(callsign).setMessage(R.string.approve_connection)
                            .setPositiveButton(R.string.yes, answer).setNegativeButton(R.string.no, answer).show();
                    break;
                case "PLAY_SOUND":
                    if (toneGenerator == null) {
                        // Plays on the notification stream at volume 80 of ToneGenerator's 0 to
                        // 100 range.
                        toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
                    }
                    // One short tone per Signals id.
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_0 + intent.getIntExtra("id", 0), 150);
                    break;
            }
        }
    };

    /**
     * Must list every action the receiver's switch handles. onCreate builds the filter from this
     * array, so an action missing here is never delivered.
     */
    private static final String[] ACTIONS = {"WELCOME_DIALOG", "LOGIN_COMPLETE", "PLEASE_WAIT", "PLEASE_WAIT_MESSAGE",
            "DISMISS_PLEASE_WAIT", "NETWORK_ALERT", "DISMISS_NETWORK_ALERT", "LOGIN_FAILED", "PROXY_ERROR",
            "BYE_RECEIVED", "PASSWORD_PROMPT", "REFRESH_FAVORITES", "QSO_START", "INTENT_APPROVE_CONNECTION_REQUEST",
            "PLAY_SOUND"};

    public static QuavoNoService getService() {
        return service;
    }

    public static QuavoNo getSingleton() {
        return singleton;
    }

    /**
     * Screens use this to leave; it only finishes the given activity.
     */
    public static void handleBackButton(Activity activity) {
        activity.finish();
    }

    /** The code page set in the settings, else the one of the callsign's country. */
    public static String getTextCharsetName(Context context, String callsign) {
        // The getString default of null means that only when the key is absent does the
        // callsign-based lookup decide.
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("text_code_page", null);
        return name != null ? name : QuavoNoApp.getCharsetNameForCallsign(callsign);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so getSingleton already returns this activity during the rest of onCreate.
        singleton = this;
        setContentView(R.layout.layout_main);

        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction("org.quavono.android." + action);
        }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within the app.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Started, not only bound, so that its onStart runs the client's startup.
        Intent serviceIntent = new Intent(this, QuavoNoService.class);
        startService(serviceIntent);
        // BIND_AUTO_CREATE lets the bind create the service as well. The service field stays null
        // until onServiceConnected runs later on the main thread.
        bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

        // Request code 2 reaches onRequestPermissionsResult, which forwards only code 1, so this
        // result goes no further.
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.BLUETOOTH_CONNECT}, 2);
        setUpPTTControlsAccordingToPreferences();

        // On re-creation the fragment manager restores the kept fragments itself; adding them
        // again here would put a second copy of each under the same tag.
        if (savedInstanceState == null) {
            // Each screen's fragment lives as long as the activity, under its class name, so that the QSO and
            // text screens get their broadcasts while another screen is shown; the station list is shown first.
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            Fragment[] screens = {new FragmentStationList(), new FragmentFavorites(), new FragmentQSO(),
                    new FragmentText()};
            for (Fragment f : screens) {
                t.add(R.id.fragment_container, f, f.getClass().getName());
                // Detached fragments stay in the manager under their class-name tag but without a
                // view, which is what showFragment's tag lookup relies on.
                if (f != screens[0]) {
                    t.detach(f);
                }
            }
            // Committed synchronously, so the station list is in the container before
            // handleSearchIntent below looks it up.
            t.commitNowAllowingStateLoss();
        }
        // Handles a search that launched the activity; searches while it is running arrive through
        // onNewIntent instead.
        handleSearchIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleSearchIntent(intent);
    }

    private void handleSearchIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // Switches to the station list first, so the query runs on the list the user then
            // sees.
            FragmentStationList list = (FragmentStationList) showFragment(FragmentStationList.class);
            list.doSearchQuery(intent.getStringExtra(SearchManager.QUERY));
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate's registration and binding. Unbinding alone does not stop a service that
        // was also started with startService.
        unregisterReceiver(receiver);
        unbindService(connection);
        if (toneGenerator != null) {
            toneGenerator.release();
        }
        if (singleton == this) {
            singleton = null;
        }
        super.onDestroy();
    }

    /** Shows the screen's kept fragment in the container in place of the one shown. */
    private Fragment showFragment(Class<? extends Fragment> fragmentClass) {
        // The container lookup gives the attached screen, while the tag lookup finds the kept
        // fragment added in onCreate even while it is detached.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentClass.getName());
        // Does nothing when the screen is already shown. Otherwise detach and attach run in one
        // synchronous commit, so the caller can use the returned fragment at once. Allowing state
        // loss lets a broadcast switch screens even after the state has been saved.
        if (fragment != current) {
            getSupportFragmentManager().beginTransaction().detach(current).attach(fragment)
                    .commitNowAllowingStateLoss();
        }
        return fragment;
    }

    private AlertDialog showAlert(int title, String message) {
        return new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.ok, null).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every handled item ends by returning true; any other id goes to the superclass.
        if (id == R.id.menu_station_list) {
            showFragment(FragmentStationList.class);
        } else if (id == R.id.menu_favorites) {
            showFragment(FragmentFavorites.class);
        } else if (id == R.id.menu_qso) {
            showFragment(FragmentQSO.class);
        } else if (id == R.id.menu_text) {
            showFragment(FragmentText.class);
        } else if (id == R.id.menu_settings) {
            openSettings();
        } else if (id == R.id.menu_end_qso) {
            // End QSO does nothing when the service is not bound.
            if (service != null) {
                service.disconnect();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void openSettings() {
        startActivity(new Intent(this, ActivityPreferences.class));
    }

    /** Bluetooth headset audio and its TALK button, as the pttBluetooth setting says. */
    public void setUpPTTControlsAccordingToPreferences() {
        // An unset preference counts as off.
        boolean fBluetooth = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pttBluetooth", false);
        BluetoothManager bluetoothManager = BluetoothManager.getInstance();
        if (fBluetooth) {
            // Only initialised when enabled, while useBluetooth runs in both cases, so turning the
            // setting off is passed on as well.
            bluetoothManager.initialize(this);
        }
        bluetoothManager.useBluetooth(fBluetooth);
    }

    /** The key chosen in the settings for push-to-talk, while the service is bound. */
    private boolean isPttKey(SharedPreferences prefs, int keyCode) {
        // Needs both the pttButton switch and a match with the stored key code, whose default is 0
        // when none was chosen. The null check here also guards the service calls in both key
        // handlers.
        return service != null && prefs.getBoolean("pttButton", false) && keyCode == prefs.getInt("pttButtonKeyCode", 0);
    }

    /** Hardware PTT key: starts transmitting, or toggles it in toggle mode. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (isPttKey(prefs, keyCode)) {
            // Repeat events of a held key are consumed but ignored, so holding the key sends one
            // start or one toggle.
            if (event.getRepeatCount() == 0) {
                if (prefs.getBoolean("pttToggle", false)) {
                    service.toggleTX();
                } else {
                    service.startTransmitting();
                }
            }
            // Returns true for repeats too, so the system never acts on the PTT key itself.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (isPttKey(prefs, keyCode)) {
            // In toggle mode releasing the key does nothing; the next press toggles transmitting
            // back off.
            if (!prefs.getBoolean("pttToggle", false)) {
                service.stopTransmitting();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Only code 1, and only while the QSO fragment is on screen, is passed on; the code 2
        // request from onCreate stops here.
        if (requestCode == 1 && f instanceof FragmentQSO) {
            f.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSpecialItemSelected(String title) {
        // Matches the row title against the localized string, so the check follows the current
        // language's text.
        if (title.equals(QuavoNoApp.getInstance().getLocalizedStrings().CALL_CQ)) {
            new FragmentCallCQ().show(getSupportFragmentManager(), "callcq");
        }
    }

    @Override
    public void onStationSelected(String callsign, String location, int nodeNum) {
        Bundle args = new Bundle();
        args.putString("callsign", callsign);
        args.putString("location", location);
        // The node number travels in the arguments as a string, not an int.
        args.putString("nodeNum", String.valueOf(nodeNum));
        FragmentStationDetail detail = new FragmentStationDetail();
        detail.setArguments(args);
        detail.show(getSupportFragmentManager(), "detail");
    }

    @Override
    public void onStationDetailComplete(int result) {
        // Only result 1 switches to the QSO screen; any other result leaves the current screen as
        // it is.
        if (result == 1) {
            showFragment(FragmentQSO.class);
        }
    }
}
