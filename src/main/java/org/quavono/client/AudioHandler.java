/*
 * Base for platform audio back ends that turns microphone PCM into GSM packets and turns received
 * GSM packets back into PCM for playback. Subclasses supply the device side through the abstract
 * start, stop, routing and playAudioBuffer methods, and supply codec instances through createGSM;
 * the constructor gives recording and playback separate codec contexts. On the send side,
 * feedEncoder can scale and meter 16-bit little-endian samples, then cuts the stream into packets
 * of AUDIO_FRAMES_PER_PACKET frames, carrying partial data between calls in savedBytes. On the
 * receive side, playGSMAudioBuffer checks sequence numbers, decodes frame by frame and stamps
 * tLastOutAudio, which timerTick uses to clear the receive indicator.
 */
package org.quavono.client;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Queue;

public abstract class AudioHandler {

    /**
     * Sets both the PCM bytes consumed per packet (this times GSMBase.SIGNAL_LEN) and the encoded
     * packet length (this times GSMBase.GSM_FRAME_SIZE).
     */
    public static final int AUDIO_FRAMES_PER_PACKET = 4;

    protected static int OUTPUT_BUFFER_SIZE	= 320;

    protected static int MIN_QUEUE_SIZE_FOR_PLAYBACK    = 5;
    protected static int RX_TIMER_INTERVAL_MS           = 1500; // Receive indicator is cleared after this long without audio
    protected int numSavedBytes;		// Unencoded bytes kept in 'savedBytes' for the next pass
    /**
     * Carry-over PCM that did not fill a whole packet; feedEncoder appends to it at offset
     * numSavedBytes and drains it from the front on the next call.
     */
    protected byte[] savedBytes = new byte[2560];
    /**
     * Sized to exactly one packet of raw PCM, so the encode loop in feedEncoder finds at most one
     * packet in it per pass.
     */
    protected byte[] workingBuffer = new byte[AUDIO_FRAMES_PER_PACKET * GSMBase.SIGNAL_LEN];
    protected Queue<?> outputDataQueue;
    protected PlayState playState;
    protected RecordState recordState;
    protected IMeteringHandler meteringHandler;
    /**
     * Time of the last call to playGSMAudioBuffer, whether or not playback was active; timerTick
     * measures the silence from here.
     */
    long tLastOutAudio;
    /**
     * Stream identifier taken from the low 28 bits of the current time in milliseconds, which
     * keeps it a non-negative int.
     */
    int ssrc;

    public enum elAudioPath {
        AUDIO_PATH_HANDSET,
        AUDIO_PATH_SPEAKER,
        AUDIO_PATH_BLUETOOTH
    }

    public static class PlayState {
        boolean buffering;
        long currentPacket;
        /**
         * Previous received sequence number; while it is 0 the gap check for the next packet is
         * skipped.
         */
        int lastIncomingSequence;
        org.quavono.client.GSMBase gsm_context;
        public boolean playing;
    }
    public static class RecordState {
        org.quavono.client.GSMBase gsm_context;
        public boolean recording;
    }

    protected void logMessage(String message) {
        QuavoNoApp.getInstance().logMessage("AudioHandler: " + message);
    }

    protected void logDebugMessage(String message) {
        QuavoNoApp.getInstance().logDebugMessage("AudioHandler: " + message);
    }

    public interface IMeteringHandler {
        void showAudioLevel(int level, boolean fFromMic);
    }

    /**
     * createGSM is called twice so encoding and decoding never share codec state; it runs inside
     * this constructor, before any subclass field initializers, so implementations must not depend
     * on subclass fields.
     */
    public AudioHandler() {
        playState = new PlayState();
        playState.gsm_context = createGSM();
        recordState = new RecordState();
        recordState.gsm_context = createGSM();
        ssrc = (int)(System.currentTimeMillis() & 0xfffffffL);
    }

    public void setMeteringHandler(IMeteringHandler handler) {
        meteringHandler = handler;
    }

    public abstract void setUpAudioSession(elAudioPath ap, String audioStream);
    public abstract void startInput();
    public abstract void stopInput();
    public abstract void startPlayback();
    public abstract void playAudioBuffer(byte[] ba);
    public abstract void setAudioPath(elAudioPath ap);

    public abstract void stopPlayback();


    protected abstract GSMBase createGSM();

    public void resetStats() {
    }

    /**
     * Meant to be called periodically; once more than RX_TIMER_INTERVAL_MS have passed since the
     * last received packet, the receive indicator is switched off, but only if it is currently on.
     */
    public void timerTick() {
        if (System.currentTimeMillis() - tLastOutAudio > RX_TIMER_INTERVAL_MS) {
            if (QuavoNoApp.getInstance().isReceiving()) {
                QuavoNoApp.getInstance().receiving(false);
            }
        }
    }


    public int getSSRC() {
        return ssrc;
    }

