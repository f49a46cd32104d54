/*
 * Holds what the client knows about one connected station: identity strings, the SSRC, connection
 * times, feature flags and the two UDP endpoints it uses. Apart from plain accessors,
 * matchesAddress decides whether an incoming packet's source belongs to this peer.
 */
package org.quavono.client;

import java.net.InetSocketAddress;

public class Peer {
	String callsign, name;	// Callsign and name identifying this peer.
	String stationInfo;
	String location;
	String hostname;
	String softwareVersion;
	String textCharset;
	int packetSequence;
	int dwSSRC;					// Foreign SSRC for this peer.
	long timeConnect;
	long timeLastKeepAlive;
	/**
	 * Both feature flags start false until a setter turns them on.
	 */
	boolean supportsSSRC = false;
	boolean supportsBYE = false;
	InetSocketAddress dataSockAddress;
	InetSocketAddress controlSockAddress;

	public boolean matchesAddress(InetSocketAddress peerAddr) {
		// on a non-default UDP port, just verify the IP address
		if (peerAddr.equals(dataSockAddress) || peerAddr.equals(controlSockAddress))
			return true;
		else if (peerAddr.getPort() != AddrClient.DEFAULT_DATA_PORT && peerAddr.getPort() != AddrClient.DEFAULT_CONTROL_PORT) {
			// dataSockAddress must be non-null here, and controlSockAddress too unless the data
			// address already matched, because getAddress() is called without a null check.
			return peerAddr.getAddress().equals(dataSockAddress.getAddress()) || peerAddr.getAddress().equals(controlSockAddress.getAddress());
		} else
			return false;
	}

	public String getCallsign() {
		return callsign;
	}
	public InetSocketAddress getControlSockAddress() {
		return controlSockAddress;
	}
	public InetSocketAddress getDataSockAddress() {
		return dataSockAddress;
	}
	public String getHostname() {
		return hostname;
	}
	public String getLocation() {
		return location;
	}
	public String getName() {
		return name;
	}
	public int getPacketSequence() {
		return packetSequence;
	}
	public int getSSRC() {
		return dwSSRC;
	}
	public String getSoftwareVersion() {
		return softwareVersion;
	}
	public String getStationInfo() {
		return stationInfo;
	}
	public String getTextCharset() {
		return textCharset;
	}
	public long getTimeConnect() {
		return timeConnect;
	}
	public long getTimeLastKeepAlive() {
		return timeLastKeepAlive;
	}
	public boolean isSupportsBYE() {
		return supportsBYE;
	}
	public boolean isSupportsSSRC() {
		return supportsSSRC;
	}
	public void setCallsign(String callsign) {
		this.callsign = callsign;
	}
	public void setControlSockAddress(InetSocketAddress controlSockAddress) {
		this.controlSockAddress = controlSockAddress;
	}
	public void setDataSockAddress(InetSocketAddress dataSockAddress) {
		this.dataSockAddress = dataSockAddress;
	}
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPacketSequence(int packetSequence) {
		this.packetSequence = packetSequence;
	}
	public void setSSRC(int dwSSRC) {
		this.dwSSRC = dwSSRC;
	}
	public void setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
	}
	public void setStationInfo(String stationInfo) {
		this.stationInfo = stationInfo;
	}
	public void setSupportsBYE(boolean supportsBYE) {
		this.supportsBYE = supportsBYE;
	}
	public void setSupportsSSRC(boolean supportsSSRC) {
		this.supportsSSRC = supportsSSRC;
	}
	public void setTextCharset(String textCharset) {
		this.textCharset = textCharset;
	}
	public void setTimeConnect(long timeConnect) {
		this.timeConnect = timeConnect;
	}
	public void setTimeLastKeepAlive(long tmLast) {
		this.timeLastKeepAlive = tmLast;
	}
}
