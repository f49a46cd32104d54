/*
 * Robolectric tests of calling CQ. callCQ logs in through the shared base, waits for the station
 * list, sets the callsign under test, taps the Call CQ row and then the dialog's button. The tests
 * play a second caller by posting its own JSON requests to the stub CQ service through k1stb.
 * Outcomes are checked through CQClient's state, the activity's fragments and dialogs, and the
 * stubs' log.
 */
package org.quavono.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.quavono.client.CQClient;
import org.quavono.client.QuavoNoApp;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Call CQ from the station list against the stubs' CQ service; K1STB is the other caller. */
public class CallCQTest extends QuavoNoTestBase {
    /**
     * Register body for the second caller, posted through k1stb.
     */
    private static final String K1STB = "{\"callsign\":\"K1STB\",\"nodeType\":\"U\",\"internetAddress\":\"10.213.7.4\",\"isReachable\":true}";

    /** K1STB's own request to the CQ service; the JSON reply. */
    private static String k1stb(String fn, String body) throws Exception {
        // Posts the JSON body to the stub CQ service's fn endpoint as the second caller. Its own
        // auth header is set below, and the reply body is read as UTF-8.
        HttpURLConnection c = (HttpURLConnection) new URL("https://www.cqlist.example/cqqserver/cqq/" + fn).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // The auth header is the base64 of that caller's fixed string.
        c.setRequestProperty("X-QuavoNo-Auth", Base64.getEncoder().encodeToString("K1STBPW".getBytes(StandardCharsets.UTF_8)));
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Logs in as N0CALL, taps "Call CQ" in the station list and then the dialog's Call CQ button;
     * the dialog's CQ client takes the given callsign from the settings.
     */
    private FragmentCallCQ callCQ(String callsign) {
        // Mode 2 is the proxy mode that relayMode in the network tests uses.
        startLoggedIn("2");
        ListView list = activity.findViewById(android.R.id.list);
        // Waits up to 30 s for the list to hold more than one row before searching it.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1, 30000);
        // Set after the login, so only the CQ client reads this callsign while the login itself
        // ran with the base's settings.
        QuavoNoApp.getInstance().getConfig().setMyCall(callsign);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row view is built from the adapter and matched on its label; every row with
            // that text gets clicked.
            if (((TextView) row.findViewById(R.id.label)).getText().toString().equals("Call CQ")) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
            }
        }
        // Lets the click's dialog commit before it is looked up by its tag.
        idle();
        FragmentCallCQ cq = (FragmentCallCQ) activity.getSupportFragmentManager().findFragmentByTag("callcq");
        cq.getView().findViewById(R.id.button_callcq).performClick();
        return cq;
    }

    @Test
    public void matchesAnotherCallerAndStartsTheQSO() throws Exception {
        callCQ("N0CALL");
        waitFor(() -> CQClient.getInstance().isCQInProgress(), 10000);
        assertEquals("{\"result\":\"ok\"}", k1stb("register", K1STB));
        // The first find goes out 10 s after the register.
        waitFor(() -> QuavoNoApp.getInstance().isInQSO(), 25000);
        // Waits for the dialog to close itself once the QSO has started.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("callcq") == null, 5000);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentQSO);
        assertTrue(stubLog().contains("K1STB: QSO with N0CALL"));
    }

    @Test
    public void callsignNotRegisteredForCQStaysIdle() {
        callCQ("N9NEW");
        // The error only appears in the log; the loop below checks that no CQ Failed dialog was
        // shown for it.
        waitFor(() -> ShadowLog.getLogsForTag("QuavoNoAppAndroid").stream()
                .anyMatch(l -> l.msg.equals("onCQError: Callsign not registered for CQ")), 10000);
        idle();
        assertFalse(CQClient.getInstance().isCQInProgress());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertNotEquals("CQ Failed", String.valueOf(shadowOf(d).getTitle()));
        }
    }

    @Test
    public void cancelBeforeAMatchLeavesTheCQList() throws Exception {
        FragmentCallCQ cq = callCQ("N0CALL");
        waitFor(() -> CQClient.getInstance().isCQInProgress(), 10000);
        // Remembers the log length, so the wait below only searches entries written after the
        // cancel.
        int logged = stubLog().length();
        cq.getView().findViewById(R.id.button_cancel).performClick();
        // Cancel takes effect locally at once, before the stub has even seen the request.
        assertFalse(CQClient.getInstance().isCQInProgress());
        assertEquals(View.VISIBLE, cq.getView().findViewById(R.id.button_callcq).getVisibility());
        waitFor(() -> stubLog().indexOf("POST /cqqserver/cqq/cancel -> 200", logged) >= 0, 10000);
        // N0CALL is off the CQ list: K1STB, calling CQ now, finds nobody.
        k1stb("register", K1STB);
        assertEquals("{\"error\":\"No match\"}", k1stb("find", "{\"callsign\":\"K1STB\"}"));
        // Takes the second caller off the CQ list again, so later tests start without it.
        k1stb("cancel", "{\"callsign\":\"K1STB\"}");
    }
}
