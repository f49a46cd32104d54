package org.quavono.client;

import android.os.NetworkOnMainThreadException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.quavono.transport.RTPControlPacket;
import org.quavono.transport.RTPDataPacket;
import org.quavono.transport.RTPPacket;

/**
 * Talks to an QuavoNo relay server. A relay server
 * is specified at startup, and all packets to be routed through it
 * are sent using the sendPacket() method.
 */
public class RelayClient implements Runnable {
	public static final boolean USE_STANDARD_PACKET_SOURCE_PORTS = true;

	/**
	 * One candidate relay. ipv4RelayAddress stays null until a ping response carries an "ipv4"
	 * entry, and getRelayServer() then prefers it.
	 */
	static class RelayServerInfo {
		InetAddress relayServer;
		DatagramSocket relaySocket;
		InetSocketAddress relaySockAddr;
		String ipv4RelayAddress;
	}
	
	/** Time interval between refreshes of registration on server */
	private static final int REGISTER_REFRESH_INTERVAL = 20000;

	/** Well-known port used locally and on the relay server */
	public static final int RELAY_PORT = 7000;
	/**
	 * If no ping response arrives within this time, the delegate gets onRelayPing(address, false).
	 */
	private static final long PING_TIMEOUT_MS = 10000;


	/** Relay Server request type */
	private static final int REQUEST_TYPE_DATA = 1;
	/** Relay Server request type */
	private static final int REQUEST_TYPE_REGISTER = 3;
	/** Relay Server request type */
	private static final int REQUEST_TYPE_UNREGISTER = 4;
	/** Relay Server request type */
	private static final int REQUEST_TYPE_DROP_FLOW = 5;
	/** Relay Server request type */
	private static final int REQUEST_TYPE_PING = 6;
	
	/** Relay Server response type */
	private static final int RESPONSE_TYPE_DATA = 1;
	/** Relay Server response type */
	private static final int RESPONSE_TYPE_ERROR = 2;
	/** Relay Server response type */
	private static final int RESPONSE_TYPE_PING = 3;
	/**
	 * An ACK needs no action. The receive loop accepts it without logging it as unrecognized.
	 */
	private static final int RESPONSE_TYPE_ACK = 4;

	/**
	 * Response header: 1 type byte, a 4-byte IPv4 address, then two 2-byte ports, so 1+4+2+2 = 9.
	 * Shorter datagrams are dropped, and any payload starts at this offset.
	 */
	private static final int MIN_CLIENT_PACKET_SIZE = 9;
	/**
	 * The only error code given a localized message. Other codes reach the delegate as "Unknown
	 * error".
	 */
	private static final int ERR_ALLOCATION = 1;

	/** List of relay server addresses */
	ArrayList<RelayServerInfo> relayServerList = new ArrayList<RelayServerInfo>();

	/**
	 * Index into relayServerList. Each startup(String, ...) after the first advances it, wrapping
	 * to 0.
	 */
	int iSelectedRelayServer;
	RelayServerInfo selectedRelayServerInfo;

	/** Socket used to send/receive packets via the proxy server. */
	DatagramSocket serverSocket;
	/** Timer for registration refresh */
	Timer registrationTimer;
	Timer pingTimer;
	/** IP version to use */
	boolean fForceIPv6 = false;
	/** Name of relay server */
	String relayServerName;
	/** Callback delegate */
	PacketListener.PacketListenerDelegate callbackDelegate;
	/** My own callsign */
	String clientCallsign;
	
	final void logMessage(String msg) {
		QuavoNoApp.getInstance().logMessage("RelayClient: " + msg);
	}
	
	final void logDebugMessage(String msg) {
		QuavoNoApp.getInstance().logDebugMessage("RelayClient: " + msg);
	}
	
