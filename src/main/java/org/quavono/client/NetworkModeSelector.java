/*
 * Decides how the client reaches peers: DIRECT when a local interface holds a public address,
 * otherwise a relay chosen by UDP ping, falling back to PUBLIC when none answers. Both entry
 * points do the work on a new daemon thread and report through NetworkModeSelectorCallback on that
 * thread, not on the caller's. chooseRelayServer runs two threads at once: it sends pings and
 * polls responseCount, while a listener thread fills a shared set under the lock on this instance.
 * Closing the shared socket is what ends the listener.
 */
package org.quavono.client;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.quavono.android.QuavoNo;
import org.quavono.client.Config.eProxyType;
import org.quavono.client.RelayClient.RelayServerInfo;

public class NetworkModeSelector implements Runnable {
	public interface NetworkModeSelectorCallback {
		public void onNetworkModeSelected(eProxyType mode, RelayServerInfo relayServer);
	};

	private static final int MAX_RESPONSE_COUNT = 10;
	private static final long MAX_PING_WAIT = 4000;

	/**
	 * Set by selectNetworkMode before the thread starts and read by run(); selectRelayServer takes
	 * its own callback and ignores this field.
	 */
	NetworkModeSelectorCallback callback;
	/**
	 * Volatile because the ping listener increments it while chooseRelayServer polls it; reset to
	 * zero at the start of each relay selection.
	 */
	volatile int responseCount = 0;

	void logDebugMessage(String msg) {
		QuavoNoApp.getInstance().logDebugMessage("NetworkModeSelector: " + msg);
	}

	void logMessage(String msg) {
		QuavoNoApp.getInstance().logMessage("NetworkModeSelector: " + msg);
	}

