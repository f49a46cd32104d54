/*
 * Tests account registration and the settings screen against the stubs. The registration tests
 * start QuavoNo without a callsign, take the ActivityRegistration intent it launches, and reopen
 * that screen from the same intent for each attempt, reading the outcome from its message view or
 * its finishing. The settings tests open ActivityPreferences from the menu and drive it through
 * helpers that click a preference, fill its dialog and confirm. After leaving the screen, the
 * tests check the outcome through the stubs' STATE reply, the station map, the audio handler or
 * the next started activity.
 */
package org.quavono.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.quavono.client.CQClient;
import org.quavono.client.QuavoNoApp;
import org.quavono.web.ITUPrefix;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * Registration from the welcome screen, the settings screen from QuavoNo's menu and Bluetooth headset
 * PTT (set up from it), against the stubs.
 */
public class RegistrationSettingsTest extends QuavoNoTestBase {
    /** Every key the code reads from the settings. */
    static final String KEYS = "myCall password location name proxy_mode_int proxySettings proxyHost proxyPortNum "
            + "proxyPassword endRXSound txSound textSound taskbarNotifications dedicatedTXScreen sortFavorites appSounds "
            + "audio_stream mic_gain_int cq_node_types cq_countries cq_languages cq_skip_recent_qsos text_code_page "
            + "version screenLockDisable pttButton pttToggle pttButtonKeyCode pttBluetooth";
    /**
     * Kept so open() can end the previous screen; null until the first open().
     */
    ActivityController<ActivityRegistration> screen;
    /**
     * The screen opened by openSettings(); click, edit, choose and summary all work on it, so they
     * need openSettings() first.
     */
    ActivityController<ActivityPreferences> settings;

