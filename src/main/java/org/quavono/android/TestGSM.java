/*
 * Checks the GSM codec against reference assets. Encoding digits.raw must reproduce digits.gsm
 * frame by frame, and decoding digits.gsm must reproduce digits2.raw. Each test logs success or
 * the first mismatch and never throws to its caller. A mismatch is raised as an IOException so the
 * same catch logs it.
 */
package org.quavono.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class TestGSM {

	/** Reads 16-bit PCM data from assets/digits.raw, encodes to GSM in chunks
	 * of 320 bytes (160 * 2-byte samples), and compares the result to
	 * samples contained in assets/digits.gsm.
	 */
	public void testGsmEncodeBlock(Context ctx) {
		try {
			GSM gsm = new GSM();

			AssetManager assetManager = ctx.getAssets();
			try {
				InputStream rawIns = assetManager.open("digits.raw");
				InputStream gsmIns = assetManager.open("digits.gsm");

				byte[] rawBuff = new byte[GSM.SIGNAL_LEN];
				byte[] gsmBuff = new byte[GSM.GSM_FRAME_SIZE];
				byte[] gsmBuff2 = new byte[GSM.GSM_FRAME_SIZE];
				int rc;

				// The loop stops at the first short read, so a trailing partial block is not
				// tested.
				while ((rc = rawIns.read(rawBuff)) == GSM.SIGNAL_LEN) {
					gsm.gsmEncodeBlock(rawBuff, 0, gsmBuff);

					// Reads the matching reference frame in step with each encoded block.
					gsmIns.read(gsmBuff2);
					if (! Arrays.equals(gsmBuff, gsmBuff2)) {
						throw new IOException("GSM arrays differ");
					}
				}
	
				gsmIns.close();
				rawIns.close();
				Log.d("TestGSM.testGsmEncodeBlock", "Encode test successful");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("TestGSM.testGsmEncodeBlock", e.toString(), e);
			}
		} catch (Throwable t) {
			Log.d("TestGSM.testGsmEncodeBlock", t.toString(), t);
		}
	}

	/** Reads GSM data from assets/digits.gsm, decodes to 16-bit PCM in chunks
	 * and compares the result to samples contained in assets/digits2.raw.
	 */
	public void testGsmDecodeFrame(Context ctx) {
		try {
			GSM gsm = new GSM();

			AssetManager assetManager = ctx.getAssets();
			try {
				InputStream gsmIns = assetManager.open("digits.gsm");
				InputStream rawIns = assetManager.open("digits2.raw");

				byte[] rawBuff = new byte[GSM.SIGNAL_LEN];
				byte[] rawBuff2 = new byte[GSM.SIGNAL_LEN];
				byte[] gsmBuff = new byte[GSM.GSM_FRAME_SIZE];
				int rc;

				// Decodes one whole frame per pass. A final short frame ends the loop without
				// being checked.
				while ((rc = gsmIns.read(gsmBuff)) == GSM.GSM_FRAME_SIZE) {
					gsm.gsmDecodeFrame(gsmBuff, 0, rawBuff);

					rawIns.read(rawBuff2);
					if (! Arrays.equals(rawBuff, rawBuff2)) {
						throw new IOException("Raw arrays differ");
					}
				}
	
				gsmIns.close();
				rawIns.close();
				Log.d("TestGSM.testGsmDecodeFrame", "Decode test successful");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("TestGSM.testGsmDecodeFrame", e.toString(), e);
			}
		} catch (Throwable t) {
			Log.d("TestGSM.testGsmDecodeFrame", t.toString(), t);
		}
	}

}
