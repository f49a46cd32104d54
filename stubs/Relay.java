// Replaces the relay server (client: org.quavono.client.RelayClient, NetworkModeSelector), UDP 7000.
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class Relay {
	/** A registration older than this (the client refreshes every 20-25 s) no longer routes. */
	static final long REGISTRATION_MS = 60000;
	static DatagramSocket socket;
	/** A client registered under a callsign: its socket address and the time of its last REGISTER. */
	record Client(SocketAddress addr, long time) {}
	static final Map<String, Client> clients = new ConcurrentHashMap<>();
	/** Set by the control command RELAY OFF (RELAY ON clears it): the relay drops every packet, as if down. */
	static volatile boolean down;

	static void start(InetAddress bind) throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(bind, 7000));
		Thread t = new Thread(Relay::serve, "Relay");
		t.start();
	}

	static Route routeFor(String callsign) {
		Client c = clients.get(callsign.toUpperCase());
		if (c == null || System.currentTimeMillis() - c.time() > REGISTRATION_MS)
			return null;
		return routeTo(c.addr());
	}

	/** Station packets go back as type 1 DATA: station IPv4, port1 = port2 = 5198 (data) or 5199 (control). */
	static Route routeTo(SocketAddress client) {
		return (ip, port, packet) -> send(client, 1, ip.getAddress(), port, port, packet);
	}

	static void send(SocketAddress to, int type, byte[] ip, int port1, int port2, byte[] payload) {
		ByteBuffer bb = ByteBuffer.allocate(9 + payload.length);
		bb.put((byte) type).put(ip).putShort((short) port1).putShort((short) port2).put(payload);
		try {
			socket.send(new DatagramPacket(bb.array(), bb.position(), to));
		} catch (Exception e) {
			System.out.println("relay: send to " + to + ": " + e);
		}
	}

	static void serve() {
		byte[] buf = new byte[2048];
		DatagramPacket dgp = new DatagramPacket(buf, buf.length);
		while (true) {
			try {
				dgp.setLength(buf.length);
				socket.receive(dgp);
				handle(dgp);
			} catch (Exception e) {
				System.out.println("relay: " + e);
			}
		}
	}

	static void handle(DatagramPacket dgp) throws Exception {
		if (down)
			return;
		SocketAddress from = dgp.getSocketAddress();
		ByteBuffer bb = ByteBuffer.wrap(dgp.getData(), 0, dgp.getLength());
		if (bb.remaining() < 7)
			return;
		int type = bb.get();
		byte[] ip = new byte[4];
		bb.get(ip);
		int port = bb.getShort() & 0xFFFF;
		InetAddress addr = InetAddress.getByAddress(ip);
		switch (type) {
		case 6: // PING: the reply carries the client's own IPv4 address
			System.out.println("relay: ping from " + from);
			send(from, 3, new byte[4], 0, 0, ("ipv4:" + dgp.getAddress().getHostAddress()).getBytes("US-ASCII"));
			break;
		case 3:
		case 4:
		case 5: {
			byte[] call = new byte[bb.get() & 0xFF];
			bb.get(call);
			String callsign = new String(call, "UTF-8").toUpperCase();
			if (type == 3) {
				Client old = clients.put(callsign, new Client(from, System.currentTimeMillis()));
				if (old == null || !old.addr().equals(from))
					System.out.println("relay: register " + callsign + " at " + from);
			} else if (type == 4) {
				clients.remove(callsign);
				System.out.println("relay: unregister " + callsign);
			} else
				System.out.println("relay: drop flow " + callsign + " -> " + addr.getHostAddress() + ":" + port);
			break;
		}
		case 1: {
			byte[] packet = new byte[bb.remaining()];
			bb.get(packet);
			if (!Stations.fromClient(addr, port, packet, routeTo(from))) {
				System.out.println("relay: no route to " + addr.getHostAddress() + ":" + port);
				send(from, 2, ip, port, 0, new byte[] { 1 });
			}
			break;
		}
		default:
			System.out.println("relay: unknown type " + type + " from " + from);
		}
	}
}