    /**
     * ba holds num_bytes of 16-bit little-endian samples of any length, not just whole packets.
     * Gain and metering run only when a gain shift is configured or a metering handler is set, and
     * they change ba in place before it is split into packets.
     */
    protected void feedEncoder(byte[] ba, int num_bytes) {

        QuavoNoApp app = QuavoNoApp.getInstance();

        int shiftBits = app.getConfig().getMicGainShift();

        if (shiftBits != 0 || meteringHandler != null) {

            if (num_bytes >= 2) {
                int maxInputLevel = 0;
                // An odd trailing byte belongs to no sample and passes through unscaled.
                int samples = num_bytes/2;
                short[] sa = new short[samples];
 
                // The ShortBuffer is a view over ba, so putting sa back through it changes the
                // caller's array.
                ByteBuffer bb = ByteBuffer.wrap(ba, 0, num_bytes);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                ShortBuffer sb = bb.asShortBuffer();

                try {
                    sb.get(sa);
                    for (int i=0; i< sa.length; i++) {
                        int wval = sa[i];
                        // Positive shifts amplify and negative shifts attenuate, with the result
                        // clamped to 16 bits. With a shift of 2, a sample of 10000 becomes 40000
                        // and is clamped to 32767; with a shift of -1, -5 becomes -3 because >>
                        // rounds toward negative infinity.
                        if (shiftBits != 0) {
                            if (shiftBits > 0) {
                                wval = wval << shiftBits;
                            } else {
                                wval = wval >> -shiftBits;
                            }
                            if (wval > 32767) {
                                wval = 32767;
                            } else if (wval < -32768) {
                                wval = -32768;
                            }
                            sa[i] = (short) wval;
                        }

                        // Find max audio level in updated sample
                        if (wval > 0 && wval > maxInputLevel) {
                            maxInputLevel = wval;
                        }
                    }

                    // Write modified data back to ba before feeding it
                    // to the encoder below
                    sb.rewind();
                    sb.put(sa);

                    // Only positive peaks count, so a block of purely negative samples meters as
                    // 0; a peak of 32767 gives 32767/327 = 100.
                    if (meteringHandler != null) {
                        // maxInputLevel is now a number 0..32767 that we want
                        // to convert to a number 0..100
                        meteringHandler.showAudioLevel(maxInputLevel/327, true);
                    }
                } catch (BufferUnderflowException ex) {
                    QuavoNoApp.getInstance().logMessage("feedEncoder(): " + ex.toString());
                } catch (BufferOverflowException ex) {
                    QuavoNoApp.getInstance().logMessage("feedEncoder(): " + ex.toString());
                }
            }
        }


        // Each full packet of 'AUDIO_FRAMES_PER_PACKET' frames is encoded and passed on; the rest is saved
        int offset_in_ba = 0;
        int offset_in_savedBytes = 0;
        // Runs while saved plus new bytes make at least one full packet. With a packet of P bytes
        // and nothing saved, a call with 2.5P bytes sends two packets and leaves 0.5P for the
        // final save; a following call with P bytes joins the saved 0.5P with 0.5P new bytes,
        // sends one packet and saves the other 0.5P.
        while (num_bytes + numSavedBytes >= AUDIO_FRAMES_PER_PACKET * GSMBase.SIGNAL_LEN) {
            int bytesInWorkingBuffer = 0;

            if (numSavedBytes > 0) {
                // Move any saved bytes to the 'workingBuffer'
                bytesInWorkingBuffer = numSavedBytes - offset_in_savedBytes;    // Usually 'numSavedBytes'
                if (bytesInWorkingBuffer > workingBuffer.length) {
                    bytesInWorkingBuffer = workingBuffer.length; // Shouldn't have to worry about this (famous last words)
                }
                System.arraycopy(savedBytes, offset_in_savedBytes, workingBuffer, 0, bytesInWorkingBuffer);
                numSavedBytes -= bytesInWorkingBuffer;
                offset_in_savedBytes += bytesInWorkingBuffer;
            }

            if (bytesInWorkingBuffer < workingBuffer.length) {
                // Add new bytes to the 'workingBuffer' if there is space
                int bytesToCopy = num_bytes;
                if (bytesToCopy > workingBuffer.length-bytesInWorkingBuffer) {
                    // Shouldn't have to worry about this
                    bytesToCopy = workingBuffer.length-bytesInWorkingBuffer;
                }
                System.arraycopy(ba, offset_in_ba, workingBuffer, bytesInWorkingBuffer, bytesToCopy);
                bytesInWorkingBuffer += bytesToCopy;
                offset_in_ba += bytesToCopy;
                num_bytes -= bytesToCopy;
            }

            int bytesRemaining = bytesInWorkingBuffer;

            int offset_in_audioSrcBa = 0;
            byte[] encodedFrame = new byte[GSMBase.GSM_FRAME_SIZE];
            byte[] encodedAudioBuffer = new byte[AUDIO_FRAMES_PER_PACKET * GSMBase.GSM_FRAME_SIZE]; // 4*33

            // Encode every complete packet held in the 'workingBuffer'
            while (bytesRemaining >= AUDIO_FRAMES_PER_PACKET * GSMBase.SIGNAL_LEN) {
                int offset_in_encodedAudioBuffer = 0;
                // Each call to GSMEncodeBlock adds one GSM audio frame to the destination array
                for (int i=0; i<AUDIO_FRAMES_PER_PACKET; i+= 1) {
                    // Each frame is encoded from its own SIGNAL_LEN slice of workingBuffer and
                    // appended to encodedAudioBuffer in order.
                    recordState.gsm_context.gsmEncodeBlock(workingBuffer, offset_in_audioSrcBa + i * GSMBase.SIGNAL_LEN, encodedFrame);
                    System.arraycopy(encodedFrame, 0, encodedAudioBuffer, offset_in_encodedAudioBuffer, GSMBase.GSM_FRAME_SIZE);
                    offset_in_encodedAudioBuffer += GSMBase.GSM_FRAME_SIZE;
                }

                // Hands one complete encoded packet to the application for outbound processing.
                app.processOutboundGSMAudioData(encodedAudioBuffer);

                offset_in_audioSrcBa += AUDIO_FRAMES_PER_PACKET * GSMBase.SIGNAL_LEN;
                bytesRemaining -= AUDIO_FRAMES_PER_PACKET * GSMBase.SIGNAL_LEN;

            }

            if (bytesRemaining > 0) {
                // Save left over bytes for next loop
                System.arraycopy(workingBuffer, offset_in_audioSrcBa, savedBytes, 0, bytesRemaining);
                numSavedBytes = bytesRemaining;

                app.logDebugMessage("AudioHandler: Saving " + numSavedBytes +" bytes for next loop iteration");
            }
        }

        // Bytes that cannot form a packet are appended after any saved bytes, so the next call
        // consumes them first.
        if (num_bytes > 0) {
            // Save left over bytes for next invocation
            System.arraycopy(ba, offset_in_ba, savedBytes, numSavedBytes, num_bytes);
            numSavedBytes += num_bytes;

            app.logDebugMessage("AudioHandler: Saving " + num_bytes +" more bytes for next invocation (total of " + numSavedBytes + ")");
        }
    }