	/**
	 * If a server has been selected, return the selected server. Otherwise return null.
	 * @return InetAddress The InetAddress of the relay server, or null
	 */
	public InetAddress getRelayServer() { 
		// The IPv4 address learned from the ping wins. If it fails to parse, this falls back to
		// the resolved address.
		if (selectedRelayServerInfo != null) {
			if (selectedRelayServerInfo.ipv4RelayAddress != null) {
				try {
					return InetAddress.getByName(selectedRelayServerInfo.ipv4RelayAddress);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
			return selectedRelayServerInfo.relayServer; 
		}
		else return null;
	}
	
	/**
	 * Parse a relay server PING response packet and return the corresponding IPv4 address as a String.
	 * @param dgp The DatagramPacket containing a relay server ping response packet.
	 * @return An IPv4 address as a String, or null.
	 */
	public static String parseIPv4AddressFromPingResponse(DatagramPacket dgp) {
		byte packetData[] = dgp.getData();
		// Any other type, or a packet without the full 9-byte header, yields null.
		if (dgp.getLength() < MIN_CLIENT_PACKET_SIZE || packetData[0] != RESPONSE_TYPE_PING)
			return null;
		int dataLength = dgp.getLength() - MIN_CLIENT_PACKET_SIZE;
		// The ipv4 address will be found in the data part of the packet
		// if it is appended to the ping  response.
		if (dataLength > 0) {
			String pingDataStr = new String(packetData, MIN_CLIENT_PACKET_SIZE, dataLength);
			// The payload is CRLF-separated "key:value" lines. A line with more than one colon
			// splits into more than two parts and is skipped.
			String[] kvList = pingDataStr.split("\\r\\n");
			for (String kvEntry : kvList) {
				String [] kv = kvEntry.split(":");
				if (kv != null && kv.length == 2 && "ipv4".equals(kv[0])) {
					return kv[1].trim(); // The ipv4 value
				}
			}
		}
		return null;
	}
	
	/**
	 * Initialize the relay client with the supplied relay server.
	 */
	public boolean startup(RelayServerInfo relayServerInfoArg,  PacketListener.PacketListenerDelegate delegate, String theClientCallsign) {
		// Release the previous socket and refresh timer first, or binding local port 7000 again
		// fails.
		shutdown();
		callbackDelegate = delegate;
		try {
			relayServerList.clear();
			relayServerInfoArg.relaySockAddr = new InetSocketAddress(relayServerInfoArg.relayServer, RELAY_PORT);
			relayServerList.add(relayServerInfoArg);
			selectedRelayServerInfo = relayServerList.get(0);
			iSelectedRelayServer = 0;
			logDebugMessage("Using relay server at " + selectedRelayServerInfo.relaySockAddr.toString());

			// Open a datagram socket on the relay port
			InetAddress ipAddress = null;
			if (fForceIPv6)
				ipAddress = Inet6Address.getByName("::");
			else
				ipAddress = InetAddress.getByName("0.0.0.0");
			// Fixed local port on all interfaces. A bind failure returns false before any receive
			// thread starts.
			serverSocket = new DatagramSocket(RELAY_PORT, ipAddress);
		} catch (IOException e) {
			logMessage("startup: " + e.toString());
			return false;
		}

		clientCallsign = theClientCallsign;
		// Register and drop-flow packets need a non-empty callsign, so this placeholder is used.
		if (clientCallsign == null || clientCallsign.length() == 0)
			clientCallsign = "NOCALL";

		//create a thread to receive
		Thread newthread = new Thread(this);
		newthread.setName("RelayClient");
		// Daemon, so this thread never keeps the process alive. It ends once shutdown() nulls
		// serverSocket.
		newthread.setDaemon(true);
		newthread.start();		
		
		return true;
	}

	/*
	 * Initialize the relay client with the next address resolved for the given relay server name.
	 */
	public boolean startup(String relayServerNameArg,  PacketListener.PacketListenerDelegate delegate, String theClientCallsign) {
		shutdown();
		callbackDelegate = delegate;
		relayServerName = relayServerNameArg;		
		try {
			// Resolution happens only while the list is empty. Later calls, such as
			// switchToNextRelayServer(), rotate through the addresses already stored. For three
			// addresses the index goes 0, 1, 2, 0.
			if (relayServerList.size() == 0) {
				// If the relay server list is empty, resolve hostname and build a list of all IP addresses for the hostname
				InetAddress[] ipAddrList = QuavoNoApp.getAllAddressesByName(relayServerName);
				relayServerList.clear();
				for (InetAddress ipAddr : ipAddrList) {
					RelayServerInfo serverEntry = new RelayServerInfo();
					serverEntry.relayServer = ipAddr;
					serverEntry.relaySockAddr = new InetSocketAddress(ipAddr, RELAY_PORT);
					relayServerList.add(serverEntry);
				}
				selectedRelayServerInfo = relayServerList.get(0);
				iSelectedRelayServer = 0;
				logMessage("resolved hostname");
			} else {
				// Advance (and wrap) the current relay server pointer and select that list entry.
				iSelectedRelayServer++;
				if (iSelectedRelayServer >= relayServerList.size()) {
					iSelectedRelayServer = 0;
				}
				selectedRelayServerInfo = relayServerList.get(iSelectedRelayServer);
			}
			// Open a datagram socket on the relay port
        	InetAddress ipAddress = null;
        	if (fForceIPv6)
        		ipAddress = Inet6Address.getByName("::");
        	else
        		ipAddress = InetAddress.getByName("0.0.0.0");
			serverSocket = new DatagramSocket(RELAY_PORT, ipAddress);

		} catch (IOException e) {
			logMessage("startup: " + e.toString());
			return false;
		}

		clientCallsign = theClientCallsign;
		if (clientCallsign == null || clientCallsign.length() == 0)
			clientCallsign = "NOCALL";

		//create a thread to receive
		Thread newthread = new Thread(this);
		newthread.setName("RelayClient");
		newthread.setDaemon(true);
		newthread.start();		
		
		try {
			// The timer is cancelled by run() when a PING response arrives, otherwise it reports
			// failure after PING_TIMEOUT_MS. Any failure here is printed, and startup still
			// returns true.
			final InetAddress addr = selectedRelayServerInfo.relaySockAddr.getAddress();
			pingTimer = new Timer();
			pingTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Server response has timed out. Give up trying to make new
					// connections. After a time out period, an option at the
					// user's discretion to switch to another server will be
					// available.
					callbackDelegate.onRelayPing(addr, false);
				}
			}, PING_TIMEOUT_MS);
			// Sent once the timer runs, so a failed send is reported by its timeout too.
			sendPingRequest(selectedRelayServerInfo.relaySockAddr);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return true;
	}

