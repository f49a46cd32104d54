package org.quavono.transport;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * A packet wrapper which is used primarily because of the higher level of
 * functionality which it provides for manipulating binary data that we receive
 * over the network.
 */
public abstract class RTPPacket 
{
	public static final int CODEC_GSM = 3;
	
	public static final int RTP_DATA_PORT = 5198;
	public static final int RTP_CONTROL_PORT = 5199;	
	public static final int MAX_PACKET_SIZE = 2000;

	private static final String EXTENDED_ASCII_CHARSET = "ISO-8859-1";
	
	private static int nRXPackets, nTXPackets;
	private static InetSocketAddress DEFAULT_SOCKET_ADDR;
	
	static {
		try {
			// The address is built from a literal four-byte array, so no name lookup happens.
			// Peers default to loopback on the control port.
			DEFAULT_SOCKET_ADDR = new InetSocketAddress(InetAddress.getByAddress(new byte[] { (byte)127, (byte)0, (byte)0, (byte)1 }), RTP_CONTROL_PORT);			
		}
		catch(UnknownHostException ex) {
			// We will never get here!!
		}
	}
	
	protected ByteBuffer bData;
	protected int nDataLen;
	private InetSocketAddress peerSocketAddr;
	
	public RTPPacket()
	{
		// Allocate storage to hold the datagram data.  This is allocated once
		// when the packet object is created and then reused.
		bData = ByteBuffer.allocate(MAX_PACKET_SIZE);
		
		// By default we always want numeric values we place in RTP packets to be
		// in "big-endian" byte order.
		bData.order(ByteOrder.BIG_ENDIAN);
		
		nDataLen = 0;
		peerSocketAddr = DEFAULT_SOCKET_ADDR;
		resetStats();
	}
	
	public void receive(DatagramSocket inputSocket) throws IOException {
		// Reset first so the packet reads as empty if the receive throws.
		nDataLen = 0;
		
		// Set the data array to all zeros (not sure why, just a precaution for now)
		Arrays.fill(bData.array(), (byte)0);
		// A datagram longer than MAX_PACKET_SIZE is truncated to its first 2000 bytes.
		DatagramPacket p = new DatagramPacket(bData.array(), MAX_PACKET_SIZE);
		
		inputSocket.receive(p);
		nRXPackets++;
		peerSocketAddr = (InetSocketAddress)p.getSocketAddress();
		nDataLen = p.getLength();
	}
	
	public void receiveFromBuffer(byte[] rxBuff, int nOffset, int nLen) throws IOException {

		// Sanity-check
		if(nLen > MAX_PACKET_SIZE)throw new IOException("Maximum packet size exceeded");
		
		// Set the data array to all zeros (not sure why, just a precaution for now)
		Arrays.fill(bData.array(), (byte)0);
		
		// Transfer the data from the raw receive buffer into the packet
		System.arraycopy(rxBuff, nOffset, bData.array(), 0, nLen);
		
		// Set the data length
		nDataLen = nLen;
		nRXPackets++;
		// Data copied from a buffer has no sender, so the peer is set to loopback on the control
		// port.
		peerSocketAddr = new InetSocketAddress("127.0.0.1", RTP_CONTROL_PORT);
	}	
	public void receiveFromBuffer(ByteBuffer rxBuff) throws IOException {
		// Reads the backing array from index 0 up to the limit, ignoring position and array
		// offset.
		receiveFromBuffer(rxBuff.array(), 0, rxBuff.limit());
	}
	public void receiveFromBuffer(byte[] rxBuff, int nLen) throws IOException {
		receiveFromBuffer(rxBuff, 0, nLen);
	}	
	
	/**
	 * Tries to send this datagram to the indicated port and address using the
	 * specified socket.
	 */
	public void send(DatagramSocket outputSocket, InetAddress destAddr, int nPort) throws IOException {
		// Only the first nDataLen bytes are sent. The set*At methods never change nDataLen, so a
		// subclass building a packet must set it before sending.
		outputSocket.send(new DatagramPacket(bData.array(), nDataLen, destAddr, nPort));
		nTXPackets++;
	}
	
	public static InetSocketAddress addressToSocketAddress(InetAddress addr, int nPort) {
		return new InetSocketAddress(addr.getHostAddress(), nPort);
	}
	
	public void setPeerAddress(InetAddress peerAddr, int nPeerPort) {
		peerSocketAddr = addressToSocketAddress(peerAddr, nPeerPort);
	}	

	/**
	 * Retrieve data from the packet in the form of a String.  The characters are
	 * extracted from the data using ISO-8859-1 character encoding, forming an
	 * ASCII-compatible string or a string in an 8-bit extended ASCII character set.
	 * The string starts at the start offset and ends at the end offset (or the
	 * end of the packet data, whichever comes first), inclusive.
	 * @param nStart The string will start at this zero-based offset.
	 * @param nEnd The end index, used to terminate a fixed-length string.
	 */
	public String getDataString(int nStart, int nEnd) {
		if(nStart >= nDataLen)return "";
		
		// Determine how many characters in the string
		int nChars = nDataLen - nStart;
		
		// Do any truncation
		int nLen = (nEnd - nStart) + 1;
		if(nLen < nChars)nChars = nLen;
		
		// Extract the string from the packet data
		String s = null;
		try {			
			s = new String(bData.array(), nStart, nChars, EXTENDED_ASCII_CHARSET);		
		}
		catch(UnsupportedEncodingException uex) {
			// we will never get here
		}
		if(s == null)s = "";
		return s;
	}
	
