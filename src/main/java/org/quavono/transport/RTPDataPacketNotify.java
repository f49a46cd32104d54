/*
 * Holds one received data packet for hand-off: its type, SSRC, sequence, source address, string
 * data and a private copy of its binary bytes.
 */
package org.quavono.transport;

import java.net.InetAddress;

public class RTPDataPacketNotify {

	/**
	 * These values differ from RTPDataPacket's PACKET_TYPE_ constants (audio is 0 here but 1
	 * there), so a type must be mapped, not copied.
	 */
	public static final int DATA_TYPE_AUDIO = 0;
	public static final int DATA_TYPE_STRING = 1;
	public static final int DATA_TYPE_AD = 2;
	public static final int DATA_TYPE_CMD = 3;

	
	byte[] binaryData;
	String stringData;

	int dataType;
	int SSRC;
	int sequence;
	
	InetAddress sourceAddr;


	
	public void setBinaryData(byte[] data, int dataLen)
	{
		// Copies the first dataLen bytes into a new array, so later reuse of the source buffer
		// leaves them unchanged. A dataLen above data.length throws IndexOutOfBoundsException.
		binaryData = new byte[dataLen];
		System.arraycopy(data, 0, binaryData, 0, dataLen);
	}


	
	
	public byte[] getBinaryData()
	{
		return binaryData;
	}

	public int getDataType()
	{
		return dataType;
	}

	public int getSSRC()
	{
		return SSRC;
	}

	public int getSequence()
	{
		return sequence;
	}

	public InetAddress getSourceAddr()
	{
		return sourceAddr;
	}

	public String getStringData()
	{
		return stringData;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public void setSSRC(int SSRC)
	{
		this.SSRC = SSRC;
	}

	public void setSequence(int sequence)
	{
		this.sequence = sequence;
	}

	public void setSourceAddr(InetAddress sourceAddr)
	{
		this.sourceAddr = sourceAddr;
	}

	public void setStringData(String stringData)
	{
		this.stringData = stringData;
	}

}
