package org.quavono.client;

import java.net.InetAddress;
import java.util.Timer;

/**
 * Starts the same 10 s ping timeout as startup(String, ...). Any failure, such as no selected
 * server, is logged.
 */
class PingTimerRunnable implements Runnable {
	final RelayClient relayClient;
	
	PingTimerRunnable(RelayClient rc) {
		relayClient = rc;
	}
	@Override
	public void run() {
		try {
			// Start the timeout for the ping response of the selected relay server
			InetAddress addr = relayClient.selectedRelayServerInfo.relaySockAddr.getAddress();
			relayClient.pingTimer = new Timer();
			relayClient.pingTimer.schedule(new PingTimerTask(this, addr), 10000L);
		} catch (Throwable t) {
			relayClient.logMessage("startup(): " + t.toString());
			t.printStackTrace();
		}
	}
}
