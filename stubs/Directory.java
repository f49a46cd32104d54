// Replaces the directory ("addressing") server (client: org.quavono.client.AddrClient, QSOManager):
// TCP 5200 (-LOGIN with challenge and MD5 check, compressed -LIST, v, V, z, i) and its UDP 5199
// side (OPEN and PING from the client).
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.zip.DeflaterOutputStream;

class Directory {
	/** A logged-in app: how it is listed and how its peers' packets reach it. */
	static final class User {
		String call, loc, status, time;
		InetAddress ip;
		Route proxy;
		boolean relay;
		int node;
	}
	/** The stub stations: callsign, location, address, node number. */
	static final String[][] STATIONS = {
		{ "*ECHOTEST*", "Echo Test Conference", "10.213.7.3", "1" },
		{ "K1STB", "Test Station", "10.213.7.4", "2" } };
	static final Map<String, User> users = new LinkedHashMap<>();
	static final Map<String, String> challenges = new HashMap<>();
	static String last;
	static int nextNode = 100;
	static final SecureRandom random = new SecureRandom();

	static InetAddress bindAddr;
	static ServerSocket tcp;

	static void start(InetAddress bind) throws IOException {
		bindAddr = bind;
		listen(true);
		DatagramSocket ds = new DatagramSocket(new InetSocketAddress(bind, 5199));
		new Thread(() -> {
			byte[] buf = new byte[2048];
			while (true) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					ds.receive(p);
					udp(Arrays.copyOf(buf, p.getLength()));
				} catch (IOException e) {
					System.out.println("directory udp: " + e);
				}
			}
		}, "DirectoryUDP").start();
	}

	/** Opens or closes the TCP listener (control command DIRECTORY ON|OFF: the directory unreachable). */
	static synchronized String listen(boolean on) throws IOException {
		if (!on && tcp != null) {
			tcp.close();
			tcp = null;
		} else if (on && tcp == null) {
			ServerSocket ss = new ServerSocket();
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(bindAddr, 5200), 50);
			tcp = ss;
			new Thread(() -> {
				while (!ss.isClosed()) {
					try {
						Socket s = ss.accept();
						new Thread(() -> serve(s)).start();
					} catch (IOException e) {
						System.out.println("directory: " + e);
					}
				}
			}, "Directory").start();
		}
		return "OK directory " + (on ? "on" : "off");
	}

	/** One request per connection: read it up to its terminator, answer, close. */
	static void serve(Socket s) {
		try (s) {
			s.setSoTimeout(10000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			ByteArrayOutputStream req = new ByteArrayOutputStream();
			int c, first = -1, crs = 0, lfs = 0;
			while ((c = in.read()) >= 0) {
				req.write(c);
				if (first < 0)
					first = c;
				if (first == '-') {
					lfs = c == '\n' ? lfs + 1 : c == '\r' ? lfs : 0;
					if (lfs == 2)
						break;
				} else if (c == '\r' && ++crs == (first == 'v' ? 2 : 1))
					break;
			}
			s.getOutputStream().write(handle(req.toByteArray(), s.getInetAddress(), null));
		} catch (Exception e) {
			System.out.println("directory: " + e);
		}
	}

	static byte[] handle(byte[] request, InetAddress clientIp, Route proxyRoute) {
		String req = new String(request, StandardCharsets.ISO_8859_1);
		String[] parts = req.split("\r");
		try {
			if (req.startsWith("-LOGIN"))
				return login(req, clientIp, proxyRoute).getBytes(StandardCharsets.UTF_8);
			if (req.startsWith("-LIST"))
				return list();
			if (req.startsWith("v"))
				return verify(parts[0].substring(1).trim(), parts.length > 1 ? parts[1].trim() : "").getBytes(StandardCharsets.UTF_8);
			if (req.startsWith("V"))
				return extendedVerify(parts[0].substring(1).trim()).getBytes(StandardCharsets.UTF_8);
			if (req.startsWith("z")) {
				logout(parts[0].substring(1).trim());
				return new byte[0];
			}
			if (req.startsWith("i"))
				return clientIp.getHostAddress().getBytes(StandardCharsets.ISO_8859_1);
		} catch (Exception e) {
			System.out.println("directory: " + e);
			return ("EXC " + e).getBytes(StandardCharsets.UTF_8);
		}
		System.out.println("directory: unknown request " + req.trim());
		return new byte[0];
	}

	static String login(String req, InetAddress clientIp, Route proxyRoute) throws Exception {
		Map<String, String> h = new HashMap<>();
		for (String line : req.split("\n")) {
			int i = line.indexOf(':');
			if (i >= 0)
				h.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
		}
		String call = h.getOrDefault("callsign", "").toUpperCase(Locale.ENGLISH);
		String pw = Accounts.password(call), hash = h.get("hashed-password"), reason;
		synchronized (Directory.class) {
			String ch = challenges.get(call);
			if (pw == null)
				reason = "notfound";
			else if (hash == null || ch == null) {
				ch = Long.toHexString(random.nextLong() & Long.MAX_VALUE).toUpperCase(Locale.ENGLISH);
				challenges.put(call, ch);
				System.out.println("directory: challenge for " + call);
				return "LOGIN-RESULT\nresult: challenge\nchallenge: " + ch + "\n";
			} else if (!hash.equals(md5Hex(pw.toUpperCase(Locale.ENGLISH) + ch)))
				reason = "bad-password";
			else if (!Accounts.validated(call))
				reason = "not-validated";
			else {
				User u = users.get(call);
				if (u == null) {
					u = new User();
					u.call = call;
					u.node = nextNode++;
					users.put(call, u);
				}
				String addr = h.get("client-addr");
				u.relay = addr != null && proxyRoute == null;
				u.ip = addr != null ? InetAddress.getByName(addr) : clientIp;
				u.proxy = proxyRoute;
				u.loc = h.getOrDefault("location", "");
				u.status = h.getOrDefault("status", "ONLINE");
				u.time = new SimpleDateFormat("HH:mm").format(new Date());
				last = call;
				System.out.println("directory: login " + call + " " + u.status + " at " + u.ip.getHostAddress() + " via "
						+ (u.proxy != null ? "proxy" : u.relay ? "relay" : "direct"));
				return "LOGIN-RESULT\nresult: success\n";
			}
		}
		System.out.println("directory: login " + call + " refused: " + reason);
		return "LOGIN-RESULT\nresult: failure\nreason: " + reason + "\n";
	}

	static String md5Hex(String s) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
			b.append(String.format("%02X", x));
		return b.toString();
	}

	/** The station list: 4-byte little-endian uncompressed length, then a zlib stream of the text. */
	static byte[] list() throws IOException {
		StringBuilder b = new StringBuilder();
		int n = 0;
		synchronized (Directory.class) {
			for (User u : users.values()) {
				if (u.ip.isLoopbackAddress())
					continue;
				entry(b, u.call, u.loc, u.status, u.time, u.node, u.ip.getHostAddress());
				n++;
			}
		}
		String time = new SimpleDateFormat("HH:mm").format(new Date());
		for (String[] st : STATIONS) {
			entry(b, st[0], st[1], Stations.status(st[0]), time, Integer.parseInt(st[3]), st[2]);
			n++;
		}
		byte[] text = ("@@@\n" + n + "\n" + b + "+++\n").getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int len = text.length;
		out.write(new byte[] { (byte) len, (byte) (len >> 8), (byte) (len >> 16), (byte) (len >> 24) });
		try (DeflaterOutputStream z = new DeflaterOutputStream(out)) {
			z.write(text);
		}
		System.out.println("directory: list of " + n + " stations");
		return out.toByteArray();
	}

	static void entry(StringBuilder b, String call, String loc, String status, String time, int node, String ip) {
		b.append(call).append('\n').append(loc).append('\n').append(status).append('\n').append(time).append('\n')
				.append(node).append('\n').append(ip).append("\n5198\n5199\n");
	}

	/** The listed address of a callsign, or null. */
	static synchronized String address(String call) {
		User u = users.get(call.toUpperCase(Locale.ENGLISH));
		if (u != null)
			return u.ip.getHostAddress();
		for (String[] st : STATIONS)
			if (st[0].equals(call))
				return st[2];
		return null;
	}

	/** "1" when the callsign is listed at that address. */
	static String verify(String call, String ip) {
		String r = ip.equals(address(call)) ? "1" : "0";
		System.out.println("directory: verify " + call + " at " + ip + ": " + r);
		return r;
	}

	/** "1", callsign, status, address (line 3 is what the client reads), or "0" when not listed. */
	static String extendedVerify(String call) {
		String ip = call.isEmpty() ? null : address(call);
		System.out.println("directory: extended verify " + call + ": " + ip);
		if (ip == null)
			return "0\n";
		User u;
		synchronized (Directory.class) {
			u = users.get(call.toUpperCase(Locale.ENGLISH));
		}
		return "1\n" + call + "\n" + (u != null ? u.status : Stations.status(call)) + "\n" + ip + "\n";
	}

	static synchronized void logout(String call) {
		users.remove(call.toUpperCase(Locale.ENGLISH));
		System.out.println("directory: logout " + call);
	}

	/** OPEN and PING packets from a client (RTCP SDES); only logged. */
	static void udp(byte[] packet) {
		Map<Integer, String> m = Stations.parseControl(packet);
		System.out.println("directory: " + m.getOrDefault(5, "control packet") + " from " + m.getOrDefault(1, "?")
				+ (m.containsKey(3) ? " for " + m.get(3) : ""));
	}

	/** The callsign of the latest app to log in that is still logged in, or null. */
	static synchronized String lastUser() {
		return last != null && users.containsKey(last) ? last : null;
	}

	/** The route to a logged-in app: its proxy connection, the relay, or direct UDP to its address. */
	static Route routeFor(String call) {
		User u;
		synchronized (Directory.class) {
			u = users.get(call);
		}
		if (u == null)
			return null;
		if (u.proxy != null)
			return u.proxy;
		return u.relay ? Relay.routeFor(call) : Stations.direct(u.ip);
	}

	static synchronized String state() {
		StringBuilder b = new StringBuilder("users=");
		for (User u : users.values())
			b.append(u.call).append('/').append(u.status).append('/').append(u.ip.getHostAddress()).append('/')
					.append(u.proxy != null ? "proxy" : u.relay ? "relay" : "direct").append(',');
		return b.toString();
	}
}
