package org.quavono.client;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.quavono.client.Config.eProxyType;
import org.quavono.transport.RTPPacket;

/**
 * A single sender thread drains a queue of outbound packets. The route for each packet depends on
 * the proxy mode in effect when it is sent, not when it was queued.
 */
public class PacketSender {
	/*
	 * Class instantiation
	 */
	public PacketSender() {
	}

	/*
	 * Class primary initialization; adopts the sockets of the given holder, if any, and starts the sender thread.
	 */
	boolean startup(SocketHolder sockets) {
		// With a null holder, any previously adopted sockets are kept. If there are none,
		// direct-mode sends are silently dropped by the null checks in the sender.
		if (sockets != null) {
			dataSocket = sockets.getDataSocket();
			controlSocket = sockets.getControlSocket();
		}
		// A new queue, so an old sender thread still takes the stop sentinel left in its own.
		outboundQueue = new LinkedBlockingQueue<OutboundPacket>();
		// Launch the sender thread and set its identification fields
		final Thread t = new Thread(new SocketTalker(outboundQueue, dataSocket, controlSocket));
		t.setName("PacketTalker-Data");
		t.setDaemon(true);
		t.start();
		fRunning = true;
		return true;
	}

	/*
	 * Class termination
	 */
	void shutdown() {
		if (fRunning) {
			// Pending packets are discarded. The null-packet sentinel then stops the sender thread
			// when it is taken.
			outboundQueue.clear();
			OutboundPacket endingQE = new OutboundPacket();
			endingQE.thePacket = null;
			outboundQueue.add(endingQE);
			fRunning = false;
		}
	}

	/*
	 * Queue of outbound packets
	 */
	private static class	OutboundPacket {
		boolean isDataPacket;
		boolean isOpenPacket;
		InetSocketAddress remoteSockAddr;
		RTPPacket thePacket;
	}
	/**
	 * Unbounded queue, so add() never blocks callers.
	 */
	BlockingQueue<OutboundPacket> outboundQueue = new LinkedBlockingQueue<OutboundPacket>();

	/*
	 * Method to insert a packet into the outbound queue
	 */
	boolean enqueue(RTPPacket pkt, InetSocketAddress peerAddr, boolean fDataSocket) {
		// If the sender is not active, fire it up
		if (!fRunning)
			startup(null);

		// Add the packet to <outboundQueue>
		OutboundPacket ob = new OutboundPacket();
		// A null pkt here would act as the stop sentinel and end the sender thread.
		ob.thePacket = pkt;
		ob.remoteSockAddr = peerAddr;
		ob.isDataPacket = fDataSocket;
		ob.isOpenPacket = false;
		outboundQueue.add(ob);
		return true;
	}

	boolean enqueueOpenPacket(RTPPacket pkt, InetSocketAddress peerAddr) {
		// If the sender is not active, fire it up
		if (!fRunning)
			startup(null);

		// Add the packet to <outboundQueue>
		OutboundPacket ob = new OutboundPacket();
		ob.thePacket = pkt;
		ob.remoteSockAddr = peerAddr;
		ob.isDataPacket = false;
		ob.isOpenPacket = true;
		outboundQueue.add(ob);
		return true;
	}

	static class SocketTalker implements Runnable {
		DatagramSocket dataSocket, controlSocket;
		BlockingQueue<OutboundPacket> queue;

		/* Class initialization; load relies on shared output data queue and datagram socket */
		SocketTalker(BlockingQueue<OutboundPacket> queue,
					 DatagramSocket dataSocket, DatagramSocket controlSocket) {
			this.dataSocket = dataSocket;
			this.controlSocket = controlSocket;
			this.queue = queue;
		}

