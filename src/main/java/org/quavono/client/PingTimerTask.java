package org.quavono.client;

import java.net.InetAddress;
import java.util.TimerTask;

/**
 * Runs only if no ping response cancels relayClient.pingTimer first, and reports the address as
 * unreachable.
 */
class PingTimerTask extends TimerTask {
	final InetAddress address;
	final PingTimerRunnable outer;
	
	PingTimerTask(PingTimerRunnable o, InetAddress inetAddress) {
		this.outer = o;
		this.address = inetAddress;
	}
	
	@Override
	public void run() {
		// Server response has timed out. Give up trying to make new
		// connections. After a time out period, an option at the
		// user's discretion to switch to another server will be
		// available.
		outer.relayClient.callbackDelegate.onRelayPing(address, false);
	}
}
