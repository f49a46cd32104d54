/*
 * Four independent checks on the client core. PeerList must keep the speaking peer tied to that
 * peer when others are deleted. A PacketSender restarted once must leave one data thread. One
 * message format must fill in a callsign. The app's timer tick must run after startup without an
 * audio handler. The helpers below find live threads by name and poll a condition.
 */
package org.quavono.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the client core that the QSO jobs rest on; under Robolectric for its android.* classes. */
@RunWith(RobolectricTestRunner.class)
public class ClientCoreTest {
    /**
     * Takes a snapshot of all live threads whose name matches exactly.
     */
    private static Set<Thread> threads(String name) {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().equals(name))
                .collect(Collectors.toSet());
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Polls every 50 ms and fails once 10000 ms have passed.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    @Test
    public void theSpeakerIndexFollowsItsPeer() {
        PeerList peers = new PeerList();
        assertNull(peers.getPeerSpeaking());
        InetSocketAddress[] addr = new InetSocketAddress[3];
        for (int i = 0; i < 3; i++) {
            addr[i] = new InetSocketAddress("10.0.0." + (i + 1), 5199);
            peers.add("K" + i + "ABC", addr[i], new InetSocketAddress("10.0.0." + (i + 1), 5198), "");
        }
        // The third peer speaks. Deleting the first peer shifts the positions, yet the speaker
        // must still be K2ABC; deleting the speaker itself must leave none.
        peers.setPeerSpeaking(addr[2]);
        peers.deletePeer(addr[0]);
        assertEquals("K2ABC", peers.getPeerSpeaking().getCallsign());
        peers.deletePeer(addr[2]);
        assertNull(peers.getPeerSpeaking());
    }

    @Test
    public void aRestartedSenderLeavesOneThread() throws InterruptedException {
        // Threads with this name left over from other tests are taken out below, so only threads
        // started here are counted.
        Set<Thread> before = threads("PacketTalker-Data");
        PacketSender sender = new PacketSender();
        sender.startup(null);
        sender.shutdown();
        sender.startup(null);
        // After startup, shutdown and startup, exactly one new "PacketTalker-Data" thread must be
        // alive.
        waitFor(() -> {
            Set<Thread> now = threads("PacketTalker-Data");
            now.removeAll(before);
            return now.size() == 1;
        });
        sender.shutdown();
    }

    @Test
    public void theReconnectTextNamesTheStation() {
        assertEquals("Reconnect to K1STB", String.format(Messages.IDS_STRING167, "K1STB"));
    }

    /** startup allows a null audio handler; the timer's tick, which refreshes the login and runs the QSO, still runs. */
    @Test
    public void ticksWithoutAnAudioHandler() {
        // Called first; the next line relies on QuavoNoApp.getInstance() then giving an app.
        ClientTest.TestQuavoNoApp.getInstance();
        QuavoNoApp app = QuavoNoApp.getInstance();
        app.startup(new Config(), null, null);
        // There is no assertion: the test passes when the tick returns without throwing.
        app.timerFireMethod();
    }
}
