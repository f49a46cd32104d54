/*
 * Robolectric tests that run a full QSO with *ECHOTEST* in each proxy mode chosen by
 * proxy_mode_int, and drive the error paths by turning stub services off or feeding errors into
 * the client. echoQso logs in through the shared base and feeds a 600 Hz sine into the shadow
 * recorder. It then connects, chats, transmits, waits until audio is played back, and disconnects.
 * The failure tests wait for an alert's text through alertSays, or inspect the broadcasts and the
 * log collector's contents. Stub services switched off with control are switched on again in
 * finally blocks.
 */
package org.quavono.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.quavono.client.Config;
import org.quavono.client.QuavoNoApp;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** The network modes (a QSO with *ECHOTEST* in each, and their error paths) and remote log events. */
public class NetworkModesTest extends QuavoNoTestBase {
    /** The client singleton outlives a test; without its config the next start does not save it over the new settings. */
    @Test
    public void relayMode() throws Exception {
        // A stored proxy port that is not a number (a cleared field) does not keep the client from starting.
        echoQso("2", "proxyPortNum", "");
    }

    @Test
    public void directMode() throws Exception {
        // Robolectric's default network is cellular only, where DIRECT is refused; make it Wi-Fi.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Replaces the capabilities of the network reported as active, so the client sees Wi-Fi
        // there.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        echoQso("1");
    }

    @Test
    public void publicProxySkipsBusyAndRefusingProxies() throws Exception {
        echoQso("3");
        // Proxy One is the first entry left after the busy and refusing proxies are skipped, shown
        // by its toast.
        assertTrue(ShadowToast.showedToast("Connected to proxy: Proxy One"));
    }

    @Test
    public void customProxy() throws Exception {
        echoQso("4", "proxyHost", "proxy1.example", "proxyPortNum", "8200", "proxyPassword", "CUSTOMPW");
    }

    @Test
    public void autoModeLogsInInTheModeItChooses() throws Exception {
        echoQso("0");
        // After login the config holds the mode that was chosen, not AUTO.
        assertNotEquals(Config.eProxyType.ELPROXY_TYPE_AUTO, QuavoNo.getService().getConfig().getProxyMode());
    }

    @Test
    public void noAnsweringRelayGivesItsAlert() throws Exception {
        // With the relay off at the stub no relay answers; finally turns it back on.
        control("RELAY OFF");
        try {
            prefs("myCall", "N0CALL", "password", "PASSWORD", "proxy_mode_int", "2");
            start();
            waitFor(() -> alertSays("No Relay servers are responding"), 15000);
        } finally {
            control("RELAY ON");
        }
    }

    @Test
    public void noProxyLeftGivesItsMessage() {
        // Proxy Two refuses the password and Proxy One denies the unvalidated callsign; both are blacklisted.
        prefs("myCall", "N1UNV", "password", "UNVPW", "proxy_mode_int", "3");
        start();
        waitFor(() -> alertSays("Cannot connect to any available proxy"), 20000);
        // A login sent out as its proxy closed fails late, as "error" (AddrClient.onProxyTCPError): no login, so
        // no station list is asked for (it would fail through the closed proxy at once).
        QuavoNoApp.getInstance().loginComplete(false, "error");
        // Gives a station list request two seconds to appear before checking that none was
        // broadcast.
        idleFor(2000);
        assertFalse(broadcast("STATION_LIST_COMPLETE", "success", null));
    }

    @Test
    public void wrongCustomProxyPasswordGivesTheProxyError() {
        prefs("myCall", "N0CALL", "password", "PASSWORD", "proxy_mode_int", "4", "proxyHost", "proxy1.example",
                "proxyPortNum", "8200", "proxyPassword", "WRONG");
        start();
        waitFor(() -> alertSays("cannot connect to the proxy at proxy1.example on port 8200"), 20000);
    }

    @Test
    public void aProxyThatClosesAtOnceGivesItsErrorAndTheActivityIndicatorEnds() throws Exception {
        // Port 0 picks a free loopback port, with a backlog of 5.
        try (ServerSocket closing = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread t = new Thread(() -> {
                try {
                    // Accepts and closes every connection at once. The loop ends through
                    // IOException when the try-with-resources closes the socket.
                    while (true)
                        closing.accept().close();
                } catch (IOException e) {
                    // closed at the end of the test
                }
            });
            // A daemon thread cannot keep the test JVM alive.
            t.setDaemon(true);
            t.start();
            String host = InetAddress.getLoopbackAddress().getHostAddress();
            prefs("myCall", "N0CALL", "password", "PASSWORD", "proxy_mode_int", "4", "proxyHost", host,
                    "proxyPortNum", String.valueOf(closing.getLocalPort()), "proxyPassword", "CUSTOMPW");
            start();
            waitFor(() -> alertSays("cannot connect to the proxy at " + host), 20000);
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // The shadow's list is read under its own lock while other threads may still add
            // broadcasts.
            synchronized (sent) {
                // The last NETWORK_ACTIVITY_ broadcast must be the END one, so the activity
                // indicator does not stay on after the failure.
                assertEquals("org.quavono.android.NETWORK_ACTIVITY_END", sent.stream().map(Intent::getAction)
                        .filter(a -> a.contains("NETWORK_ACTIVITY_")).reduce((a, b) -> b).orElse(null));
            }
        }
    }

