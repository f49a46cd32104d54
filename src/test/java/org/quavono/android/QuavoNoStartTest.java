/*
 * Starts the app with no account saved and checks that the service, its config and the Android
 * audio handler are up, that the GSM codec encodes and decodes one block, that the station list is
 * the first screen, and that registration is launched.
 */
package org.quavono.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.quavono.client.GSMBase;
import org.quavono.client.QuavoNoApp;

public class QuavoNoStartTest extends QuavoNoTestBase {
    @Test
    public void startsServiceAudioAndStationListThenAsksForRegistration() {
        start();
        assertNotNull(QuavoNo.getService());
        assertNotNull(QuavoNo.getService().getConfig());
        assertTrue(QuavoNoApp.getInstance().getAudioHandler() instanceof AudioHandlerAndroid);
        GSMBase gsm = new GSM();
        byte[] pcm = new byte[320];
        // One GSM block: 160 16-bit little-endian samples, 20 ms at 8000 Hz, of a 440 Hz tone,
        // encoded into a 33-byte frame.
        for (int i = 0; i < 160; i++) {
            short s = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        byte[] frame = new byte[33];
        gsm.gsmEncodeBlock(pcm, 0, frame);
        // A 33-byte GSM 06.10 frame must begin with its signature nibble.
        assertEquals(0xD0, frame[0] & 0xF0);
        byte[] decoded = new byte[320];
        assertEquals(0, gsm.gsmDecodeFrame(frame, 0, decoded));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentStationList);
        // No callsign or password set: the welcome broadcast opens the registration screen.
        assertEquals(ActivityRegistration.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
