// Replaces the peer stations of the network (client: org.quavono.client.QSOManager, QuavoNoApp,
// org.quavono.transport.*): *ECHOTEST* (a conference node that plays a transmission back) and the
// user station K1STB (calls the app, chats, sends audio on control-port commands), UDP 5198/5199.
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

class Stations {
	static final class Station {
		final String call, name, info;
		final InetAddress ip;
		final boolean echo;
		final DatagramSocket[] socks = new DatagramSocket[2];
		final int ssrc = new Random().nextInt();
		short seq;
		int ts;
		/** IDLE, CALLING (K1STB calls the app) or QSO. */
		String state = "IDLE", peer, peerInfo;
		Route route;
		long heard, callStart, lastSend, lastAudio;
		final List<byte[]> rec = new ArrayList<>();
		int rxAudio;

		Station(String call, String name, String ip, boolean echo, String info) throws IOException {
			this.call = call;
			this.name = name;
			this.ip = InetAddress.getByName(ip);
			this.echo = echo;
			this.info = info;
		}
	}

	static Station echo, k1;
	/** Audio payloads of 4 GSM frames (132 bytes) of a tone, made by Debian's toast at start. */
	static List<byte[]> tone = new ArrayList<>();

	static void start() throws IOException {
		echo = open(new Station("*ECHOTEST*", "Echo Test", "10.213.7.3", true,
				"\r*ECHOTEST*\r\nEcho test conference\r\nTalk, then listen to your transmission played back"));
		k1 = open(new Station("K1STB", "Stub User", "10.213.7.4", false, "\rStation K1STB\r\nStub User\r\nTest Station"));
		makeTone();
		new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(50);
					tick(echo);
					tick(k1);
				} catch (Exception e) {
					System.out.println("stations: " + e);
				}
			}
		}, "StationsTick").start();
	}

	static Station open(Station st) throws IOException {
		for (int i = 0; i < 2; i++) {
			int port = 5198 + i;
			DatagramSocket s = st.socks[i] = new DatagramSocket(new InetSocketAddress(st.ip, port));
			new Thread(() -> {
				byte[] buf = new byte[2048];
				while (true) {
					try {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						s.receive(p);
						fromClient(st.ip, port, Arrays.copyOf(buf, p.getLength()), direct(p.getAddress()));
					} catch (Exception e) {
						System.out.println(st.call + ": " + e);
					}
				}
			}, st.call + port).start();
		}
		return st;
	}

	static void makeTone() {
		try {
			File raw = File.createTempFile("tone", ".raw");
			ByteBuffer b = ByteBuffer.allocate(2 * 16000).order(java.nio.ByteOrder.LITTLE_ENDIAN);
			for (int i = 0; i < 16000; i++) // 2 s of 600 Hz at 8 kHz, 16-bit linear
				b.putShort((short) (8000 * Math.sin(2 * Math.PI * 600 * i / 8000)));
			Files.write(raw.toPath(), b.array());
			Process p = new ProcessBuilder("toast", "-l", "-c", raw.getPath()).start();
			byte[] gsm = p.getInputStream().readAllBytes();
			p.waitFor();
			raw.delete();
			for (int i = 0; i + 132 <= gsm.length; i += 132)
				tone.add(Arrays.copyOfRange(gsm, i, i + 132));
			System.out.println("stations: " + tone.size() + " GSM audio packets of a tone ready");
		} catch (Exception e) {
			System.out.println("stations: no tone (toast): " + e);
		}
	}

	/** Direct mode: from the station's own socket to the app's address, same port. */
	static Route direct(InetAddress app) {
		return (sip, port, packet) -> {
			Station st = byIp(sip);
			try {
				st.socks[port - 5198].send(new DatagramPacket(packet, packet.length, app, port));
			} catch (IOException e) {
				System.out.println(st.call + ": send: " + e);
			}
		};
	}

	static Station byIp(InetAddress ip) {
		return ip.equals(echo.ip) ? echo : ip.equals(k1.ip) ? k1 : null;
	}

	static String status(String call) {
		Station st = call.equals(echo.call) ? echo : k1;
		synchronized (st) {
			return st.state.equals("QSO") ? "BUSY" : "ONLINE";
		}
	}

	/** A packet from the app to a stub station (or to the directory's UDP side). */
	static boolean fromClient(InetAddress stationIp, int port, byte[] packet, Route back) {
		if (port == 5199 && stationIp.getHostAddress().equals("10.213.7.2")) {
			Directory.udp(packet);
			return true;
		}
		Station st = byIp(stationIp);
		if (st == null || (port != 5198 && port != 5199))
			return false;
		synchronized (st) {
			if (port == 5199)
				control(st, packet, back);
			else
				data(st, packet, back);
		}
		return true;
	}

	/** The RTCP compound packet's SDES items by type (1 CNAME .. 6 TOOL), and 203 = the BYE reason. */
	static Map<Integer, String> parseControl(byte[] b) {
		Map<Integer, String> m = new HashMap<>();
		int off = 0;
		while (off + 8 <= b.length && b[off + 1] != 0) {
			int pt = b[off + 1] & 0xFF, next = off + 4 + ((b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF)) * 4;
			int i = off + 8;
			if (pt == 202) {
				while (i + 2 <= b.length && b[i] != 0) {
					int len = b[i + 1] & 0xFF;
					if (i + 2 + len > b.length)
						break;
					m.put((int) b[i], new String(b, i + 2, len, StandardCharsets.ISO_8859_1));
					i += 2 + len;
				}
			} else if (pt == 203 && i < b.length) {
				int len = Math.min(b[i] & 0xFF, b.length - i - 1);
				m.put(203, new String(b, i + 1, len, StandardCharsets.ISO_8859_1).replace("\0", ""));
			} else if (pt == 204)
				m.put(204, "");
			off = next;
		}
		return m;
	}

	static void control(Station st, byte[] packet, Route back) {
		Map<Integer, String> m = parseControl(packet);
		long now = System.currentTimeMillis();
		if (m.containsKey(203)) {
			System.out.println(st.call + ": BYE from " + st.peer + " (" + m.get(203) + ") in state " + st.state);
			idle(st);
			return;
		}
		String loc = m.get(5);
		if (!m.containsKey(2) || "OPEN".equals(loc) || "PING".equals(loc))
			return;
		String call = m.get(2).trim().split(" ")[0];
		if (st.state.equals("QSO") && !call.equals(st.peer)) {
			System.out.println(st.call + ": busy, refusing " + call);
			back.toClient(st.ip, 5199, bye(st, "Busy"));
			return;
		}
		if (!st.state.equals("QSO") || !call.equals(st.peer))
			System.out.println(st.call + ": QSO with " + call);
		st.state = "QSO";
		st.peer = call;
		st.route = back;
		st.heard = now;
		back.toClient(st.ip, 5198, text(st, st.info));
		back.toClient(st.ip, 5199, id(st));
	}

	static void data(Station st, byte[] b, Route back) {
		if (b.length >= 12 && (b[0] & 0xC0) == 0xC0) {
			if ((b[1] & 0x7F) != 3 || !st.state.equals("QSO"))
				return;
			st.rxAudio++;
			st.lastAudio = System.currentTimeMillis();
			st.route = back;
			if (st.echo)
				st.rec.add(Arrays.copyOfRange(b, 12 + 4 * (b[0] & 0x0F), b.length));
		} else if (b.length > 6 && new String(b, 0, 6, StandardCharsets.ISO_8859_1).equals("oNDATA")) {
			int end = 6;
			while (end < b.length && b[end] != 0)
				end++;
			String s = new String(b, 6, end - 6, StandardCharsets.ISO_8859_1);
			if (s.startsWith("\r") || s.startsWith("CONF")) {
				if (!s.equals(st.peerInfo))
					System.out.println(st.call + ": station info " + s.trim().replace("\r\n", " | "));
				st.peerInfo = s;
			} else
				System.out.println(st.call + ": chat " + s.trim());
		}
	}

	static void tick(Station st) {
		long now = System.currentTimeMillis();
		synchronized (st) {
			if (st.rxAudio > 0 && now - st.lastAudio > 1000) {
				System.out.println(st.call + ": received a transmission of " + st.rxAudio + " audio packets from " + st.peer);
				st.rxAudio = 0;
				if (st.echo && st.route != null) {
					List<byte[]> frames = new ArrayList<>(st.rec);
					Route r = st.route;
					new Thread(() -> play(st, r, frames)).start();
				}
				st.rec.clear();
			}
			if (st.state.equals("QSO") && now - st.heard > 60000) {
				System.out.println(st.call + ": no keep-alive from " + st.peer + " for 60 s, QSO ended");
				idle(st);
			}
			if (st.state.equals("CALLING")) {
				if (now - st.callStart > 30000) {
					System.out.println(st.call + ": no answer from " + st.peer);
					idle(st);
				} else if (now - st.lastSend >= 1000) {
					st.route.toClient(st.ip, 5198, text(st, st.info));
					st.route.toClient(st.ip, 5199, id(st));
					st.lastSend = now;
				}
			}
		}
	}

	/** Sends the audio payloads at their real pace, 4 frames = 80 ms each. */
	static void play(Station st, Route r, List<byte[]> frames) {
		System.out.println(st.call + ": playing back " + frames.size() + " audio packets");
		long t0 = System.currentTimeMillis();
		try {
			for (int i = 0; i < frames.size(); i++) {
				long wait = t0 + i * 80L - System.currentTimeMillis();
				if (wait > 0)
					Thread.sleep(wait);
				r.toClient(st.ip, 5198, audio(st, frames.get(i)));
			}
		} catch (InterruptedException e) {
			return;
		}
	}

	static void idle(Station st) {
		st.state = "IDLE";
		st.peer = null;
		st.peerInfo = null;
		st.route = null;
		st.rec.clear();
		st.rxAudio = 0;
	}

	static byte[] audio(Station st, byte[] payload) {
		synchronized (st) {
			ByteBuffer b = ByteBuffer.allocate(12 + payload.length);
			b.put((byte) 0xC0).put((byte) 3).putShort(st.seq++).putInt(st.ts).putInt(st.ssrc).put(payload);
			st.ts += 640;
			return b.array();
		}
	}

	/** "oNDATA", the text (ISO-8859-1), NUL, the SSRC. */
	static byte[] text(Station st, String s) {
		byte[] t = s.getBytes(StandardCharsets.ISO_8859_1);
		return ByteBuffer.allocate(6 + t.length + 5).put("oNDATA".getBytes(StandardCharsets.ISO_8859_1)).put(t)
				.put((byte) 0).putInt(st.ssrc).array();
	}

	/** RTCP RR followed by a second packet (SDES or BYE) whose length field is filled in here. */
	static byte[] rtcp(ByteArrayOutputStream body) {
		while (body.size() % 4 != 0)
			body.write(0);
		byte[] p = body.toByteArray();
		ByteBuffer b = ByteBuffer.allocate(8 + p.length).putInt(0xC0C90001).putInt(0).put(p);
		b.putShort(10, (short) (p.length / 4 - 1));
		return b.array();
	}

	/** The station's ID: SDES with CNAME, NAME "<call> <name>", EMAIL, PHONE (SSRC), TOOL, extensions P and D. */
	static byte[] id(Station st) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.writeBytes(new byte[] { (byte) 0xE1, (byte) 0xCA, 0, 0, 0, 0, 0, 0 });
		item(o, 1, "CALLSIGN");
		item(o, 2, st.call + "         " + st.name);
		item(o, 3, "CALLSIGN");
		item(o, 4, String.format("%08X", st.ssrc));
		item(o, 6, "E1.0stub");
		item(o, 8, "\1P5198");
		item(o, 8, "\1D0");
		o.write(0);
		return rtcp(o);
	}

	static void item(ByteArrayOutputStream o, int type, String value) {
		o.write(type);
		o.write(value.length());
		o.writeBytes(value.getBytes(StandardCharsets.ISO_8859_1));
	}

	static byte[] bye(Station st, String reason) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.writeBytes(new byte[] { (byte) 0xE1, (byte) 0xCB, 0, 0, 0, 0, 0, 0 });
		o.write(reason.length());
		o.writeBytes(reason.getBytes(StandardCharsets.ISO_8859_1));
		return rtcp(o);
	}

	/** A control-port command for K1STB; one reply line. */
	static String command(String line) throws InterruptedException {
		String[] w = line.trim().split(" ", 2);
		String cmd = w[0].toUpperCase(Locale.ENGLISH);
		if (cmd.equals("STATE"))
			return Directory.state() + " " + state(k1) + " " + state(echo);
		List<byte[]> packets = new ArrayList<>();
		Route r;
		synchronized (k1) {
			switch (cmd) {
			case "CALL": {
				if (!k1.state.equals("IDLE"))
					return "ERR K1STB is " + state(k1);
				String app = Directory.lastUser();
				Route route = app == null ? null : Directory.routeFor(app);
				if (route == null)
					return "ERR no logged-in app to call";
				k1.state = "CALLING";
				k1.peer = app;
				k1.route = route;
				k1.callStart = System.currentTimeMillis();
				k1.lastSend = 0;
				System.out.println("K1STB: calling " + app);
				return "OK K1STB calling " + app;
			}
			case "BYE":
				if (k1.state.equals("IDLE"))
					return "ERR K1STB is idle";
				k1.route.toClient(k1.ip, 5199, bye(k1, w.length > 1 ? w[1] : ""));
				System.out.println("K1STB: BYE to " + k1.peer);
				idle(k1);
				return "OK BYE sent";
			case "CHAT":
			case "AUDIO":
				if (!k1.state.equals("QSO"))
					return "ERR K1STB is not in a QSO";
				if (cmd.equals("CHAT")) {
					String s = w.length > 1 ? w[1] : "";
					k1.route.toClient(k1.ip, 5198, text(k1, "K1STB>" + s + "\r\n"));
					System.out.println("K1STB: chat to " + k1.peer + ": " + s);
					return "OK chat sent";
				}
				if (tone.isEmpty())
					return "ERR no GSM audio (toast failed)";
				for (byte[] t : tone)
					packets.add(audio(k1, t));
				r = k1.route;
				break;
			default:
				return "ERR unknown command " + cmd;
			}
		}
		System.out.println("K1STB: sending " + packets.size() + " audio packets");
		long t0 = System.currentTimeMillis();
		for (int i = 0; i < packets.size(); i++) {
			long wait = t0 + i * 80L - System.currentTimeMillis();
			if (wait > 0)
				Thread.sleep(wait);
			r.toClient(k1.ip, 5198, packets.get(i));
		}
		return "OK sent " + packets.size() + " audio packets";
	}

	static String state(Station st) {
		synchronized (st) {
			return st.call + "=" + st.state + (st.peer != null ? ":" + st.peer : "");
		}
	}
}