	/**
	 * Stop all receiver threads and close the RelayClient's socket.
	 */
	synchronized public void shutdown() {
		// serverSocket is nulled before close(). The receive loop then sees null after its
		// IOException and exits quietly.
		if (registrationTimer != null)
			registrationTimer.cancel();
		registrationTimer = null;
		if (pingTimer != null)
			pingTimer.cancel();
		pingTimer = null;
		if (serverSocket != null) {
			DatagramSocket toClose = serverSocket;
			serverSocket = null;
			toClose.close();
		}
	}
	
	/**
	 * Close the current socket to the relay server, advance to the next in the list,
	 * and start over
	 */
	void switchToNextRelayServer() {
		// Depends on relayServerList already being filled, so this advances rather than
		// re-resolves.
		startup(relayServerName, callbackDelegate, clientCallsign);
	}

	/**
	 * 9-byte ping: type 6, a zero address and two zero ports, the same layout as the response
	 * header.
	 */
	public static DatagramPacket buildPingPacket(InetSocketAddress sockAddr) throws SocketException {
		byte[] bytes = new byte[1500];
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.put((byte) REQUEST_TYPE_PING);		// Request type
		byte zeroBytes[] = {0, 0, 0, 0};
		bb.put(zeroBytes);
		bb.putShort((short) 0);			// IP Port
		bb.putShort((short) 0);

		int packetSize = bb.position();
		bb.flip();
		return new DatagramPacket(bytes, 0, packetSize, sockAddr);

	}
	/**
	 * Sends a ping request packet to the remote proxy server.
	 * @throws IOException
	 */
	void sendPingRequest(InetSocketAddress sockAddr) throws IOException {
		DatagramPacket pkt = buildPingPacket(sockAddr);
		try {
			serverSocket.send(pkt);
		} catch (NetworkOnMainThreadException e) {
			logMessage("Caught attempt to send ping request on main thread");
		}
	}
	
