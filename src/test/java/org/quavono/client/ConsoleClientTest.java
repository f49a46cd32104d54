/*
 * Runs the console client's main on its own thread and polls every 100 ms, for up to 30000 ms,
 * until an app instance exists and is in a QSO. It then checks that the directory's station map
 * holds K1STB.
 */
package org.quavono.client;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The console test client under Robolectric (for its android.* classes), against the stubs. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleClientTest {
    @Test
    public void logsInListsTheStationsAndConnectsToEchotest() throws InterruptedException {
        Thread t = new Thread(() -> ClientTest.main(new String[0]), "ClientTest");
        // As a daemon, the client thread does not keep the JVM running once the test ends.
        t.setDaemon(true);
        t.start();
        long deadline = System.currentTimeMillis() + 30000;
        while (QuavoNoApp.getInstance() == null || !QuavoNoApp.getInstance().isInQSO()) {
            assertTrue("no QSO with *ECHOTEST*", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
        assertTrue(QuavoNoApp.getInstance().getLinkDir().getStationMap().containsKey("K1STB"));
    }
}
