/*
 * Drives whole QSOs through the app against the stubs: each test logs in with begin, makes or
 * takes a call through the UI, and checks both the app's state and the stubs' STATE reply or log.
 * The helpers poll rather than sleep, and waitFor runs the main looper until a condition on the
 * service, a fragment, a broadcast or a dialog holds. Audio tests feed a synthetic microphone tone
 * and collect everything played into the shared played buffer, whose level and zero crossings are
 * then measured. endQSO tears each call down before the base class destroys the service.
 */
package org.quavono.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.quavono.client.QuavoNoApp;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * Connect, incoming calls, push-to-talk through *ECHOTEST*, text chat; with their error paths. The
 * client core outlives each test's service as it would a process's; the refused call runs last, as the
 * app then ignores that station for 45 s.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QSOTest extends QuavoNoTestBase {
    /**
     * Every PCM buffer the app's audio tracks play is appended here by the listener talkInto adds;
     * JUnit builds one test object per method, so each test starts with it empty.
     */
    final ByteArrayOutputStream played = new ByteArrayOutputStream();

    /** Logged in (relay mode) with this test's service, its station list in. */
    void begin(String... keyValues) {
        // Returns only once the station map holds *ECHOTEST*, so every test can select it at once.
        loggedInWithStationList("2", keyValues);
    }

    /**
     * JUnit runs this before the base class tearDown, while the service still exists, so no call
     * carries into the next test; a call still being set up is cancelled rather than disconnected.
     */
    @After
    public void endQSO() {
        QuavoNoService service = QuavoNo.getService();
        service.stopTransmitting();
        if (service.getQSOState() == QuavoNoApp.eQSOState.QSO_STATE_BUSY) {
            service.disconnect();
        } else if (service.getQSOState() == QuavoNoApp.eQSOState.QSO_STATE_TRYING) {
            service.cancelConnectAttempt();
        }
        // Has the stubs end any call they still hold on their side.
        control("BYE");
        // Lets the main looper handle the resulting callbacks before the activity is torn down.
        idle();
    }

    void waitForStub(String state) {
        // Polls the stubs' STATE reply for a substring such as "K1STB=IDLE"; fails after 10 s.
        waitFor(() -> control("STATE").contains(state), 10000);
    }

    boolean inQSO() {
        // Both are needed: the service can be BUSY before the QSO fragment replaces the list, and
        // qso() is null until it does.
        return QuavoNo.getService().getQSOState() == QuavoNoApp.eQSOState.QSO_STATE_BUSY && qso() != null;
    }

    FragmentQSO qso() {
        // Null whenever the container shows another screen, such as the station list or the text
        // screen.
        Object f = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return f instanceof FragmentQSO ? (FragmentQSO) f : null;
    }

    /** Picks the station in the list and presses Connect in its details dialog. */
    void connect(String callsign) {
        // Opens the station's details as the fragment tagged "detail"; idle() commits that
        // transaction, without which the lookup below finds nothing.
        activity.onStationSelected(callsign, "", 1);
        idle();
        ((FragmentStationDetail) activity.getSupportFragmentManager().findFragmentByTag("detail")).getView()
                .findViewById(R.id.buttonConnect).performClick();
    }

    /** K1STB calls (once the app is registered with the relay); QuavoNo asks; the user answers. */
    void callFromK1STB(int button) {
        // The stub can place the call only once the app is registered with the relay, so CALL is
        // retried until it replies OK.
        waitFor(() -> control("CALL").startsWith("OK"), 10000);
        // The incoming-call prompt is an AlertDialog titled with the caller's callsign; in these
        // tests the positive button accepts and the negative one refuses.
        waitFor(() -> dialogTitled("K1STB") != null, 15000);
        dialogTitled("K1STB").getButton(button).performClick();
    }

    /** Opens the text screen from the menu. */
    FragmentText showText() {
        // idle() commits the fragment change before the container is read; the cast fails if
        // another screen is shown.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_text));
        idle();
        return (FragmentText) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    AlertDialog dialogTitled(String title) {
        // Scans every dialog shown so far, not only the latest, and returns the first AlertDialog
        // whose title equals the given text; a dialog without a title is compared as "null".
        // Returns null when none matches.
        return (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).findFirst().orElse(null);
    }

    @Test
    public void connectsToEchoTestShowsItsInfoAndEndsWithBye() {
        begin();
        connect("*ECHOTEST*");
        waitFor(this::inQSO, 20000);
        // The station info that comes with the connect is shown, not only its resend 5 s later.
        waitFor(() -> broadcast("STATION_TEXT", "text", "Echo test conference"), 5000);
        waitFor(() -> qso().tvInfoText.getText().toString().contains("Echo test conference"), 2000);
        assertEquals("*ECHOTEST*", qso().tvCallsign.getText().toString());
        assertEquals("Echo Test Conference", qso().tvLocation.getText().toString());
        // The stubs' side agrees: the echo station lists N0CALL as its QSO partner.
        waitForStub("*ECHOTEST*=QSO:N0CALL");
        // The End button hangs up; both the stub station and the service must return to idle.
        qso().buttonEnd.performClick();
        waitForStub("*ECHOTEST*=IDLE");
        assertEquals(QuavoNoApp.eQSOState.QSO_STATE_IDLE, QuavoNo.getService().getQSOState());
    }

    @Test
    public void stationThatDoesNotAnswerFailsInTheDetailsDialog() {
        begin();
        // Our own listing: the relay finds no station to carry the call to.
        connect("N0CALL");
        // The failure appears as a dialog over the details screen, with the relay's reason in its
        // message.
        waitFor(() -> dialogTitled(activity.getString(R.string.connect_failed)) != null, 20000);
        AlertDialog failed = dialogTitled(activity.getString(R.string.connect_failed));
        assertTrue(shadowOf(failed).getMessage().toString().contains("No route is available"));
        // Dismissing it also closes the details fragment, which idle() lets take effect.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("detail"));
        assertEquals(QuavoNoApp.eQSOState.QSO_STATE_IDLE, QuavoNo.getService().getQSOState());
    }

    @Test
    public void incomingCallAcceptedStartsTheQsoAndTheStationsByeEndsIt() {
        begin();
        callFromK1STB(DialogInterface.BUTTON_POSITIVE);
        waitFor(this::inQSO, 10000);
        assertEquals("K1STB", qso().tvCallsign.getText().toString());
        waitForStub("K1STB=QSO:N0CALL");
        // The stub station hangs up with the text QRT, which the app shows in a dialog titled with
        // its own name.
        assertTrue(control("BYE QRT").startsWith("OK"));
        waitFor(() -> dialogTitled(activity.getString(R.string.app_name)) != null, 10000);
        assertEquals("QRT", shadowOf(dialogTitled(activity.getString(R.string.app_name))).getMessage().toString());
        // The QSO screen stays up, but its location field shows the not-in-QSO text.
        assertEquals(activity.getString(R.string.not_in_qso), qso().tvLocation.getText().toString());
    }

    @Test
    public void receivingIsTimedFromItsStart() {
        begin();
        callFromK1STB(DialogInterface.BUTTON_POSITIVE);
        waitFor(this::inQSO, 10000);
        // 2 s of the station's audio under a 60 s limit: the QSO goes on.
        QuavoNo.getService().getConfig().setTimeoutRXLen(60);
        assertTrue(control("AUDIO").startsWith("OK"));
        // 1.5 s of looper time lets the audio start arriving and RECEIVE_BEGIN be broadcast well
        // inside the 2 s burst.
        idleFor(1500);
        // A null text means any RECEIVE_BEGIN counts.
        assertTrue(broadcast("RECEIVE_BEGIN", "message", null));
        assertTrue(inQSO());
        // Under a 1 s limit the station heard is disconnected.
        QuavoNo.getService().getConfig().setTimeoutRXLen(1);
        assertTrue(control("AUDIO").startsWith("OK"));
        waitForStub("K1STB=IDLE");
        assertEquals(QuavoNoApp.eQSOState.QSO_STATE_IDLE, QuavoNo.getService().getQSOState());
    }

    @Test
    public void whenRefusedTheCallingStationIsTurnedAway() {
        begin();
        // Declines the call; the stub station must return to idle and the app stays idle.
        callFromK1STB(DialogInterface.BUTTON_NEGATIVE);
        waitForStub("K1STB=IDLE");
        assertEquals(QuavoNoApp.eQSOState.QSO_STATE_IDLE, QuavoNo.getService().getQSOState());
    }

    /** A 500 Hz tone into the microphone at its real pace. */
    void talkInto() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Sample counter shared across reads, held in an array so the anonymous class can change
        // it; it keeps the sine's phase continuous from one read to the next.
        final long[] n = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                // Writes 16-bit little-endian samples two bytes at a time, leaving an odd trailing
                // byte untouched. At 8000 samples/s a 500 Hz tone repeats every 16 samples, with
                // peak 8000.
                for (int i = 0; i + 1 < size; i += 2, n[0]++) {
                    short s = (short) (8000 * Math.sin(2 * Math.PI * 500 * n[0] / 8000));
                    b[off + i] = (byte) s;
                    b[off + i + 1] = (byte) (s >> 8);
                }
                // Blocks for as long as the data would take to record: size bytes are size/2
                // samples, at 8 samples per ms that is size/16 ms, so 320 bytes take 20 ms. This
                // keeps the microphone at real pace.
                LockSupport.parkNanos(size / 16 * 1000000L);
                return size;
            }
        });
        // Lets assertEchoOfTheTone measure all audio the app played since the test began.
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> played.write(pcm, 0, pcm.length));
    }

    /** The echo came back: played with the RX indicator on, then off; similar level and pitch. */
    void assertEchoOfTheTone() {
        // Waits for reception of the echo to start and then end, so played holds the whole echo
        // before it is measured.
        waitFor(() -> qso().rxIndicator.getVisibility() == View.VISIBLE, 10000);
        waitFor(() -> qso().rxIndicator.getVisibility() == View.INVISIBLE, 15000);
        byte[] pcm = played.toByteArray();
        int samples = pcm.length / 2, crossings = 0;
        double sum = 0;
        short last = 0;
        for (int i = 0; i < samples; i++) {
            // Rebuilds each little-endian sample; the low byte is masked so its sign does not
            // spill into the high bits.
            short s = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
            sum += (double) s * s;
            // A sign change between neighbouring samples counts as one crossing, and a sine
            // crosses twice per cycle.
            crossings += (s >= 0) != (last >= 0) ? 1 : 0;
            last = s;
        }
        // A sine of peak 8000 has an RMS of about 5657; hz divides half the crossings by the
        // seconds played, so 16000 samples (2 s) with 2000 crossings give 500 Hz.
        double rms = Math.sqrt(sum / samples), hz = crossings / 2.0 / (samples / 8000.0);
        System.out.println("ECHO " + samples + " samples, rms " + rms + ", " + hz + " Hz");
        // At least one second of audio came back.
        assertTrue(samples >= 8000);
        // Level within roughly half to double the sent tone's RMS; pitch within 50 Hz of 500.
        assertTrue(rms > 2800 && rms < 11000);
        assertTrue(hz > 450 && hz < 550);
    }

    @Test
    public void transmitButtonSendsTheMicrophoneAndTheEchoIsPlayed() {
        // txSound on makes the transmit cues play, which are counted at the end.
        begin("txSound", "true");
        // Set before connecting, so the tone source is in place whenever the app first reads the
        // microphone.
        talkInto();
        connect("*ECHOTEST*");
        waitFor(this::inQSO, 20000);
        // The first click starts transmitting; 2 s of tone at real pace reach the echo station and
        // move the level meter.
        qso().buttonTransmit.performClick();
        idleFor(2000);
        assertTrue(qso().levelMeter.getProgress() > 0);
        assertEquals(View.VISIBLE, qso().levelMeter.getVisibility());
        // The second click stops transmitting; the echo is then played back.
        qso().buttonTransmit.performClick();
        assertEchoOfTheTone();
        // QSO start (2), TX start (6) and end (7) cues.
        assertTrue(ShadowToneGenerator.getPlayedTones().size() >= 3);
    }

    @Test
    public void hardwareKeyTogglesTransmittingOnTheDedicatedScreen() {
        int key = KeyEvent.KEYCODE_CAMERA;
        // Stored as an int directly, because prefs() would store it as a string, and before begin
        // so the app reads it at start.
        prefs().edit().putInt("pttButtonKeyCode", key).commit();
        begin("pttButton", "true", "pttToggle", "true", "dedicatedTXScreen", "true");
        talkInto();
        connect("*ECHOTEST*");
        waitFor(this::inQSO, 20000);
        // With a PTT key, toggle mode and the dedicated screen, the key press starts transmitting
        // and launches ActivityTransmit.
        activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        idle();
        // Robolectric does not launch started activities, so the transmit screen is built from the
        // intent the main activity started.
        ActivityTransmit tx = Robolectric.buildActivity(ActivityTransmit.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        idleFor(2000);
        assertTrue(tx.levelMeter.getProgress() > 0);
        // The same key on the transmit screen toggles transmitting off and closes that screen.
        tx.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        idle();
        assertTrue(tx.isFinishing());
        assertFalse(QuavoNoApp.getInstance().isTransmitting());
        assertEchoOfTheTone();
    }

    @Test
    public void textGoesBothWaysInTheCodePage() {
        // Text to and from stations goes through this code page.
        begin("text_code_page", "windows-1251");
        callFromK1STB(DialogInterface.BUTTON_POSITIVE);
        waitFor(this::inQSO, 10000);
        // A line that comes before the text screen was ever opened.
        assertTrue(control("CHAT Good morning").startsWith("OK"));
        // The broadcast shows the line reached the app while only the QSO screen was up.
        waitFor(() -> broadcast("APPEND_CHAT_TEXT", "message", "Good morning"), 5000);
        FragmentText text = showText();
        text.etTextToSend.setText("Privet \u041f\u0440\u0438\u0432\u0435\u0442");
        // The send action sends the field's text, as the keyboard's Send key would.
        text.etTextToSend.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // cp1251 bytes of "Привет" read as Latin-1 by the station.
        waitFor(() -> stubLog().contains("K1STB: chat N0CALL>Privet \u00cf\u00f0\u00e8\u00e2\u00e5\u00f2"), 5000);
        // The station replies with cp1251 bytes written as Latin-1 characters; the text screen
        // must decode them back to Cyrillic.
        assertTrue(control("CHAT Hi \u00cf\u00f0\u00e8\u00e2\u00e5\u00f2").startsWith("OK"));
        waitFor(() -> text.tvText.getText().toString().contains("K1STB>Hi \u041f\u0440\u0438\u0432\u0435\u0442"), 5000);

        // A line that comes while the QSO screen is shown: the text screen, opened again, has it after the others.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_qso));
        assertTrue(control("CHAT reply while on QSO screen").startsWith("OK"));
        waitFor(() -> broadcast("APPEND_CHAT_TEXT", "message", "reply while on QSO screen"), 5000);
        FragmentText again = showText();
        waitFor(() -> again.tvText.getText().toString().contains("K1STB>reply while on QSO screen"), 5000);
        // The reopened screen must still hold every earlier line, including the one received
        // before it was first opened; own lines carry a space after "N0CALL>", the station's lines
        // none.
        String shown = again.tvText.getText().toString();
        assertTrue(shown, shown.contains("K1STB>Good morning")
                && shown.contains("N0CALL> Privet \u041f\u0440\u0438\u0432\u0435\u0442")
                && shown.contains("K1STB>Hi \u041f\u0440\u0438\u0432\u0435\u0442"));
    }
}