    /** A new process: the client's singleton would otherwise save the last test's config at start. */
    /** The registration screen as QuavoNo started it on WELCOME_DIALOG. */
    Intent welcome() {
        // With no callsign or password saved, QuavoNo launches registration; the intent is
        // returned so each attempt can reopen the screen from it.
        start();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityRegistration.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the screen, after ending the finished one as the system would. */
    ActivityRegistration open(Intent intent) {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        screen = Robolectric.buildActivity(ActivityRegistration.class, intent).setup();
        return screen.get();
    }

    /** Fills in the fields, presses Register and waits for the screen's message (or its end). */
    String register(ActivityRegistration reg, String call, String password) {
        reg.callsign.setText(call);
        reg.newPassword.setText(password);
        reg.email.setText("me@example.org");
        // Cleared so the wait below sees only the message this press produces, not one left from
        // an earlier attempt on the same screen.
        reg.messageView.setText("");
        reg.btnRegisterNow.performClick();
        // A successful login finishes the screen without a message, in which case the empty string
        // is returned.
        waitFor(() -> reg.messageView.length() > 0 || reg.isFinishing(), 15000);
        return reg.messageView.getText().toString();
    }

    @Test
    public void registersANewCallsignAndLogsInOnceValidated() throws Exception {
        Intent intent = welcome();
        ActivityRegistration reg = open(intent);
        // N0CALL already has an account at the stub, so registration is refused with the
        // registeredAlready text and the callsign field is hidden.
        assertEquals(activity.getString(R.string.registeredAlready, "N0CALL"), register(reg, "N0CALL", "other1"));
        assertEquals(View.GONE, reg.callsign.getVisibility());
        // After that message the button only closes the screen.
        reg.btnRegisterNow.performClick();
        assertTrue(reg.isFinishing());

        reg = open(intent);
        // A new callsign gets the e-mail advisory and the button turns into OK; the account is not
        // yet validated.
        assertEquals(activity.getString(R.string.emailSentAdvisory), register(reg, "W1NEW", "newpass"));
        assertEquals(activity.getString(R.string.ok), reg.btnRegisterNow.getText().toString());
        // The link of the email marks the account validated; registering again then logs in.
        try (InputStream in = new URL("https://www.quavono.org/validate?callsign=W1NEW").openStream()) {
            assertEquals("Validated", new String(in.readAllBytes(), "UTF-8"));
        }
        reg = open(intent);
        // Now the same details log in: no message, the screen finishes and the service logs in as
        // the new callsign.
        assertEquals("", register(reg, "W1NEW", "newpass"));
        assertTrue(reg.isFinishing());
        waitFor(() -> QuavoNo.getService().isLoggedIn(), 30000);
        assertEquals("W1NEW", QuavoNo.getService().getConfig().getMyCall());
    }

    @Test
    public void refusesAnInvalidCallsignAndAShortPassword() {
        ActivityRegistration reg = open(welcome());
        // Both errors are checked on the same screen: an invalid callsign first, then a valid one
        // with a password too short.
        assertEquals(activity.getString(R.string.reenter_callsign), register(reg, "12AB", "secret"));
        assertEquals(activity.getString(R.string.registrationValidationFailed), register(reg, "W1NEW", "abc"));
        // Nothing was saved or sent.
        assertNull(QuavoNo.getService().getConfig().getMyCall());
    }

    ActivityPreferences openSettings() {
        // The menu item only starts ActivityPreferences; Robolectric does not launch it, so it is
        // built from the started intent and kept in settings.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityPreferences.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(ActivityPreferences.class, intent).setup();
        return settings.get();
    }

    Preference click(String key) {
        Preference p = settings.get().findPreference(key);
        // Clicks as the screen would, which opens the dialog of a dialog preference; idle() lets
        // it show.
        p.performClick(settings.get().getPreferenceScreen());
        idle();
        return p;
    }

    /**
     * Confirms with the positive button, which makes the preference store or refuse the value.
     */
    void ok(DialogPreference p) {
        ((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    void edit(String key, String value) {
        EditTextPreference p = (EditTextPreference) click(key);
        p.getEditText().setText(value);
        ok(p);
    }

    /**
     * Picks the row at the value's index among the entry values, as a tap would; an unknown value
     * gives index -1.
     */
    void choose(String key, String value) {
        ListPreference p = (ListPreference) click(key);
        ((AlertDialog) p.getDialog()).getListView().performItemClick(null, p.findIndexOfValue(value), 0);
        idle();
    }

    String summary(String key) {
        // A preference without a summary gives "null".
        return String.valueOf(settings.get().findPreference(key).getSummary());
    }

    /** The picker's entries, and the names of the stub's data file (plus the picker's own extra entries). */
    static void assertLists(Preference picker, String file, String name, String... extra) throws Exception {
        // Reads the stub's data file, either a JSON object holding a prefixes array or a bare
        // array.
        String text = new String(Files.readAllBytes(Paths.get("stubs", file)), "UTF-8").trim();
        JSONArray a = text.startsWith("{") ? new JSONObject(text).getJSONArray("prefixes") : new JSONArray(text);
        // Sorted sets make the comparison ignore order and duplicates; the extra entries are the
        // picker's own rows.
        Set<String> expected = new TreeSet<>(Arrays.asList(extra)), entries = new TreeSet<>();
        for (int i = 0; i < a.length(); i++) expected.add(a.getJSONObject(i).getString(name));
        for (CharSequence e : ((MultiSelectListPreference) picker).getEntries()) entries.add(e.toString());
        assertEquals(expected, entries);
    }

    @Test
    public void showsEverySettingAndAppliesChangesOnLeaving() throws Exception {
        startLoggedIn("2");
        // The country and language pickers are filled when the screen opens, so both lists must be
        // loaded first.
        waitFor(() -> ITUPrefix.getInstance().getAllCountryItems().length > 0
                && CQClient.getInstance(app).getLanguageList() != null, 15000);
        ActivityPreferences screen = openSettings();
        for (String key : KEYS.split(" ")) {
            // The key is the assertion message, naming the setting whose summary is empty.
            assertTrue(key, screen.findPreference(key).getSummary().length() > 0);
        }
        assertLists(screen.findPreference("cq_countries"), "intl_prefix.json", "country", "(accept all)");
        assertLists(screen.findPreference("cq_languages"), "languages.json", "name");

        // The PTT picker records the next key pressed in its input view; after OK the key code is
        // stored as an int.
        PTTPickerPreference ptt = (PTTPickerPreference) click("pttButtonKeyCode");
        ptt.getDialog().findViewById(R.id.keyCodeInput).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1));
        ok(ptt);
        assertEquals(KeyEvent.KEYCODE_BUTTON_L1, PreferenceManager.getDefaultSharedPreferences(app).getInt("pttButtonKeyCode", 0));

        edit("location", "New QTH");
        choose("audio_stream", "voice_call");
        // Mode 4 shows as Custom Proxy and enables the proxy settings.
        choose("proxy_mode_int", "4");
        assertTrue(screen.findPreference("proxySettings").isEnabled());
        edit("proxyHost", "proxy1.example");
        edit("proxyPortNum", "8200");
        edit("proxyPassword", "CUSTOMPW");
        // Each summary shows the value just chosen or entered.
        assertEquals("Custom Proxy 8200 New QTH", summary("proxy_mode_int") + " " + summary("proxyPortNum") + " " + summary("location"));
        // Leaving the screen restarts the client: it logs in again through the custom proxy.
        settings.pause().stop().destroy();
        // The stubs report N0CALL online through the proxy.
        waitFor(() -> control("STATE").matches(".*N0CALL/ONLINE/[^,]*/proxy,.*"), 30000);
        // The new login carries the new location, which comes back in the station list.
        waitFor(() -> QuavoNo.getService().getStationMap() != null && QuavoNo.getService().getStationMap().containsKey("N0CALL")
                && "New QTH".equals(QuavoNo.getService().getStationMap().get("N0CALL").location), 30000);
        assertEquals(AudioManager.STREAM_VOICE_CALL,
                ((AudioHandlerAndroid) QuavoNoApp.getInstance().getAudioHandler()).audioStream);
    }

    @Test
    public void refusesAProxyPortOutOfRangeAndAsksToRegisterAfterACallsignChange() {
        startLoggedIn("2");
        openSettings();
        choose("proxy_mode_int", "4");
        // 65536 is one above the highest port: a toast refuses it, and the old 8100 stays both
        // shown and stored.
        edit("proxyPortNum", "65536");
        assertEquals("The Port value must be between 80 and 65535", ShadowToast.getTextOfLatestToast());
        assertEquals("8100", summary("proxyPortNum"));
        assertEquals("8100", PreferenceManager.getDefaultSharedPreferences(app).getString("proxyPortNum", "8100"));
        // A new callsign clears the password, so the restart on leaving asks to register it.
        edit("myCall", "W1XYZ");
        // Pausing the settings screen is enough for the restart here.
        settings.pause();
        Intent[] next = new Intent[1];
        // Each started activity is taken off the queue in turn until one is the registration
        // screen, so earlier intents are skipped.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(ActivityRegistration.class.getName()), 10000);
        // The registration screen comes filled with the new callsign.
        assertEquals("W1XYZ", open(next[0]).callsign.getText().toString());
    }

    @Test
    public void headsetTalkButtonStartsAndStopsTransmitting() {
        prefs("pttButton", "true");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        startLoggedIn("2");
        openSettings();
        // Turning on Bluetooth PTT puts the headset in use and turns SCO audio on.
        click("pttBluetooth");
        assertTrue(BluetoothManager.getInstance().isUsingBluetooth());
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isBluetoothScoOn());
        // Leaving settings restarts the client, so the station list is awaited again before
        // connecting.
        settings.pause().stop().destroy();

        waitFor(() -> QuavoNo.getService().getStationMap() != null
                && QuavoNo.getService().getStationMap().containsKey("*ECHOTEST*"), 30000);
        activity.onStationSelected("*ECHOTEST*", "", 1);
        idle();
        FragmentStationDetail detail = (FragmentStationDetail) activity.getSupportFragmentManager().findFragmentByTag("detail");
        detail.getView().findViewById(R.id.buttonConnect).performClick();
        waitFor(() -> QuavoNo.getService().getQSOState() == QuavoNoApp.eQSOState.QSO_STATE_BUSY, 20000);
        // The first pass sends talk 1, which must start transmitting; the second sends talk 0,
        // which must stop it.
        for (int talk = 1; talk >= 0; talk--) {
            // A vendor-specific headset event: a +XEVENT set command whose arguments are TALK and
            // the pressed state.
            app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)
                    .addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + ".85")
                    .putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD, "+XEVENT")
                    .putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD_TYPE, BluetoothHeadset.AT_CMD_TYPE_SET)
                    .putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS, new Object[] {"TALK", talk}));
            final boolean on = talk == 1;
            waitFor(() -> QuavoNoApp.getInstance().isTransmitting() == on, 5000);
        }
    }
}
