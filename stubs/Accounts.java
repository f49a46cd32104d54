// Replaces the account store of the registration service (www.quavono.org), shared with the
// directory stub for logins. Seeded from accounts.txt: lines "CALLSIGN PASSWORD validated|unvalidated".
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class Accounts {
	private static final Map<String, String> passwords = new HashMap<>();
	private static final Set<String> valid = new HashSet<>();
	/** The folder of the seed file; the web stub serves its data files from there too. */
	static volatile File dir = new File("stubs");

	static synchronized void load(File f) {
		dir = f.getAbsoluteFile().getParentFile();
		try {
			for (String line : Files.readAllLines(f.toPath())) {
				String[] w = line.trim().split("\\s+");
				if (w.length < 2 || w[0].startsWith("#")) continue;
				passwords.put(w[0].toUpperCase(), w[1]);
				if (w.length > 2 && w[2].equals("validated")) valid.add(w[0].toUpperCase());
			}
		} catch (Exception e) {
			throw new RuntimeException("Cannot read " + f, e);
		}
	}

	static synchronized String password(String callsign) {
		return callsign == null ? null : passwords.get(callsign.toUpperCase());
	}

	static synchronized boolean validated(String callsign) {
		return callsign != null && valid.contains(callsign.toUpperCase());
	}

	/** The registration service's status string for a POST /register. */
	static synchronized String register(String callsign, String password) {
		String call = callsign.toUpperCase(), pw = passwords.get(call);
		if (pw == null) {
			passwords.put(call, password);
			return "OK";
		}
		if (!pw.equalsIgnoreCase(password)) return "Callsign already registered to another user";
		return valid.contains(call) ? "Validated" : "OK";
	}

	/** The validation link of the email; false for an unknown callsign. */
	static synchronized boolean validate(String callsign) {
		String call = callsign.toUpperCase();
		if (!passwords.containsKey(call)) return false;
		valid.add(call);
		return true;
	}
}