		/* Termination is signalled via a dummy OutboundPacket with a <thePacket> field of <null> */
		@Override
		public void run() {
			QuavoNoApp app = QuavoNoApp.getInstance();
			try {
				while (true) {
					// Pull the next packet out of the queue; its <thePacket> may be null
					OutboundPacket op = queue.take();
					// A null packet is the stop signal queued by shutdown().
					if (op.thePacket == null)
						return;

					// Wrap down to a UDP datagram packet and send it out
					try {
						// Send via relay server if necessary, otherwise send to peers
						if (app.getConfig().getProxyMode() == eProxyType.ELPROXY_TYPE_RELAY) {
							// Send the UDP packet to the relay server
							if (op.isOpenPacket) {
								QuavoNoApp.getInstance().logDebugMessage("Sending OPEN packet via relay to " + op.remoteSockAddr.toString());
								// OPEN packets through a relay use sendPacketAndDropFlow rather
								// than sendPacket.
								app.getRelayClient().sendPacketAndDropFlow(op.thePacket, op.remoteSockAddr, false);
							} else if (op.isDataPacket)
								app.getRelayClient().sendPacket(op.thePacket, op.remoteSockAddr, true);
							else
								app.getRelayClient().sendPacket(op.thePacket, op.remoteSockAddr, false);
						} else  if (app.getConfig().getProxyMode() == eProxyType.ELPROXY_TYPE_DIRECT) {
							byte[] pktData = op.thePacket.getBinaryData();
							DatagramPacket dp = new DatagramPacket(pktData, pktData.length);
							dp.setSocketAddress(op.remoteSockAddr);
							if (op.isDataPacket) {
								if (dataSocket != null)
									dataSocket.send(dp);
							} else {
								if (controlSocket != null)
									controlSocket.send(dp);
							}
						} else {
							// Every mode other than RELAY and DIRECT goes through the proxy
							// client.
							byte[] pktData = op.thePacket.getBinaryData();
							if (op.isDataPacket)
								app.getProxyClient().sendUDPData(pktData, op.remoteSockAddr);
							else if (op.isOpenPacket) {
								QuavoNoApp.getInstance().logDebugMessage("Sending OPEN packet via proxy to " + op.remoteSockAddr.toString());
								app.getProxyClient().sendUDPControl(pktData, op.remoteSockAddr);
							} else
								app.getProxyClient().sendUDPControl(pktData, op.remoteSockAddr);
						}
					} catch (IOException ioEx) {
						// Send failures are logged and the loop continues with the next packet.
						QuavoNoApp.getInstance().logMessage("PacketSender.SocketTalker: take/send: " + ioEx.toString());
					}
				}
			} catch (InterruptedException intEx) {
			}
		}
	}

	/*
	 * Method to send a packet straight out the physical port, bypassing any relay, to be used when establishing a NAT entry.
	 * The send itself happens on a separate thread.
	 */
	void sendPacketNoRelay(RTPPacket thePacket, InetSocketAddress peerAddr, boolean fSrcDataPort) {
		// Both sockets must have been adopted; otherwise the call does nothing.
		if (dataSocket != null && controlSocket != null) {
			// Send the binary data
			byte[] pktData = thePacket.getBinaryData();
			// The datagram is built on the caller's thread and sent on a new non-daemon thread for
			// each call.
			final DatagramPacket dp = new DatagramPacket(pktData, pktData.length);
			dp.setSocketAddress(peerAddr);
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						if (fSrcDataPort)
							dataSocket.send(dp);
						else
							controlSocket.send(dp);
					} catch (IOException ioEx) {
						QuavoNoApp.getInstance().logMessage("sendPacket() failed: " + ioEx.toString());
					}
				}
			};
			Thread t = new Thread(r);
			t.start();
		}
	}

	void sendPacket(RTPPacket thePacket, InetSocketAddress peerAddr, boolean fSrcDataPort) {
		QuavoNoApp app = QuavoNoApp.getInstance();
		eProxyType pt = app.getConfig().getProxyMode();
		// Only DIRECT mode sends anything; in every other mode this is a no-op.
		if (pt == eProxyType.ELPROXY_TYPE_DIRECT)
			sendPacketNoRelay(thePacket, peerAddr, fSrcDataPort);
	}

	/*
	 * Data members
	 */
	boolean fRunning;
	DatagramSocket dataSocket, controlSocket;

	/*
	 * Hook for resetting diagnostic counters; currently does nothing.
	 */
	void resetStats() {
	}
}
