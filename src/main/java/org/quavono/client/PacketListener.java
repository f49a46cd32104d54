package org.quavono.client;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.quavono.transport.RTPControlPacket;
import org.quavono.transport.RTPDataPacket;

/**
 * Listens for RTP data on UDP port 5198 and control on port 5199, with one daemon thread per
 * socket. Each received datagram is parsed and handed to the delegate.
 */
public class PacketListener {
	/*
	 * Class instantiation
	 */
	public PacketListener() {}

	interface PacketListenerDelegate {
		/** 
		 * Callback for receipt of a data packet.
		 * Called during the context of the data socket listener thread.
		 * @param dataPacket
		 */
		public void onDataPacket(RTPDataPacket dataPacket);

		/** 
		 * Callback for receipt of a control packet.
		 * Called during the context of the control socket listener thread.
		 * @param controlPacket
		 */
		public void onControlPacket(RTPControlPacket controlPacket);

		/** 
		 * Raised when the status of the relay ping error has changed, starting an error condition or clearing one.
		 * @param relayAddress IP address of the relay
		 * @param fPingSucceeded false if an error condition has occurred, true for a restoration of service
		 */
		public void onRelayPing(InetAddress relayAddress, boolean fPingSucceeded);

		/** 
		 * Raised when the status of the relay connection has changed, starting an error condition or clearing one.
		 * @param relayAddress IP address of the client
		 */
		public void onRelayError(InetSocketAddress relayAddress, int errorBits, String errorText);
	};

	PacketListenerDelegate callbackDelegate;
	DatagramSocket controlSocket;
	DatagramSocket dataSocket;

	/*
	 * Class primary initialization initiator.
	 * Returns a holder class that allows the caller to manage the shutdown of the currently active packet listener.
	 */
	SocketHolder startup(PacketListenerDelegate callbackDelegate) throws IOException {
		// Free up the previous sockets; this will cause the threads to terminate and clear from any blocking reads.
		shutdown();
		this.callbackDelegate = callbackDelegate;
		// Wildcard IPv4 address, so both ports listen on every local IPv4 interface.
		InetAddress bindAddr = InetAddress.getByAddress(new byte[] {0, 0, 0, 0});
		// These binds fail if the previous sockets are still open, which is why shutdown() runs
		// first.
		dataSocket = new DatagramSocket(AddrClient.DEFAULT_DATA_PORT, bindAddr);
		controlSocket = new DatagramSocket(AddrClient.DEFAULT_CONTROL_PORT, bindAddr);
		// The holder lets the sender transmit from these same bound ports, so outbound packets
		// leave from 5198 and 5199.
		SocketHolder	h = new SocketHolder();
		h.dataSocket = dataSocket;
		h.controlSocket = controlSocket;

		Thread t = new Thread(new SocketListener(dataSocket, true));
		t.setName("PacketListener-Data");
		t.setDaemon(true);
		t.start();
		t = new Thread(new SocketListener(controlSocket, false));
		t.setName("PacketListener-Control");
		t.setDaemon(true);
		t.start();
		return h;
	}

	/*
	 * Class termination - close both datagram sockets, which will kill their listener threads when any read operations complete.
	 */
	void shutdown() {
		// The fields are cleared before closing, so a second shutdown() or a later startup() never
		// closes these sockets again.
		DatagramSocket localDataSock = dataSocket;
		DatagramSocket localControlSock = controlSocket;
		dataSocket = null;
		controlSocket = null;
		if (localDataSock != null)
			localDataSock.close();
		if (localControlSock != null)
			localControlSock.close();
	}

	void dispatchDataPacket(RTPDataPacket dataPacket) {
		// Read once into a local so the value checked for null is the same one that gets called.
		PacketListenerDelegate delegate = callbackDelegate;
		if (delegate != null)
			delegate.onDataPacket(dataPacket);
	}

	void dispatchControlPacket(RTPControlPacket controlPacket) {
		PacketListenerDelegate delegate = callbackDelegate;
		if (delegate != null)
			delegate.onControlPacket(controlPacket);
	}

	class SocketListener implements Runnable {
		boolean fDataSocket;
		DatagramSocket sock;

		SocketListener(DatagramSocket sock, boolean fDataSocket) {
			this.sock = sock;
			this.fDataSocket = fDataSocket;
		}

		@Override
		public void run() {
			final QuavoNoApp app = QuavoNoApp.getInstance();
			app.logDebugMessage("SocketListener thread started (fDataSocket == " + fDataSocket + ")");

			InetSocketAddress peerAddr;

			try {
				byte[] inData = new byte[1500];
				DatagramPacket inPacket = new DatagramPacket(inData, inData.length);
				while (!sock.isClosed()) {
					// Receive the packet, getting the peer address on the way for later accounting differentiation
					try {
						// receive() shrinks the packet length to the last datagram's size. Without
						// resetting it here, a longer datagram would be truncated. Datagrams over
						// 1500 bytes are always truncated.
						Arrays.fill(inData, (byte)0);
						inPacket.setLength(inData.length);
						sock.receive(inPacket);
						int nLength = inPacket.getLength();
						peerAddr = (InetSocketAddress)inPacket.getSocketAddress();
						if (fDataSocket) {
							RTPDataPacket dataPacket = new RTPDataPacket();
							dataPacket.receiveFromBuffer(inData, nLength);
							dataPacket.setPeerAddress(peerAddr);
							dataPacket.parse();
							dispatchDataPacket(dataPacket);
						} else {
							RTPControlPacket controlPacket = new RTPControlPacket();
							controlPacket.receiveFromBuffer(inData, nLength);
							controlPacket.setPeerAddress(peerAddr);
							controlPacket.parse();
							dispatchControlPacket(controlPacket);
						}
					} catch (IOException ioEx) {
						if (sock == null) {
							// Normal socket termination; exit the thread
							app.logMessage("PacketListener normal termination");
							break;
						}
						// Resetting the socket might cause this message; suspend briefly and try again to receive
						app.logMessage("PacketListener receive failed: " + ioEx.toString());
						// After a close, the loop condition ends the thread. Otherwise the pause
						// keeps repeated errors from spinning the CPU.
						Thread.sleep(100);
					}
				}
			} catch (Throwable t) {
				app.logMessage("PacketListener caught exception: " + t.toString());
			}
			app.logMessage("PacketListener exiting");
		}
	}

	/*
	 * Hook for resetting diagnostic counters; currently does nothing.
	 */
	void resetStats() {
	}
}
