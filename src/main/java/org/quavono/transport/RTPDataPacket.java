/*
 * Builds and classifies the payloads sent to RTP_DATA_PORT: audio in a 12-byte RTP header, command
 * text, "oNDATA" data strings with an optional SSRC, and "mcAd" markers. Each build method fills
 * the inherited buffer and sets nDataLen before send transmits it. parse works the other way: it
 * resets the decoded fields, picks the type from the first bytes and fills what the getters
 * return. Per-type receive and transmit counters grow with each parse and build, and resetStats
 * clears them.
 */
package org.quavono.transport;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class RTPDataPacket extends RTPPacket {

	static final int PACKET_TYPE_UNKNOWN = 0;
	static final int PACKET_TYPE_AUDIO = 1;
	static final int PACKET_TYPE_AD = 2;
	static final int PACKET_TYPE_DATA = 3;
	static final int PACKET_TYPE_CMD = 4;

	int nPacketType;

	int nSSRC; // input SSRC

	byte bPayloadType;
	int nSequence;
	int nTimestamp;
	int nAudioDataLen;
	/**
	 * Reused by every audio parse and returned directly by getAudioData, so the next parse
	 * overwrites it. Only the first nAudioDataLen bytes belong to the current packet.
	 */
	byte[] bAudioData = new byte[MAX_PACKET_SIZE];

	/**
	 * Static, so every instance shares one outgoing sequence. incrementOutSequence advances it,
	 * and as a short it wraps from 32767 to -32768.
	 */
	static short wOutSequence;
        
	private static final String EXTENDED_ASCII_CHARSET = "ISO-8859-1";

	String sDataString; // used for commands and QuavoNo data strings
	
	int nRXPacketsCmd,nRXPacketsAd,nRXPacketsData,nRXPacketsAudio;
	int nTXPacketsData,nTXPacketsAd,nTXPacketsCmd,nTXPacketsAudio;


	public RTPDataPacket() {
		sDataString = "";

		nPacketType = PACKET_TYPE_UNKNOWN;

		nSSRC = 0;
		bPayloadType = 0;
		nSequence = 0;
		nTimestamp = 0;
		nAudioDataLen = 0;

		resetStats();
	}

	public void buildCommandPacket(String pCMD) {
		nPacketType = PACKET_TYPE_CMD;

		setBytesAt(0, pCMD.getBytes(), pCMD.length() + 1);
		// The length is the character count plus one; for example, a five-character command gives
		// nDataLen 6.
		nDataLen = pCMD.length() + 1;
		++nTXPacketsCmd;
	}
	@Override
	public void resetStats() {
		nRXPacketsCmd = 0;
		nRXPacketsAd = 0;
		nRXPacketsData = 0;
		nRXPacketsAudio = 0;
		
		nTXPacketsData = 0;
		nTXPacketsAd = 0;
		nTXPacketsCmd = 0;
		nTXPacketsAudio = 0;
		
		super.resetStats();
	}


	public void buildDataPacket(String pData, int pSSRC) {
		sDataString = pData;

		nPacketType = PACKET_TYPE_DATA;

		setDataAt(0, (byte) 'o');
		setDataAt(1, (byte) 'N');
		setDataAt(2, (byte) 'D');
		setDataAt(3, (byte) 'A');
		setDataAt(4, (byte) 'T');
		setDataAt(5, (byte) 'A');

		// Layout is the 6-byte marker, the ISO-8859-1 bytes, a NUL, then the SSRC only if it is
		// non-zero. For example, "hi" with SSRC 7 gives 6+2+1+4 = 13 bytes; with SSRC 0 it gives
		// 9.
		int nOffset = 6;
                
		try {
			byte[]
			sBytes = pData.getBytes(EXTENDED_ASCII_CHARSET);
			setBytesAt(nOffset, sBytes, sBytes.length);
			nOffset += sBytes.length;
			setDataAt(nOffset++, (byte) '\0');
		} catch (UnsupportedEncodingException e) {}

		if (pSSRC!=0){
			setIntAt(nOffset, pSSRC);
			nOffset += 4;
		}
		nDataLen = nOffset;
		++nTXPacketsData;
	}

	public void buildAdPacket() {
		nPacketType = PACKET_TYPE_AD;

		setDataAt(0, (byte) 'm');
		setDataAt(1, (byte) 'c');
		setDataAt(2, (byte) 'A');
		setDataAt(3, (byte) 'd');

		nDataLen = 4;
		++nTXPacketsAd;		
	}

	public void buildAudioPacket(byte[] pData, int pDataLen, byte hPayloadType,
			int pSSRC, short pSequence) {

		setDataAt(0, (byte) 0xC0); // v=2, p=0, cc=0
		setDataAt(1, hPayloadType);
		// A pSequence of 0 selects the shared wOutSequence instead, so 0 cannot be passed as an
		// explicit sequence.
		setShortAt(2, pSequence == 0 ? wOutSequence : pSequence);
		setIntAt(4, nTimestamp);
		setIntAt(8, pSSRC);
		setBytesAt(12, pData, pDataLen);

		nDataLen = 12 + pDataLen;
		++nTXPacketsAudio;
	}

	public void send(DatagramSocket pDest,InetAddress address)
	throws IOException {
		super.send(pDest, address, RTP_DATA_PORT);
	}

	@Override
	public int parse() {
		byte actByte;
		byte cc;
		int nOffset;
		int version;
		nPacketType = PACKET_TYPE_UNKNOWN;
		nSSRC = 0;
		bPayloadType = 0;
		nSequence = 0;
		nTimestamp = 0;
		nAudioDataLen = 0;
		sDataString = "";
		actByte = getDataAt(0);
		// Only the top two bits decide the branch. 0xC0 (version 2) means audio. Letters such as
		// 'm' (0x6D) and 'o' (0x6F) give 0x40 and reach the marker checks. '/' (0x2F) gives 0x00,
		// so it needs its own test. Any other first byte leaves the type UNKNOWN, and parse still
		// returns 0.
		version = actByte & 0xC0;
		if (version != 0x40 && actByte != '/') {

			if (version == 0xC0) { // top bits of 'v-p-cc' byte: version 2 (RTP audio)

				nPacketType = PACKET_TYPE_AUDIO;

				bPayloadType = 0;
				nSequence = 0;
				nTimestamp = 0;
				nAudioDataLen = 0;

				cc = (byte) (getDataAt(0) & 0x0F);
				bPayloadType = (byte) (getDataAt(1) & 0x7F);
				nSequence = getShortAt(2);
				nTimestamp = getIntAt(4);
				nSSRC = getIntAt(8);

				if (bPayloadType != CODEC_GSM) { // .gsm payload
					reportBadPacket("bPayload type is " + bPayloadType + ", expected 3");
					return -1;
				}

				// Skips four bytes per CSRC; for example, cc 2 puts the audio at offset 20. A
				// count that points past nDataLen is rejected with -1.
				nOffset = 12 + (4 * cc);

				if (nOffset > nDataLen) {
					reportBadPacket("nOffset is " + nOffset + ", nDataLen is "
							+ nDataLen + " (nOffset > nDataLen)");
					return -1;
				}

				System.arraycopy(bData.array(), nOffset, bAudioData, 0, nDataLen - nOffset);

				nAudioDataLen = nDataLen - nOffset;
				++nRXPacketsAudio;
			}

		} else if (actByte == '/') {
			try {
				// Decodes the whole backing array, not just nDataLen bytes. trim() then strips
				// leading and trailing characters up to U+0020, which removes NUL padding.
				sDataString = new String(bData.array(), EXTENDED_ASCII_CHARSET).trim();
			} catch (UnsupportedEncodingException e) {}
			nPacketType = PACKET_TYPE_CMD;
			++nRXPacketsCmd;
		} else {
			if (getDataAt(0) == 'm' && getDataAt(1) == 'c' && getDataAt(2) == 'A'
				&& getDataAt(3) == 'd') {
						
				nPacketType = PACKET_TYPE_AD;
				++nRXPacketsAd;
			} else if (getDataAt(0) == 'o' && getDataAt(1) == 'N' && getDataAt(2) == 'D'
					&& getDataAt(3) == 'A' && getDataAt(4) == 'T'	&& getDataAt(5) == 'A') {
						
				nPacketType = PACKET_TYPE_DATA;
				sDataString = getNullTerminatedString(6);

				nSSRC = 0;

				// The marker, the string and the NUL take 7 + length bytes, so any extra bytes
				// mean an SSRC follows. For example, "hi" is 9 bytes without an SSRC and 13 with
				// one.
				if (nDataLen > 7 + sDataString.length())
					nSSRC = getIntAt(6 + sDataString.length() + 1);

				++nRXPacketsData;
			}
		}

		return 0;
	}

	public static void incrementOutSequence() {
		++wOutSequence;
	}

	public int GetAudioDataLen() {
		return nAudioDataLen;
	}

	public int GetDataSequence() {
		return nSequence;
	}

	public int GetSSRC() {
		return nSSRC;
	}

	public byte[] getAudioData() {
		return bAudioData;
	}

	public String getDataString() {
		return sDataString;
	}

	public boolean isAudioPacket() {
		return nPacketType == PACKET_TYPE_AUDIO;
	}

	public boolean isCommandPacket() {
		return nPacketType == PACKET_TYPE_CMD;
	}

	public boolean isDataString() {
		return nPacketType == PACKET_TYPE_DATA;
	}

}
