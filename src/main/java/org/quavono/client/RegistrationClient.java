package org.quavono.client;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Registers a callsign with the registration service: an HTTP POST of the fields, answered by
 * the status text ("OK", "Validated", "Callsign already registered ...", or a failure text).
 */
public class RegistrationClient {
    static final String REGISTRATION_URL = "https://www.quavono.org/register";

    /** Blocks; never returns null, so a failure is shown and not taken as validated. */
    public String registerCallsign(String callsign, String password, String location, String tag, String email) {
        try {
            String body = "callsign=" + encode(callsign) + "&password=" + encode(password) + "&location=" + encode(location)
                    + "&tag=" + encode(tag) + "&email=" + encode(email);
            HttpURLConnection conn = (HttpURLConnection) new URL(REGISTRATION_URL).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                reply.write(buf, 0, n);
            }
            conn.disconnect();
            return reply.toString("UTF-8").trim();
        } catch (Exception e) {
            return e.toString();
        }
    }

    static String encode(String s) throws Exception {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }
}