    /**
     * Decodes one received packet of num_bytes encoded bytes, GSM_FRAME_SIZE bytes per frame, and
     * plays it frame by frame; it is final, so subclasses customise only playAudioBuffer.
     */
    public final void playGSMAudioBuffer(byte[] ba, int num_bytes, int newSequence) {

        // When not playing, the packet is dropped but the timestamp is still refreshed.
        if (!playState.playing) {
            tLastOutAudio = System.currentTimeMillis();
            return;
        }

        QuavoNoApp.getInstance().receiving(true);
        tLastOutAudio = System.currentTimeMillis();

        // A sequence of 0 on either side skips the check. With a previous sequence of 10, 11
        // passes silently, 13 logs a gap of 2 packets, and 9 or 10 logs an out-of-order packet; in
        // every case the new number is stored.
        if (newSequence != 0 && playState.lastIncomingSequence != 0 && newSequence != playState.lastIncomingSequence + 1) {
            if (newSequence > playState.lastIncomingSequence + 1) {
                logMessage("sequence indicates gap of " + (newSequence - (playState.lastIncomingSequence + 1)) + " packet(s)");
            } else {
                logMessage("sequence indicates out-of-order packet received");
            }
        }

        playState.lastIncomingSequence = newSequence;


        // Decoded audio data is returned in this array
        byte[] pcm_data = new byte[GSMBase.SIGNAL_LEN];

        // pcm_data is cleared and refilled for every frame, so a playAudioBuffer implementation
        // that keeps the data past the call must copy it.
        short[] shortBuf = new short[GSMBase.SIGNAL_LEN_IN_SAMPLES];
        ByteBuffer bb = ByteBuffer.wrap(pcm_data);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer sb = bb.asShortBuffer();

        int offset = 0;
        while (offset < num_bytes) {
            Arrays.fill(pcm_data, (byte)0);
            // Decode the GSM data in ba[] into a 'pcm_data' array
            playState.gsm_context.gsmDecodeFrame(ba, offset, pcm_data);
            offset += GSMBase.GSM_FRAME_SIZE;

            playAudioBuffer(pcm_data);

            if (meteringHandler != null) {
                // Output metering runs only for even sequence numbers, then once per decoded
                // frame, on the same 0..100 scale as the microphone side.
                if (newSequence%2 == 0) {
                    // Update audio level at half normal rate
                    int maxOutputLevel = 0;
                    sb.rewind();
                    sb.get(shortBuf);
                    for (int i = 0; i < shortBuf.length; i++) {
                        if (shortBuf[i] > 0 && shortBuf[i] > maxOutputLevel) {
                            maxOutputLevel = shortBuf[i];
                        }
                    }

                    if (meteringHandler != null) {
                        // maxOutputLevel is now a number 0..32767 that we want
                        // to convert to a number 0..100
                        meteringHandler.showAudioLevel(maxOutputLevel/327, false);
                    }
                }
            }
        }
    }
}