	/**
	 * Dispatch a received data packet to the delegate.
	 * @param pkt Packet to dispatch
	 */
	 void dispatchDataPacket(RTPDataPacket pkt) {
		callbackDelegate.onDataPacket(pkt);
	}

	public void resetStats() {
	}
	
	/**
	 * Dispatch a received control packet to the delegate.
	 * @param pkt Packet to dispatch
	 */
	 void dispatchControlPacket(RTPControlPacket pkt) {
		callbackDelegate.onControlPacket(pkt);
	}
	 
	 void dispatchErrorPacket(InetSocketAddress source, int errorCode) {
		 String msg;
		 switch (errorCode) {
		 case ERR_ALLOCATION:
			 msg = QuavoNoApp.getInstance().getLocalizedStrings().NO_ROUTE_AVAILABLE;
			 break;
		 default:
			 msg = "Unknown error";
		 }
		 callbackDelegate.onRelayError(source, errorCode, msg);
	 }
		
	/**
	 * Receive thread. Receive relay server response packets and dispatch
	 * them to the delegate, refreshing the callsign registration periodically.
	 */
	public void run() {
		logMessage("RelayClient thread started");
		
		// Datagrams longer than 1500 bytes are truncated into this buffer.
		byte[] bytes = new byte[1500];
		DatagramPacket dgp = new DatagramPacket(bytes, 1500);
		// This thread serves only the socket it was started for, not one a later startup opens.
		final DatagramSocket socket = serverSocket;
		
		try {
			if (serverSocket != null) {
				// The 5 s timeout wakes the loop so it can refresh registration and notice
				// shutdown even with no traffic.
				serverSocket.setSoTimeout(5000);
			}
		} catch (SocketException ioe) {
			// Ignore
		}
		
		// Starting at 0 makes the first pass register at once. After that it refreshes when more
		// than 20 s have passed.
		long lastRegisterRefresh = 0;
		while (serverSocket != null && serverSocket == socket) {
			try {
				// receive() shrinks the length to the last datagram, so reset it to the full
				// buffer each time.
				dgp.setLength(bytes.length);
				serverSocket.receive(dgp);
				InetSocketAddress source = (InetSocketAddress) dgp.getSocketAddress();
				final int length = dgp.getLength();
				     
				if(length >= MIN_CLIENT_PACKET_SIZE){
					// Only the selected relay's address is accepted. Everything else is logged and
					// ignored.
					if(!source.getAddress().equals(selectedRelayServerInfo.relayServer)){
						logMessage("Packet received from unknown host: " + source.getAddress().getHostAddress());
					} else {
						// The buffer is big-endian by default, matching the request packets.
						ByteBuffer bb = ByteBuffer.wrap(bytes);
						byte responseType = bb.get();
						// Target address
						byte[] addrbuf = new byte[4];
						addrbuf[0] = bb.get();
						addrbuf[1] = bb.get();
						addrbuf[2] = bb.get();
						addrbuf[3] = bb.get();
						InetAddress address = InetAddress.getByAddress(addrbuf);
						int portnum = RTPPacket.makeUnsignedShort(bb.getShort());
						int controlPortnum = RTPPacket.makeUnsignedShort(bb.getShort());
						int index = MIN_CLIENT_PACKET_SIZE;
						if (responseType == RESPONSE_TYPE_DATA) {
							// The second port field selects the packet kind: 5198 for data, 5199
							// for control. Any other value is dropped silently.
							if (controlPortnum == AddrClient.DEFAULT_DATA_PORT){
								RTPDataPacket dp = new RTPDataPacket();
								dp.receiveFromBuffer(bytes, index, length - index);
								dp.setPeerAddress(address, AddrClient.DEFAULT_CONTROL_PORT);
								dp.parse();
								dispatchDataPacket(dp);
							} else if (controlPortnum == AddrClient.DEFAULT_CONTROL_PORT){
								RTPControlPacket ep = new RTPControlPacket();
								ep.receiveFromBuffer(bytes, index, length - index);
								ep.setPeerAddress(address, AddrClient.DEFAULT_CONTROL_PORT);
								ep.parse();
								dispatchControlPacket(ep);
							}
						} else if (responseType == RESPONSE_TYPE_ERROR) {
							// The error code is the first byte after the 9-byte header.
							byte errorCode = bb.get();
							// A zero port falls back to 5199.
							if (portnum == 0) {
								portnum = AddrClient.DEFAULT_CONTROL_PORT;
							}
							InetSocketAddress peerAddress = new InetSocketAddress(address.getHostAddress(), portnum);
							logMessage("Received error packet for peer " + peerAddress + ": error code " + (int) errorCode);
							dispatchErrorPacket(peerAddress, errorCode);
						} else if (responseType == RESPONSE_TYPE_PING) {
							// Ping answered, so the ping timeout is no longer needed
							if (pingTimer != null)
								pingTimer.cancel();
							pingTimer = null;
							logMessage("Received PING packet for peer " + source.getAddress().getHostAddress());
							if (selectedRelayServerInfo != null) {
								// Store the IPv4 address advertised by this ping so
								// getRelayServer() can return it.
								selectedRelayServerInfo.ipv4RelayAddress = parseIPv4AddressFromPingResponse(dgp);
							}
							callbackDelegate.onRelayPing(source.getAddress(), true);
						} else if (responseType != RESPONSE_TYPE_ACK) {
							logMessage("Unrecognized response type: " + (int) responseType);
						}
					}
				} else {
					logMessage("Packet too small to parse: " + dgp.getLength() + " bytes");
				
				}
			} catch (SocketTimeoutException timeout) {
				// Ignore socket timeout
			} catch (IOException iox) {
				// A null socket means shutdown() closed it, so stop instead of logging.
				if (serverSocket == null)
					break;
				if (!(iox instanceof SocketException) || !"Interrupted system call".equals(iox.getMessage())) {
					logMessage("run: " + iox.toString());
				}
			}
			// Runs after every receive or timeout, so the refresh period is at most 20 s plus one
			// 5 s wait.
			long now = System.currentTimeMillis();
			if (now - lastRegisterRefresh > REGISTER_REFRESH_INTERVAL) {
				// Refresh!
				try {
					registerCallsign(true);
				} catch (IOException iox) {
					logMessage("registerCallsign: " + iox.toString());
				}
				lastRegisterRefresh = now;
			}
		}
		logMessage("RelayClient exiting");
	}

