// Replaces the proxy servers (client: org.quavono.client.ProxyClient, ProxyMessage), TCP 8100/8101/8200.
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

class Proxy {
	/** The client drops messages over 5000 bytes, so directory replies go out in pieces. */
	static final int MAX_DATA = 4096;

	/** The directory runs on the address this proxy is bound to; a type-1 connect to any other address fails. */
	static void start(InetAddress bind, int port, String password) throws IOException {
		ServerSocket server = new ServerSocket();
		server.bind(new InetSocketAddress(bind, port));
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					Thread c = new Thread(() -> serve(s, bind, password), "Proxy-" + port + "-" + s.getRemoteSocketAddress());
					c.setDaemon(true);
					c.start();
				} catch (IOException e) {
					System.out.println("proxy " + port + ": " + e);
				}
			}
		}, "Proxy-" + port);
		t.start();
	}

	static void serve(Socket s, InetAddress directory, String password) {
		String who = "proxy " + s.getLocalPort() + " " + s.getInetAddress().getHostAddress();
		try (s) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			byte[] nonce = new byte[8];
			new SecureRandom().nextBytes(nonce);
			out.write(nonce);
			out.flush();
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != '\n'; line.write(b))
				if (b < 0)
					throw new IOException("EOF in handshake");
			String callsign = line.toString("UTF-8");
			byte[] hash = new byte[16];
			in.readFully(hash);
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(password.toUpperCase(Locale.ENGLISH).getBytes("UTF-8"));
			md5.update(nonce);
			if (!MessageDigest.isEqual(md5.digest(), hash)) {
				System.out.println(who + ": " + callsign + " bad password");
				refuse(in, out, 1);
				return;
			}
			if (!Accounts.validated(callsign)) {
				System.out.println(who + ": " + callsign + " access denied (no validated account)");
				refuse(in, out, 2);
				return;
			}
			System.out.println(who + ": " + callsign + " connected");
			Route route = (ip, port, packet) -> {
				try {
					send(out, port == 5198 ? 5 : 6, ip, packet);
				} catch (IOException e) {
					System.out.println(who + ": " + e);
				}
			};
			ByteArrayOutputStream request = null;
			while (true) {
				int type = in.read();
				if (type < 0)
					break;
				byte[] ip = new byte[4];
				in.readFully(ip);
				byte[] size = new byte[4];
				in.readFully(size);
				byte[] data = new byte[ByteBuffer.wrap(size).order(ByteOrder.LITTLE_ENDIAN).getInt()];
				in.readFully(data);
				InetAddress addr = InetAddress.getByAddress(ip);
				switch (type) {
				case 1: // TCP connect to addr:5200
					boolean ok = addr.equals(directory);
					request = ok ? new ByteArrayOutputStream() : null;
					send(out, 4, null, status(ok ? 0 : 1));
					if (!ok)
						System.out.println(who + ": no directory at " + addr.getHostAddress());
					break;
				case 2: // TCP data: the directory command
					if (request == null) {
						send(out, 4, null, status(1));
						break;
					}
					request.write(data);
					byte[] req = request.toByteArray();
					if (!complete(req))
						break;
					request = null;
					byte[] reply = Directory.handle(req, s.getInetAddress(), route);
					for (int i = 0; reply != null && i < reply.length; i += MAX_DATA)
						send(out, 2, null, Arrays.copyOfRange(reply, i, Math.min(reply.length, i + MAX_DATA)));
					send(out, 3, null, new byte[0]);
					break;
				case 5: // UDP data to addr:5198
				case 6: // UDP control to addr:5199
					int port = type == 5 ? 5198 : 5199;
					if (!Stations.fromClient(addr, port, data, route))
						System.out.println(who + ": no station at " + addr.getHostAddress() + ":" + port);
					break;
				default:
					System.out.println(who + ": unknown message type " + type);
				}
			}
			System.out.println(who + ": " + callsign + " closed");
		} catch (Exception e) {
			System.out.println(who + ": " + e);
		}
	}

	/** A -COMMAND ends with an empty line, "v" (callsign, IP) with its second \r, the others with \r or \n. */
	static boolean complete(byte[] req) {
		String r = new String(req, java.nio.charset.StandardCharsets.ISO_8859_1);
		if (r.startsWith("-"))
			return r.contains("\n\n") || r.contains("\r\n\r\n");
		if (r.startsWith("v"))
			return r.chars().filter(c -> c == '\r').count() >= 2;
		return r.endsWith("\r") || r.endsWith("\n");
	}

	/**
	 * A refusal comes a second late, as from a proxy that asks elsewhere: the client has taken the handshake as
	 * done by then (nothing answers one that is) and may have sent its login, which is read and dropped until the
	 * client closes (a close with unread data would reset the connection, and the refusal with it).
	 */
	static void refuse(DataInputStream in, OutputStream out, int code) throws Exception {
		Thread.sleep(1000);
		send(out, 7, null, new byte[] { (byte) code });
		while (in.read() >= 0)
			;
	}

	static byte[] status(int value) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}

	/** ProxyMessage frame: type, IPv4 (0.0.0.0 for none), little-endian size, data. */
	static void send(OutputStream out, int type, InetAddress addr, byte[] data) throws IOException {
		ByteBuffer bb = ByteBuffer.allocate(9 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		bb.put((byte) type).put(addr == null ? new byte[4] : addr.getAddress()).putInt(data.length).put(data);
		synchronized (out) {
			out.write(bb.array());
			out.flush();
		}
	}
}