	/**
	 * The field is assigned before start(), so run() sees it; a later call overwrites the same
	 * shared field.
	 */
	public void selectNetworkMode(NetworkModeSelectorCallback callback) {
		this.callback = callback;
		Thread t = new Thread(this);
		t.setName("NetworkModeSelector");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Always reports ELPROXY_TYPE_RELAY, even when no relay answered and info is null, so the
	 * callback must handle a null relay.
	 */
	public void selectRelayServer(final NetworkModeSelectorCallback finalCallback) {
		logDebugMessage("selectRelayServer()");
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				RelayServerInfo info = chooseRelayServer();
				finalCallback.onNetworkModeSelected(eProxyType.ELPROXY_TYPE_RELAY, info);
			}
		});
		t.setName("RelaySelector");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Any non-loopback address that is neither site-local nor link-local makes the network count as public, which
	 * selects DIRECT. If interface enumeration fails, fPublic stays false and the relay path is
	 * tried. If no relay answers, PUBLIC is reported with a null relay.
	 */
	public void run() {
		logDebugMessage("run()");
		boolean fPublic = false;
		try {
			Enumeration ifaceEnum = NetworkInterface.getNetworkInterfaces();
			while (ifaceEnum.hasMoreElements()) {
				NetworkInterface iface = (NetworkInterface)ifaceEnum.nextElement();
				Enumeration addrEnum = iface.getInetAddresses();
				while (addrEnum.hasMoreElements()) {
					InetAddress addr = (InetAddress)addrEnum.nextElement();
					if (!addr.isLoopbackAddress()) {
						logDebugMessage("Found local address: " + addr.toString() + "; site-local = " + addr.isSiteLocalAddress());
						if (!addr.isSiteLocalAddress() && !addr.isLinkLocalAddress())
							fPublic = true;
					}
				}
			}
		} catch (SocketException sockEx) {
			logMessage("run() interface enumeration: " + sockEx.toString());
		}
		logDebugMessage("Public network: " + fPublic);

		if (!fPublic) {
			RelayServerInfo relayServerToUse = chooseRelayServer();
			if (relayServerToUse != null)
				callback.onNetworkModeSelected(eProxyType.ELPROXY_TYPE_RELAY, relayServerToUse);
			else
				callback.onNetworkModeSelected(eProxyType.ELPROXY_TYPE_PUBLIC, null);
		} else {
			callback.onNetworkModeSelected(eProxyType.ELPROXY_TYPE_DIRECT, null);
		}
	}

	private RelayServerInfo chooseRelayServer() {
		// Ping all active relay servers on UDP port 7000 and ask for assigned IP address if IPv6.
		// Randomly pick one of the responders as selected relay.
		logDebugMessage("chooseRelayServer()");
		if (QuavoNo.DEBUG) {
			// List all of the network interfaces and local addresses
			try {
				Enumeration ifaceEnum = NetworkInterface.getNetworkInterfaces();
				while (ifaceEnum.hasMoreElements()) {
					NetworkInterface iface = (NetworkInterface)ifaceEnum.nextElement();
					Enumeration addrEnum = iface.getInetAddresses();
					while (addrEnum.hasMoreElements()) {
						InetAddress addr = (InetAddress)addrEnum.nextElement();
						if (!addr.isLoopbackAddress()) {
							logDebugMessage("Found local address on interface " + iface.getDisplayName() + ": " + addr.toString() + "; site-local = " + addr.isSiteLocalAddress());
						}
					}
				}
			} catch (SocketException sockEx) {
				logMessage(sockEx.toString());
			}
		}

		try {
			final Set<RelayServerInfo> availableRelayServers = new HashSet<RelayServerInfo>();
			responseCount = 0;

			// ping all active relay instances and collect the responders
			InetAddress[] relayAddrs = QuavoNoApp.getAllAddressesByName(QuavoNoApp.getInstance().getConfig().getRelay());
			// A null lookup skips pinging entirely and the method falls through to return null.
			if (relayAddrs != null) {
				// start pinging all relay servers
				final DatagramSocket localSocket = new DatagramSocket(RelayClient.RELAY_PORT);
				// The wait ends early only once as many replies are counted as addresses were
				// resolved; e.g. three addresses with two replies means waiting the full
				// MAX_PING_WAIT.
				final int nMaxResponseCount = relayAddrs.length;

				try {
					// Start a thread to listen for responses
					Thread pingListener = new Thread(new Runnable() {
						@Override
						public void run() {
							byte[] inData = new byte[1500];
							DatagramPacket inPacket = new DatagramPacket(inData, inData.length);

							try {
								// The loop ends when the count is reached or the socket is closed;
								// a close during receive() throws, landing in the catch below.
								while (responseCount < nMaxResponseCount &&
									   localSocket != null && !localSocket.isClosed()) {
									localSocket.receive(inPacket);
									InetAddress relayServerAddr = inPacket.getAddress();
									String ipv4RelayAddress = RelayClient.parseIPv4AddressFromPingResponse(inPacket);
									// Replies from an IPv6 source that carry no parsed IPv4
									// address are dropped and not counted.
									if (relayServerAddr instanceof Inet4Address ||
										ipv4RelayAddress != null) {
										// Locks the outer instance, the same lock used when the
										// set is copied, because HashSet is not thread-safe.
										synchronized (NetworkModeSelector.this) {
											RelayServerInfo relayInfo = new RelayServerInfo();
											relayInfo.relayServer = relayServerAddr;
											relayInfo.ipv4RelayAddress = ipv4RelayAddress;
											availableRelayServers.add(relayInfo);
											responseCount++;
										}
									}
								}
							} catch (IOException ioEx) {
								logMessage("response listener: " + ioEx.toString());
							}
							logDebugMessage("PingListener thread exiting");
						}
					});
					pingListener.setName("PingListener");
					pingListener.setDaemon(true);
					pingListener.start();

					// send ping packets
					for (InetAddress relayServer : relayAddrs) {
						DatagramPacket outPacket = RelayClient.buildPingPacket(new InetSocketAddress(relayServer, RelayClient.RELAY_PORT));
						localSocket.send(outPacket);
					}

					// wait for the ping responses to arrive
					logDebugMessage("Waiting for ping responses...");
					long ticksWaitStart = System.currentTimeMillis();
					// Polls in 100 ms steps, so the wait can overshoot MAX_PING_WAIT by up to one
					// step.
					while (responseCount < nMaxResponseCount &&
						   System.currentTimeMillis() - ticksWaitStart < MAX_PING_WAIT) {
						Thread.sleep(100);
					}
				} finally {
					// Quit pinging regardless of outcome
					// Close the local socket, which will stop the receive thread
					logDebugMessage("Shutting down ping listener");
					// Runs even when a send throws, so the blocked listener thread is released in
					// every outcome.
					localSocket.close();
				}

				// Randomly choose any one of the available relay servers; synchronized because ping-response thread is updating list
				RelayServerInfo[] availableRelayServerArray;
				// Snapshot under the lock, since the listener may still be adding a reply that
				// arrived just before the close.
				synchronized (this) {
					availableRelayServerArray = availableRelayServers.toArray(new RelayServerInfo[0]);
				}
				if (availableRelayServerArray.length > 0) {
					logDebugMessage("Available relay servers:");
					for (RelayServerInfo relay : availableRelayServerArray) {
						logDebugMessage("  " + relay.relayServer.getHostAddress() + " (" + relay.ipv4RelayAddress + ")");
					}
					// Uniform pick; e.g. two responders give index 0 or 1, each about half the
					// time.
					int index = new Random().nextInt(availableRelayServerArray.length);
					logDebugMessage("Selected relay index: " + index + " out of " + availableRelayServerArray.length);
					RelayServerInfo drawnInfo = availableRelayServerArray[index];
					logMessage("Selected relay: " + drawnInfo.relayServer.getHostAddress() + " (" + drawnInfo.ipv4RelayAddress + ")");
					return drawnInfo;
				} else {
					logDebugMessage("No relay servers responded");
					return null;
				}
			}
		} catch (Throwable t) {
			logMessage("chooseRelayServer(): " + t.toString());
		}
		// Reached when the relay lookup returns null or when anything above throws.
		return null;
	}
}
