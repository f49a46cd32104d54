/*
 * A round trip: the bytes and length of an OVER packet built by one RTPControlPacket are fed into
 * another, which must report isOver after parse.
 */
package org.quavono.transport;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RTPControlPacketTest {
    @Test
    public void parsesTheOverPacketThatBuildOverWrites() throws Exception {
        RTPControlPacket sent = new RTPControlPacket();
        sent.buildOVER();
        RTPControlPacket received = new RTPControlPacket();
        received.receiveFromBuffer(sent.getBinaryData(), sent.getDataLen());
        received.parse();
        assertTrue(received.isOver());
    }
}
