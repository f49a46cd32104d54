/*
 * Java front end for a native GSM codec loaded from the "gsm610" library. The constructor obtains
 * an opaque state array from native create, and every encode or decode call passes that array
 * back, so calls on one instance share codec state; finalize releases it. Both public methods
 * check array sizes against SIGNAL_LEN and GSM_FRAME_SIZE before calling native code.
 */
package org.quavono.android;

import org.quavono.client.GSMBase;

public class GSM extends GSMBase {
	private byte[] gsmState;
	static {
		System.loadLibrary("gsm610");
	}

	public GSM() {
		gsmState = create();
	}

	public void finalize() {
		destroy(gsmState);
	}

	/**
	 * signal must hold at least SIGNAL_LEN bytes from offset onward, and gsmData must be exactly
	 * one frame long.
	 */
	public void gsmEncodeBlock(byte[] signal, int offset, byte[] gsmData) {
		if (signal.length - offset < SIGNAL_LEN)
			throw new IllegalArgumentException(
					"Invalid signal array size or offset");
		if (gsmData.length != GSM_FRAME_SIZE)
			throw new IllegalArgumentException("Invalid gsmData array size");
		encode(gsmState, signal, offset, gsmData);
	}

	/**
	 * The checks mirror encoding: the input needs one whole frame from offset onward, and the
	 * output must be exactly SIGNAL_LEN long.
	 */
	public int gsmDecodeFrame(byte[] gsmData, int offset, byte[] signal) {
		if (gsmData.length - offset < GSM_FRAME_SIZE)
			throw new IllegalArgumentException(
					"Invalid gsmData array size or offset");
		if (signal.length != SIGNAL_LEN)
			throw new IllegalArgumentException("Invalid signal array size");
		return decode(gsmState, gsmData, offset, signal);
	}

	private native byte[] create();

	private native void encode(byte[] gsmState, byte[] signal, int offset,
			byte[] gsmData);

	private native int decode(byte[] gsmState, byte[] gsmData, int offset,
			byte[] signal);

	private native void destroy(byte[] gsmState);
}