	/**
	 * Stops at the first zero byte. If there is none before nDataLen, the rest of the data is
	 * returned.
	 */
	public String getNullTerminatedString(int nStart) {
		int nEnd;
		if(nStart >= nDataLen) return "";
		int nChars = nDataLen - nStart;
		int nLen = nDataLen;
		byte[] buf = bData.array();
		for(int i = nStart; i < nLen; i++)
		{
			if(buf[i] == 0)
			{
				nEnd = i;
				nChars = nEnd - nStart;
				break;
			}
		}
		String s = "";
		try
		{
			s = new String(buf, nStart, nChars, EXTENDED_ASCII_CHARSET);
		}
		catch(UnsupportedEncodingException uex)
		{
			
		}
		return s;
	}
	
	public String getDataString(int nStart) {
		return getDataString(nStart, nDataLen - 1);
	}
	
	public byte getDataAt(int nOffset) {
		// Bounds are checked against the buffer size, not nDataLen, so reading past the received
		// data returns the zeros left by the clearing in receive. Offsets outside 0..1999 return 0
		// instead of throwing.
		if(nOffset < 0 || nOffset >= MAX_PACKET_SIZE)return 0;
		return bData.get(nOffset);
	}
	public short getShortAt(int nOffset) {
		if(nOffset < 0 || nOffset >= MAX_PACKET_SIZE)return 0;		
		return bData.getShort(nOffset);
	}	
	public int getIntAt(int nOffset) {
		if(nOffset < 0 || nOffset >= MAX_PACKET_SIZE)return 0;		
		return bData.getInt(nOffset);
	}	
	
	public void setDataAt(int nOffset, byte b) {
		bData.put(nOffset, b);
	}
	public void setShortAt(int nOffset, short s) {
		bData.putShort(nOffset, s);
	}	
	public void setIntAt(int nOffset, int n) {
		bData.putInt(nOffset, n);
	}

	public void setBytesAt(int nOffset, byte[] b, int nLen) {
		// The put is relative, so the position is saved and restored to leave later relative
		// operations unaffected.
		int nPos = bData.position();
		((Buffer)bData).position(nOffset);
		bData.put(b, 0, nLen);
		((Buffer)bData).position(nPos);
	}
	
	public abstract int parse();
	
	public void resetStats() {
		// The counters are static and shared by every packet, so constructing any packet zeroes
		// the totals for all of them.
		nRXPackets = nTXPackets = 0;
	}
	
	/**
	 * Displays a report of the contents of the bad packet in a hex dump.
	 */
	public void reportBadPacket(String explanation) {
		// Every dump locks the one shared default address, so reports from several threads print
		// whole rather than interleaved.
		synchronized(DEFAULT_SOCKET_ADDR) {
			System.out.println("***BAD PACKET DETECTED***  Peer=" + peerSocketAddr.toString() + ": " + explanation);
			
			// Print hex dump
			byte[] buff = getBinaryData();
			for(int i=0; i<buff.length; i+=16) {
				StringBuffer sb = new StringBuffer();
				for(int j=0; j<16; j++)
				{
					int pos = i+j;
					if(pos < buff.length)
					{
						byte b = buff[pos];
						String sByte = java.lang.Integer.toHexString(b & 0xFF);
						if(sByte.length() == 1)sb.append('0');
						sb.append(sByte).append(' ');
					}
					else
					{
						break;
					}
				}
				sb.append("   ");
				for(int k=0; k<16; k++)
				{
					int pos = i+k;
					if(pos < buff.length)
					{
						byte b = buff[pos];
						// Bytes are signed, so values 0x80 and up are negative and print as '.'.
						if(b >= 32 && b <= 127)
						{
							sb.append((char)b);
						}
						else
						{
							sb.append('.');
						}
					}
					else
					{
						break;
					}
				}
				System.out.println(sb.toString());
			}
		}
	}
	
	/**
	 * Returns the packet data as an array of bytes.
	 */
	public byte[] getBinaryData() {
		byte[] b = new byte[nDataLen];
		System.arraycopy(bData.array(), 0, b, 0, nDataLen);
		return b;
	}
	
	public static int getnRXPackets() {
		return nRXPackets;
	}
	
	public static int getnTXPackets() {
		return nTXPackets;
	}
	
	/**
	 * Given the signed representation of a value that is stored as an unsigned short,
	 * returns the equivalent unsigned value as an int value.
	 */
	public static int makeUnsignedShort(short value) {
		// Example: (short)0xFFFE is -2, giving 65536 - 2 = 65534.
		return (value >= 0) ? (int)value : 65536 + (int)value;
	}
	
	/**
	 * Converts a raw byte value to a short (two byte) value that has the same
	 * numeric value as the byte read as unsigned.
	 */
	protected short byteToShort(byte value) {
		short s = (short)value;
		// Example: byte 0xFF is -1, giving -1 + 256 = 255.
		if(s < 0)s = (short)(((int)s) + 256);
		return s;
	}
	
	public int getDataLen() {
		return nDataLen;
	}
	
	public InetSocketAddress getPeerSocketAddress() {
		return peerSocketAddr;
	}
	
	public void setPeerAddress(InetSocketAddress peerSocketAddr) {
		this.peerSocketAddr = peerSocketAddr;
	}	
}
