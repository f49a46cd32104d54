/*
 * Sends one ping request to the selected relay server's socket address through the owning
 * RelayClient, logging the target before sending.
 */
package org.quavono.client;

import java.io.IOException;

class PingRequestRunnable implements Runnable {
	final RelayClient relayClient;
	PingRequestRunnable(RelayClient rc) {
		relayClient = rc;
	}
	@Override
	public void run() {
		try {
			relayClient.logDebugMessage("startup(): Sending relay ping request to " + relayClient.selectedRelayServerInfo.relaySockAddr);
			relayClient.sendPingRequest(relayClient.selectedRelayServerInfo.relaySockAddr);
		} catch (IOException iox) {
			// A failed send is only logged here, not rethrown.
			relayClient.logMessage("sendPingRequest from RelayClient.startup(): " + iox.toString());
		}
	}
}
