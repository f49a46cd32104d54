package org.quavono.client;

public abstract class GSMBase {
	protected static final int SIGNAL_SAMPLE_SIZE = 2; /** Signal is 16 bit */
	public static final int SIGNAL_LEN_IN_SAMPLES = 160;
	/**
	 * Bytes per block: 160 samples of 2 bytes each make 320.
	 */
	public static final int SIGNAL_LEN = 320;
	public static final int GSM_FRAME_SIZE = 33;

	/**
	 * Encodes a block of signal data as a GSM frame into a buffer
	 * 
	 * @param sampleBuf
	 *        16-bit signal buffer
	 * @param sampleOffset offset of the block in <code>sampleBuf</code>
	 * @param frameBuf A buffer of size <code>GSM_FRAME_SIZE</code>
	 *        receives the frame
	 */
	public abstract void gsmEncodeBlock(byte[] sampleBuf,
			int sampleOffset,
			byte[] frameBuf);

	/**
	 * Decodes a GSM frame to a block of signal data
	 * 
	 * @param frameBuf GSM frame to decode
	 * @param upto offset of the frame in <code>frameBuf</code>
	 * @param sampleBuf buffer of size 320 receives signal data
	 */
	public abstract int gsmDecodeFrame(byte[] frameBuf,
			int upto,
			byte sampleBuf[]);

	/**
	 * Encodes an array of signal blocks to GSM frames
	 * 
	 * @param inbuf signal data
	 * @param upto offset of the first block in <code>inbuf</code>
	 * @param enableVAD unused
	 * @return the encoded frames, or null if there is no complete block
	 */
	public byte[] gsmEncode( byte[] inbuf, int upto, int enableVAD )
	{
		byte[] outbuf = null;

		// number of blocks ( one encode/decode block contain 320 bytes )
		int blocks = (inbuf.length - upto) / SIGNAL_LEN;

		// Trailing bytes that don't fill a block are dropped. For example, 700 bytes from offset 0
		// give 2 blocks and 66 output bytes, and the last 60 bytes are ignored. An offset at or
		// past the end gives no blocks and a null result.
		if( blocks > 0 )
		{
			// the output buffer
			outbuf = new byte[blocks * GSM_FRAME_SIZE];

			// The same scratch frame is reused for every block, so each frame must be copied out
			// before the next encode overwrites it.
			byte[] tmp = new byte[GSM_FRAME_SIZE];

			int outbufOffset = 0;

			// encode all complete blocks
			for( ; upto + SIGNAL_LEN <= inbuf.length; upto += SIGNAL_LEN )
			{
				// encode single block
				gsmEncodeBlock( inbuf, upto, tmp);

				System.arraycopy( tmp, 0, outbuf, outbufOffset, GSM_FRAME_SIZE );

				// move next offset
				outbufOffset += GSM_FRAME_SIZE;
			}
		}

		return outbuf;
	}

	/*
	 * Decodes an array of GSM frames into a decoded audio signal
	 */
	public byte[] gsmDecode( byte[] inbuf, int upto, int downto )
	{
		byte[] outbuf = null;

		// number of blocks ( one encode/decode block contain 33 bytes )
		int blocks = (inbuf.length - upto) / GSM_FRAME_SIZE;

		// For example, 100 bytes from offset 0 hold 3 whole frames and decode to 960 bytes, and
		// the last byte is ignored. Fewer than 33 bytes give null.
		if( blocks > 0 )
		{
			// the output buffer
			outbuf = new byte[blocks * SIGNAL_LEN];

			byte[] tmp = new byte[SIGNAL_LEN];

			int outbufOffset = 0;

			// decode all complete blocks
			while( upto + GSM_FRAME_SIZE <= inbuf.length )
			{
				// decode single block
				gsmDecodeFrame( inbuf, upto, tmp);

				System.arraycopy( tmp, 0, outbuf, outbufOffset, SIGNAL_LEN );

				// move next offset
				upto += GSM_FRAME_SIZE;
				outbufOffset += SIGNAL_LEN;
			}
		}

		return outbuf;
	}
}