    /** The proxy reports that its TCP stream to the directory failed: during a login refresh, then in a QSO. */
    @Test
    public void aProxyStreamErrorFailsTheLoginAndEndsTheQsoWithoutABye() {
        QuavoNoService service = loggedInWithStationList("4", "proxyHost", "proxy1.example", "proxyPortNum", "8200",
                "proxyPassword", "CUSTOMPW");
        QuavoNoApp.getInstance().getLinkDir().doLogin(QuavoNoApp.getInstance());
        // The stream error arrives right after a login refresh is sent, so it hits that login.
        QuavoNoApp.getInstance().getLinkDir().onProxyTCPError();
        waitFor(() -> broadcast("LOGIN_COMPLETE", "message", "error"), 5000);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        synchronized (sent) {
            // getBooleanExtra defaults to true, so a LOGIN_COMPLETE with message error and no
            // success extra would also fail this check.
            assertFalse(sent.stream().anyMatch(i -> i.getAction().endsWith("LOGIN_COMPLETE")
                    && "error".equals(i.getStringExtra("message")) && i.getBooleanExtra("success", true)));
        }

        service.connectCallsign("*ECHOTEST*");
        waitFor(() -> service.getQSOState() == QuavoNoApp.eQSOState.QSO_STATE_BUSY
                && control("STATE").contains("*ECHOTEST*=QSO:N0CALL"), 15000);
        QuavoNoApp.getInstance().getLinkDir().onProxyTCPError();
        // The QSO ends locally at once, synchronously with the error.
        assertEquals(QuavoNoApp.eQSOState.QSO_STATE_IDLE, service.getQSOState());
        // The station hears no BYE (through the proxy that failed); it stays in the QSO until its time-out.
        idleFor(1000);
        assertTrue(control("STATE").contains("*ECHOTEST*=QSO:N0CALL"));
    }

    @Test
    public void connectFailureReachesTheLogCollector() throws Exception {
        loggedInWithStationList("2");
        // Shortens the trying time-out, so the connect fails before the 20 s wait below runs out.
        QuavoNo.getService().getConfig().setTimeoutTrying(3);
        control("RELAY OFF");
        try {
            QuavoNo.getService().connectCallsign("*ECHOTEST*");
            waitFor(() -> logs().contains("\"connect-fail\""), 20000);
        } finally {
            control("RELAY ON");
        }
        String log = logs();
        // Fields that the connect-fail event must carry; login-addr is checked only by its prefix.
        for (String field : new String[] {"\"callsign\":\"N0CALL\"", "\"peer-callsign\":\"*ECHOTEST*\"",
                "\"result\":\"Timed out\"", "\"mode\":\"relay\"", "\"login-addr\":\"10.213.7.", "\"name\":\"QuavoNo\"",
                "\"type\":\"Android\"", "\"event_date_time\""}) {
            assertTrue(field + " in " + log, log.contains(field));
        }
    }

    /** Logs in, connects to *ECHOTEST*, transmits a tone and hears it played back, chats, disconnects. */
    private void echoQso(String mode, String... keyValues) throws Exception {
        QuavoNoService service = loggedInWithStationList(mode, keyValues);
        // The shadow recorder only works once RECORD_AUDIO is granted.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AtomicInteger played = new AtomicInteger();
        // Counts every byte written to any AudioTrack, that is, all audio played back.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int n;

            @Override
            public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
                // Sleeps len/16 ms so the source runs in real time: 8000 16-bit samples a second
                // are 16000 bytes a second, so 1600 bytes take 100 ms.
                pause(len / 16);
                for (int i = 0; i + 1 < len; i += 2, n++) {
                    // A 600 Hz sine at 8000 samples a second with amplitude 8000. n keeps counting
                    // across calls, so the wave stays continuous between buffers.
                    short s = (short) (8000 * Math.sin(2 * Math.PI * 600 * n / 8000));
                    // Little-endian 16-bit samples: the low byte is written first.
                    buf[off + i] = (byte) s;
                    buf[off + i + 1] = (byte) (s >> 8);
                }
                return len;
            }
        });
        service.connectCallsign("*ECHOTEST*");
        waitFor(() -> service.getQSOState() == QuavoNoApp.eQSOState.QSO_STATE_BUSY
                && broadcast("STATION_TEXT", "text", "Echo test conference"), 15000);
        service.sendChatText("hello echo");
        service.startTransmitting();
        idleFor(1500);
        service.stopTransmitting();
        // Waits until more than 8000 bytes of audio have been played back before disconnecting.
        waitFor(() -> played.get() > 8000, 15000);
        service.disconnect();
        waitFor(() -> service.getQSOState() == QuavoNoApp.eQSOState.QSO_STATE_IDLE, 5000);
        // The stub log shows that the chat line reached the echo station.
        assertTrue(stubLog().contains("*ECHOTEST*: chat N0CALL>hello echo"));
    }

    private static boolean alertSays(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest alert counts, and only while it is still showing.
        return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(text);
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked because readInByteArray cannot throw InterruptedException.
            throw new RuntimeException(e);
        }
    }

    private static String logs() {
        try (java.io.InputStream in = new URL("https://www.netlog.example/logcollect").openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } catch (Exception e) {
            // A failure comes back as text, so the contains checks in the waits simply fail and
            // keep polling.
            return e.toString();
        }
    }
}
