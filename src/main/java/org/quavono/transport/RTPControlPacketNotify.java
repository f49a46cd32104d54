/*
 * Carries the values taken from a received RTP control packet as plain fields with getters and
 * setters, so they can be passed on as one object. These are the sender address, name, phone,
 * tool, reply port, DTMF acceptance, BYE state and reason, and the OVER marker. It does no
 * validation or copying: each setter stores its argument as given, including null.
 */
package org.quavono.transport;

import java.net.InetAddress;

public class RTPControlPacketNotify {
  InetAddress address;

  String name;
  String phone;
  String tool;
  /**
   * A signed short, so a port above 32767 reads back negative; for example, 40000 reads as -25536.
   * Use replyPort & 0xFFFF to get the unsigned port.
   */
  short replyPort;
  boolean acceptDTMF;
  String BYEReason;
  boolean BYE;
  boolean over;

  public InetAddress getAddress()
  {
    return address;
  }

  public String getBYEReason()
  {
    return BYEReason;
  }

  public boolean isBYE()
  {
    return BYE;
  }

  public String getName()
  {
    return name;
  }

  public String getPhone()
  {
    return phone;
  }

  public short getReplyPort()
  {
    return replyPort;
  }

  public String getTool()
  {
    return tool;
  }

  public boolean isAcceptDTMF()
  {
    return acceptDTMF;
  }

  public void setAcceptDTMF(boolean acceptDTMF)
  {
    this.acceptDTMF = acceptDTMF;
  }

  public void setAddress(InetAddress address)
  {
    this.address = address;
  }

  public void setBYE(boolean BYE)
  {
    this.BYE = BYE;
  }

  public void setBYEReason(String BYEReason)
  {
    this.BYEReason = BYEReason;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setOver(boolean over)
  {
    this.over = over;
  }

  public boolean isOver()
  {
    return over;
  }

  public void setPhone(String phone)
  {
    this.phone = phone;
  }

  public void setReplyPort(short replyPort)
  {
    this.replyPort = replyPort;
  }

  public void setTool(String tool)
  {
    this.tool = tool;
  }

}