	/**
	 * Ask the relay server to drop the flow to the given peer address.
	 * @param sockAddress Peer address whose flow is to be dropped
	 * @throws IOException
	 */
	void dropFlow(InetSocketAddress sockAddress) throws IOException {
		if (serverSocket == null)
			return;
		// The address field holds only 4 bytes, so IPv6 peers cannot be named.
		if (sockAddress.getAddress() instanceof Inet6Address) {
			logMessage("Cannot drop flow to IPv6 address: " + sockAddress.toString());
			return;
		}
		logMessage("Dropping flow to " + sockAddress.toString());
		byte[] bytes = new byte[1500];
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.put((byte) REQUEST_TYPE_DROP_FLOW);		// Request type
		// Drop-flow layout: type 5, a 4-byte address, a 2-byte port, a 1-byte callsign length,
		// then the callsign bytes.
		bb.put(sockAddress.getAddress().getAddress());		// IP address
		bb.putShort((short)sockAddress.getPort());			// IP Port
		bb.put((byte)clientCallsign.length());		// Call sign length
		bb.put(clientCallsign.getBytes());			// My callsign

		int packetSize = bb.position();
		final DatagramPacket thePacket = new DatagramPacket(bytes, 0, packetSize, selectedRelayServerInfo.relaySockAddr);
		// Sent on a fresh thread so callers on the Android main thread avoid
		// NetworkOnMainThreadException. Send errors are discarded.
		Thread messageThread = new Thread(new Runnable(){
			public void run() {
				try {
					if (serverSocket != null) {
						serverSocket.send(thePacket);
					}
				} catch (IOException iox) {
				}				
			}
		});

		messageThread.start();	
		
	}

