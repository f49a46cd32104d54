// Replaces the project's servers for tests: starts every stub (directory, stations, relay, proxies,
// web) in one JVM inside the test network namespace, and the control port TCP 10.213.7.2:9000
// (one command a line, one reply line each: CALL, CHAT <text>, AUDIO, BYE [reason], STATE, DIRECTORY ON|OFF,
// RELAY OFF|ON).
// Usage: java -cp target/stubs/classes Stubs <stubsDir> <keystore> <storepass>
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;

public class Stubs {
	public static void main(String[] args) throws Exception {
		InetAddress host = InetAddress.getByName("10.213.7.2");
		Accounts.load(new File(args[0], "accounts.txt"));
		WebStub.start(host, args[1], args[2]);
		Relay.start(host);
		Proxy.start(host, 8100, "PUBLIC");
		Proxy.start(host, 8101, "OTHERPW");
		Proxy.start(host, 8200, "CUSTOMPW");
		Directory.start(host);
		Stations.start();
		ServerSocket control = new ServerSocket(9000, 50, host);
		System.out.println("stubs: ready");
		while (true) {
			Socket s = control.accept();
			new Thread(() -> {
				try (s) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
					for (String line; (line = in.readLine()) != null;) {
						if (line.isBlank())
							continue;
						System.out.println("control: " + line);
						String reply = line.startsWith("DIRECTORY ") ? Directory.listen(line.endsWith("ON"))
								: line.startsWith("RELAY ") ? "OK relay " + ((Relay.down = line.endsWith("OFF")) ? "down" : "up")
								: Stations.command(line);
						System.out.println("control: -> " + reply);
						out.write(reply + "\n");
						out.flush();
					}
				} catch (Exception e) {
					System.out.println("control: " + e);
				}
			}).start();
		}
	}
}
