package org.quavono.transport;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class RTPControlPacket extends RTPPacket {
  String CNAME;
  String name;
  String email;
  String phone;
  String tool;
  String loc;
  short replyPort;
  boolean acceptDTMF;
  String BYEReason;
  String appDefinedName;
  int nOffset;
  int nRTCPOffset;
  short nPayloadType;


  public RTPControlPacket() {
    init();
  }

  @Override
  public int parse() {

    init(); // clear any old state
    nOffset = 0;
    nRTCPOffset = 0;
    nPayloadType = 0;

    short rtcpPayloadType;

    while (true) {
      // stop at the end of the received data
      if (nOffset + 4 > nDataLen)
        return 0;

      rtcpPayloadType = parseRTCP();

      if (rtcpPayloadType == 0)
        return 0;

      if (rtcpPayloadType == RTP_SDES) {
        parseSDESPayload();
		nPayloadType = rtcpPayloadType;
      }

      if (rtcpPayloadType == RTP_BYE) {
        parseBYEPayload();
		nPayloadType = rtcpPayloadType;
      }

      if (rtcpPayloadType == RTP_APP) {
        parseAppDefinedPayload();
		nPayloadType = rtcpPayloadType;
      }

	  // continue with the next RTCP packet in the compound packet
	  nOffset = nRTCPOffset;
    }
  }

  public void buildSDES() {
    nOffset = 0;

    addRTCP((short)201 /* RTP_RR */, null);
    addRTCP(RTP_SDES, null);

    nDataLen = nOffset;
  }
  public void buildBYE(String pBYEReason) {
    nOffset = 0;

    addRTCP((short)201 /* RTP_RR */, null);
    addRTCP(RTP_BYE, pBYEReason);

    nDataLen = nOffset;
  }

  public void buildOVER() {
	nOffset = 0;

	addRTCP((short)201 /* RTP_RR */, null);
	addRTCP(RTP_APP, null);

	nDataLen = nOffset;
  }

  public void Send(DatagramSocket pDest, InetAddress address)
    throws IOException {
    super.send(pDest,address,RTP_CONTROL_PORT);
  }

  private void parseSDESPayload() {

    while (nOffset < nDataLen && getDataAt(nOffset) != 0) {

      byte sdesPayloadType = getDataAt(nOffset++);
      if (nOffset >= nDataLen)
        break;
      short nPayloadLen = byteToShort(getDataAt(nOffset++));

      if (nPayloadLen < 0 || nOffset + nPayloadLen > nDataLen)
        break;

      String payload = getDataString(nOffset, nOffset + nPayloadLen - 1);

      switch (sdesPayloadType) {
        case 1:	// CNAME
          CNAME = payload;
          break;

        case 2: // NAME
          name = payload;
          break;

        case 3: // EMAIL
          email = payload;
          break;

        case 4: // PHONE
          phone = payload;
          break;

        case 5: // LOC
          loc = payload;
          break;

        case 6: // TOOL
          tool = payload;
          break;

        case 8: // extended payload

                // extended payload: type/value pair
          if (nPayloadLen < 1)
            break;
          short nExtNameLen = byteToShort(getDataAt(nOffset));
          if (nExtNameLen < 0 || 1 + nExtNameLen > nPayloadLen)
            break;
          String extPayload = getDataString(nOffset + 1, nOffset + 1 + nExtNameLen - 1);
          String extValue = getDataString(nOffset + 1 + nExtNameLen, nOffset + nPayloadLen - 1);

          try {
            if (extPayload.equals("P"))
              replyPort = (short) Integer.parseInt(extValue);

            if (extPayload.equals("D"))
              acceptDTMF = Integer.parseInt(extValue) == 1 ? true : false;
          } catch (NumberFormatException e) {
            // ignore a malformed extended value
          }

          break;
      }

      nOffset += nPayloadLen;
    }
  }

  private void parseBYEPayload() {
    if (nOffset >= nDataLen)
      return;
    short nReasonLen = byteToShort(getDataAt(nOffset++));
    if (nReasonLen < 0 || nOffset + nReasonLen > nDataLen)
      return;
    BYEReason = getDataString(nOffset, nOffset + nReasonLen - 1);

    nOffset += nReasonLen;
  }

  private void parseAppDefinedPayload() {
    // the name is four characters right after the SSRC, with no length byte
    if (nOffset + 4 > nDataLen)
      return;
    appDefinedName = getDataString(nOffset, nOffset + 3);

    nOffset += 4;
  }

  private short parseRTCP() {
    byte bVersion = getDataAt(nOffset++);
    byte bPayloadType = getDataAt(nOffset++);
    short wLength = getShortAt(nOffset);
    nOffset += 2;
    short wPayloadType = byteToShort(bPayloadType);

    nRTCPOffset = nOffset + (wLength & 0xFFFF) * 4;
    nOffset += 4;

    return wPayloadType;
  }

  private void buildSDESPayload() {
    
	//
	// SDES entries
	//

    putSDESString((byte) 1, CNAME);
    putSDESString((byte) 2, name);
    putSDESString((byte) 3, email);
    putSDESString((byte) 4, phone);
	
	if (!loc.equals(""))
	    putSDESString((byte) 5, loc);

	putSDESString((byte) 6, tool);


	//
	// SDES extended entries (type=8)
	//

	String replyPortString = Integer.toString(RTP_DATA_PORT);

	setDataAt(nOffset++, (byte) 8);	// extended type
	setDataAt(nOffset++, (byte)(replyPortString.length() + 2));	// length
	setDataAt(nOffset++, (byte) 1);	// length of extended type name
	setDataAt(nOffset++, (byte) 'P');	// extended type, field: P(ort)
	setBytesAt(nOffset, replyPortString.getBytes(), replyPortString.length());	// data
	nOffset += replyPortString.length();	

	String acceptDTMFString = acceptDTMF ? "1" : "0";
	setDataAt(nOffset++, (byte) 8);	// extended type
	setDataAt(nOffset++, (byte)(acceptDTMFString.length() + 2));	// length
	setDataAt(nOffset++, (byte) 1);	// length of extended type name
	setDataAt(nOffset++, (byte) 'D');	// extended type, field: D(TMF)
	setBytesAt(nOffset, acceptDTMFString.getBytes(), acceptDTMFString.length());	// data
	nOffset += acceptDTMFString.length();

    putSDESString((byte) 0, "");	// mark the end of SDES data

    // pad the SDES with data so that it breaks on a 4-byte boundary

    if (nOffset % 4 != 0)
      nOffset = nOffset + (4 - (nOffset % 4));

    nDataLen = nOffset;
  }

  private void addRTCP(short wPayloadType, String result) {
    int nOffset1, nOffset2;

    nOffset1 = nOffset;


    switch (wPayloadType) {
      case 201:		// /* RR */

                // v=2, p=0, count=0 ENDIAN
        setDataAt(nOffset++, (byte) 0xC0);
                // PT=201
        setDataAt(nOffset++, (byte) 0xC9);

                // length in 32-bit words -1 (2 words long) ENDIAN
        setShortAt(nOffset, (short) 1);
        nOffset += 2;

                // SSRC ENDIAN
        setIntAt(nOffset, 0x00000000);
        nOffset += 4;

        break;

      case RTP_SDES: // /* SDES */

                // v=2, p=0, count=1 ENDIAN
        setDataAt(nOffset++, (byte) 0xE1);
                // PT=202
        setDataAt(nOffset++, (byte) 0xCA);
        nOffset2 = nOffset;

		// length in 32-bit words -1 (variable, filled in below) ENDIAN
        nOffset += 2;

		// SSRC ENDIAN
        setIntAt(nOffset, 0x00000000);
        nOffset += 4;

        buildSDESPayload();

		// mark the end of the packet
        setIntAt(nOffset, 4);
        nOffset += 4;

        setShortAt(nOffset2, (short) ((nOffset - nOffset1) / 4 - 1));
        break;

      case RTP_BYE: // /* BYE */

                // v=2, p=0, count=1 ENDIAN
        setDataAt(nOffset++, (byte) 0xE1);
                // PT=203
        setDataAt(nOffset++, (byte) 0xCB);
        nOffset2 = nOffset;

                // length in 32-bit words-1 ENDIAN (short, filled in below)
        nOffset += 2;

                // SSRC ENDIAN
        setIntAt(nOffset, 0x00000000);
        nOffset += 4;
	
		if (result == null)
			result = "";

        int nSDESLength = (result.length() + 4) / 4 * 4 - 1;
		setDataAt(nOffset++, (byte) nSDESLength);
		setBytesAt(nOffset, result.getBytes(), result.length());
		setBytesAt(nOffset += result.length(), new byte[] { 0, 0, 0, 0, 0 }, nSDESLength - result.length());

		nOffset += nSDESLength - result.length();

		// mark the end of the packet
        setIntAt(nOffset, 4);
        nOffset += 4;

        setShortAt(nOffset2, (short) ((nOffset - nOffset1) / 4 - 1));
        break;

      case RTP_APP:	// /* APP */

		// v=2, p=0, subtype=0 ENDIAN
		setDataAt(nOffset++, (byte) 0xE1);
		// PT=204
		setDataAt(nOffset++, (byte) 0xCC);
		nOffset2 = nOffset;

		// length in 32-bit words-1 ENDIAN (short, filled in below)
		nOffset += 2;

		// SSRC ENDIAN
		setIntAt(nOffset, 0x00000000);
		nOffset += 4;

		String appName = "OVER";
		setBytesAt(nOffset, appName.getBytes(), appName.length());
		nOffset += 4;
		
		setShortAt(nOffset2, (short) (((nOffset - nOffset1) / 4) - 1));
		break;
    }

  }

  private void putSDESString(
      int nPayloadType,
      String data) {
    if (data != null) {
      setDataAt(nOffset++, (byte) nPayloadType);
      setDataAt(nOffset++, (byte) data.length());

      if (data.length() > 0)
        setBytesAt(nOffset, data.getBytes(), data.length());

      nOffset += data.length();
    }
  }
	// check that the packet is the special "OVER" RTCP packet
	public boolean isOver() {
		return isAppDefinedPacket() && "OVER".equals(getAppDefinedName());
	}

	// clear any state that remains from the last RTCP packet that was parsed
	private void init() {
		nPayloadType = 0;
		CNAME = "";
		email = "";
		name = "";
		phone = "";
		tool = "";
		loc = "";
		BYEReason = "";
		replyPort = RTP_DATA_PORT;
		acceptDTMF = false;
		nOffset = 0;
	}

	private static final short RTP_BYE = 203;
	private static final short RTP_APP = 204;
	private static final short RTP_SDES = 202;

	// check if this is the specific type of RTCP packet
	public boolean isAppDefinedPacket() {
		return nPayloadType == RTP_APP;
	}

	// check if this is the specific type of RTCP packet
	public boolean isBYEPacket() {
		return nPayloadType == RTP_BYE;
	}

	// check if this is the specific type of RTCP packet
	public boolean isSDESPacket() {
		return nPayloadType == RTP_SDES;
	}

	public String getAppDefinedName() {
		return appDefinedName;
	}

	public String getBYEReason() {
		return BYEReason;
	}

	public String getCNAME() {
		return CNAME;
	}

	public String getEmail() {
		return email;
	}

	public String getLoc() {
		return loc;
	}

	public int getNOffset() {
		return nOffset;
	}

	public short getNPayloadType() {
		return nPayloadType;
	}

	public int getNRTCPOffset() {
		return nRTCPOffset;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public short getReplyPort() {
		return replyPort;
	}

	public String getTool() {
		return tool;
	}

	public boolean isAcceptDTMF() {
		return acceptDTMF;
	}

	public void setAcceptDTMF(boolean acceptDTMF) {
		this.acceptDTMF = acceptDTMF;
	}

	public void setAppDefinedName(String appDefinedName) {
		this.appDefinedName = appDefinedName;
	}

	public void setBYEReason(String reason) {
		BYEReason = reason;
	}

	public void setCNAME(String cname) {
		if (cname != null)
			CNAME = cname;
	}

	public void setEmail(String email) {
		if (email != null)
			this.email = email;
	}

	public void setLoc(String loc) {
		this.loc = loc;
	}

	public void setNOffset(int offset) {
		nOffset = offset;
	}

	public void setNPayloadType(short payloadType) {
		nPayloadType = payloadType;
	}

	public void setNRTCPOffset(int offset) {
		nRTCPOffset = offset;
	}

	public void setName(String name) {
		if (name != null)
			this.name = name;
	}

	public void setPhone(String phone) {
		if (phone != null)
			this.phone = phone;
	}

	public void setReplyPort(short replyPort) {
		this.replyPort = replyPort;
	}

	public void setTool(String tool) {
		if (tool != null)
			this.tool = tool;
	}
}