	/**
	 * Register or unregister our callsign with the relay server.
	 * @param isRegister true to register, false to unregister
	 * @throws IOException
	 */
	public void registerCallsign(boolean isRegister) throws IOException {
		if (serverSocket == null) {
			// Socket may not yet be set up
			return;
		}
		byte[] bytes = new byte[1500];
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		bb.order(ByteOrder.BIG_ENDIAN);
		if (isRegister)
			bb.put((byte) REQUEST_TYPE_REGISTER);		// Request type
		else
			bb.put((byte) REQUEST_TYPE_UNREGISTER);		// Request type
		// Address and port are zero. With "NOCALL" the packet is 1+4+2+1+6 = 14 bytes.
		bb.putInt(0);				// IP address
		bb.putShort((short)0);			// IP Port
		bb.put((byte)clientCallsign.length());		// Call sign length
		bb.put(clientCallsign.getBytes());		// Call sign
		
		int packetSize = bb.position();
		final DatagramPacket thePacket = new DatagramPacket(bytes, 0, packetSize, selectedRelayServerInfo.relaySockAddr);

		// Sent off the caller's thread, like dropFlow(). Failures are silent.
		Thread messageThread = new Thread(new Runnable(){
			public void run() {
				try {
					if (serverSocket != null) {
						serverSocket.send(thePacket);
					}
				} catch (IOException iox) {
				}				
			}
		});

		messageThread.start();
	}

	/**
	 * Send a packet via the relay server to the given destination,
	 * then ask the server to drop the flow to that destination.
	 * @param pkt Packet to send to destination
	 * @param destAddress Socket address the packet is to be forwarded to
	 * @throws IOException
	 */
	public void sendPacketAndDropFlow(final RTPPacket pkt, InetSocketAddress destAddress, boolean promiscuous) throws IOException {
		// The data goes out first so the relay forwards it before the flow is dropped.
		sendPacket(pkt, destAddress, promiscuous);
		dropFlow(destAddress);
	}
	
	/**
	 * Packet to be sent to the server is expected to contain an
	 * encoded EchoPacket derivative. The entire packet is sent to the server
	 * with the expectation that it will be forwarded to the host specified
	 * by the destination parameter.
	 * @param pkt Packet to send to destination
	 * @param destination Socket address the packet is to be forwarded to
	 * @throws IOException
	 */
	public void sendPacket(final RTPPacket pkt, InetSocketAddress destination, boolean promiscuous) throws IOException {
		if (serverSocket == null) {
			// Socket may not yet be set up
			return;
		}
		byte[] bytes = new byte[1500];
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.put((byte) REQUEST_TYPE_DATA);		// Request type
		
		// The type byte is already written, but returning here sends nothing.
		if (destination.getAddress() instanceof Inet6Address) {
			logMessage("Cannot send (via relay) packet to IPv6 address: " + destination.toString());
			return;
		}			
		// The request header is 7 bytes (type, address, port), with the RTP bytes following
		// directly.
		bb.put(destination.getAddress().getAddress());		// IP address
		bb.putShort((short)destination.getPort());			// IP Port
		
		// Append payload of packet from its binary form
		bb.put(pkt.getBinaryData());
		
		int packetSize = bb.position();
		final DatagramPacket thePacket = new DatagramPacket(bytes, 0, packetSize, selectedRelayServerInfo.relaySockAddr);
		
		// Sent on the caller's thread, unlike register and drop-flow, so an Android main-thread
		// caller gets the exception.
		serverSocket.send(thePacket);
	}
}
