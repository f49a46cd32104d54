/*
 * Runs the TestGSM encode and decode self-tests against the application context and judges each
 * one by the last message it logged under its own tag, which Robolectric's ShadowLog captures.
 */
package org.quavono.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class TestGSMTest extends QuavoNoTestBase {
    private static String lastLog(String tag) {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Gives null when nothing was logged under the tag, so the assertion fails with a message
        // rather than an exception.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void selfTestMatchesTheNativeCodecOnTheAssets() {
        TestGSM selfTest = new TestGSM();
        selfTest.testGsmEncodeBlock(RuntimeEnvironment.getApplication());
        selfTest.testGsmDecodeFrame(RuntimeEnvironment.getApplication());
        assertEquals("Encode test successful", lastLog("TestGSM.testGsmEncodeBlock"));
        assertEquals("Decode test successful", lastLog("TestGSM.testGsmDecodeFrame"));
    }
}
