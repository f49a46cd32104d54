/*
 * Connects to a relay proxy over TCP, directly or through an HTTP CONNECT tunnel, and logs in by
 * sending the callsign and an MD5 hash of the upper-cased password plus an 8-byte server nonce.
 * start() resolves the host and runs connect() on a "ProxyConnect" thread. connect() then starts a
 * "ProxyClientReader" thread that decodes ProxyMessage frames and passes them to the TCP and UDP
 * delegates. Outgoing messages go straight to the socket once connected; before that they are
 * appended to a buffer. The iStream and oStream fields, shared across threads, mark whether a
 * connection is live; cleanUpStreams() nulls them to stop readers and senders. In public mode each
 * failure moves on through the PublicProxyManager list, up to MAX_PROXY_ATTEMPTS entries.
 */
package org.quavono.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import org.quavono.transport.RTPControlPacket;
import org.quavono.transport.RTPDataPacket;

/**
 * Runnable supplies the reader thread's entry point, and the delegate interface receives the
 * outcome of a public proxy list fetch.
 */
public class ProxyClient implements Runnable, PublicProxyManager.ProxyResultDelegate {
    static final String HEXES = "0123456789ABCDEF";
    private static final String PUBLIC_PROXY_PASSWORD = "PUBLIC";
    /**
     * Caps selectedProxyIndex in choosePublicProxyAndConnect, so only list indices 0 to 4 are ever
     * tried, however long the list is.
     */
    private static final int MAX_PROXY_ATTEMPTS = 5;
    /**
     * Milliseconds; applies to reads only during the handshake, because connect() resets the
     * socket timeout to 0 afterwards.
     */
    private static final int HANDSHAKE_READ_TIMEOUT = 15000;
    private static final int CONNECT_TIMEOUT = 15000;

    /**
     * The code assigns INIT in start(), NAME_RESOLVED, SEND_HTTP or READ_NONCE in connect(), and
     * CONNECTED once the hash is sent; only CONNECTED is ever tested. cleanUpStreams does not
     * reset the state.
     */
    enum eProxyClientState {
        PROXY_CLIENT_STATE_INIT, PROXY_CLIENT_STATE_NAME_RESOLVED,
        PROXY_CLIENT_STATE_SEND_HTTP, PROXY_CLIENT_STATE_RECEIVE_HTTP,
        PROXY_CLIENT_STATE_READ_NONCE, PROXY_CLIENT_STATE_CONNECTED
    };

    /**
     * onProxyConnected is posted to the main thread; the other three calls run on the reader
     * thread or on whichever thread hits onStreamError.
     */
    interface ProxyTCPDelegate {
        void onProxyConnected(InetAddress addr, String nodeName);
        void onProxyTCPClose();
        void onProxyTCPData(byte[] data);
        void onProxyTCPError();
    }

    /**
     * Called on the reader thread with packets that dispatchIncomingMessage has already parsed.
     */
    interface ProxyUDPDelegate {
        void onControlPacket(RTPControlPacket pkt);
        void onDataPacket(RTPDataPacket pkt);
    }

    /**
     * Relay host without any tunnel suffix once start() has run; it is used in the CONNECT request
     * line and as the blacklist key.
     */
    String proxyHostname;
    Config.eProxyType proxyMode;
    eProxyClientState proxyClientState;
    InputStream iStream;
    OutputStream oStream;
    /**
     * Holds messages enqueued while not connected; connect() replaces it with an empty buffer on
     * each attempt.
     */
    ByteArrayOutputStream outgoingData;
    Socket theSocket;
    String password;
    String callsign;
    /**
     * Relay port. In tunnel mode connect()'s local port switches to the HTTP proxy, but this field
     * still supplies the CONNECT target.
     */
    int port;
    String httpProxyHostname;
    int httpProxyPort;
    boolean reportProxyDied;
    int nRXDataPackets;
    int nRXControlPackets;
    /**
     * Position in the public list; -1 means none is selected. It is decremented after a blacklist
     * so that the pre-increment in choosePublicProxyAndConnect lands on the same index again.
     */
    int selectedProxyIndex;
    InetAddress selectedProxyAddress;
    String selectedProxyHost;
    int selectedProxyPort;
    String selectedProxyName;
    String selectedProxyPassword;
    /**
     * Passed to fetchProxyList when a public list is requested.
     */
    float lat, lon;

    ProxyTCPDelegate tcpDelegate;
    ProxyUDPDelegate udpDelegate;
    PublicProxyManager ppm = new PublicProxyManager();

    public ProxyClient() {
        selectedProxyIndex = -1;
    }

    /*package*/ void logMessage(String message) {
        QuavoNoApp.getInstance().logMessage("ProxyClient: " + message);
    }

    /*package*/ void logDebugMessage(String message) {
        QuavoNoApp.getInstance().logDebugMessage("ProxyClient: " + message);
    }

    /**
     * Serializes the message, then writes it to the socket if isConnected(), or appends it to
     * outgoingData otherwise. Returns false only when the write throws, and logs the error.
     */
    public boolean enqueueOutgoingProxyMessage(final ProxyMessage proxyMessage) {
        try {
            byte[] data = proxyMessage.writeToBuffer();
            if (isConnected()) {
                oStream.write(data);
            } else {
                outgoingData.write(data);
            }
        } catch (IOException e) {
            logMessage("enqueueOutgoingProxyMessage: " + e.toString());
            return false;
        }

        return true;
    }

    /*package*/ void processDataPacket(RTPDataPacket pkt, InetAddress peerAddress) {
        // Packets with no peer address are dropped before they reach the delegate.
        if (peerAddress == null)  {
            return;
        }

        udpDelegate.onDataPacket(pkt);
    }

    /*package*/ void processControlPacket(RTPControlPacket pkt, InetAddress peerAddress) {
        if (peerAddress == null)  {
            return;
        }

        udpDelegate.onControlPacket(pkt);
    }

    /*package*/ void processTCPData(byte[] data) {
        tcpDelegate.onProxyTCPData(data);
    }

    /*package*/ void processTCPClose() {
        tcpDelegate.onProxyTCPClose();
    }

    /*package*/ void processTCPError() {
        tcpDelegate.onProxyTCPError();
    }

    /**
     * A non-IPv4 address throws before the stream check, so it fails even when disconnected. The
     * address carries the TCP target; the message has no payload.
     */
    boolean sendTCPConnect(InetAddress addr) throws IOException {
        if (!(addr instanceof Inet4Address))
            throw new IOException("addr must be IPv4");

        if (oStream == null || iStream == null)
            return false;

        // message type 1: TCP connect
        enqueueOutgoingProxyMessage(new ProxyMessage(1, addr, 0, null));
        return true;
    }
    /**
     * The result of enqueueOutgoingProxyMessage is discarded here, so true only means the streams
     * existed.
     */
    boolean sendTCPData(byte[] data) {
        if (oStream == null || iStream == null)
            return false;

        // message type 2: TCP data
        enqueueOutgoingProxyMessage(new ProxyMessage(2, null, data.length, data));
        return true;
    }
    boolean sendTCPDisconnect() {
        if (oStream == null || iStream == null)
            return false;

        // message type 3: TCP disconnect
        return enqueueOutgoingProxyMessage(new ProxyMessage(3, null, 0, null));
    }
    /**
     * Only the address of sa travels in the message; its port is not sent.
     */
    boolean sendUDPControl(byte[] buf, InetSocketAddress sa) {
        if (oStream == null || iStream == null)
            return false;
        // message type 6: UDP control
        return enqueueOutgoingProxyMessage(new ProxyMessage(6, sa.getAddress(), buf.length, buf));
    }

    boolean sendUDPData(byte[] buf, InetSocketAddress sa) {
        if (oStream == null || iStream == null)
            return false;
        // message type 5: UDP data
        return enqueueOutgoingProxyMessage(new ProxyMessage(5, sa.getAddress(), buf.length, buf));
    }

    /**
     * Closes the socket and streams through cleanUpStreams, which also hides the activity
     * indicator and reports the disconnect to the app.
     */
    void stop() {
        cleanUpStreams();
    }

    /**
     * Copies the selected proxy's host, port and password into the working fields, then splits
     * "relay/httpproxy:port" tunnel syntax. For "r/h:3128" this gives proxyHostname "r",
     * httpProxyHostname "h" and httpProxyPort 3128. A non-numeric port, as in "r/h:x", falls back
     * to 80.
     */
    boolean start(final String callsign) {
        stop();

        proxyClientState = ProxyClient.eProxyClientState.PROXY_CLIENT_STATE_INIT;
        port = selectedProxyPort;
        password = selectedProxyPassword;
        this.callsign = callsign;
        proxyHostname = selectedProxyHost;
        httpProxyHostname = null;
        httpProxyPort = 0;

        // could be using HTTP tunneling. check for and extract host and port.
        int i = proxyHostname.indexOf('/');

        // The colon must come after the slash with at least one character between them. For
        // "r/:80", or for a colon placed before the slash, no tunnel is set up and the whole
        // string stays as the host.
        if (i != -1) {
            int colon = selectedProxyHost.indexOf(':');
            if (colon != -1 && colon > i + 1) {
                httpProxyHostname = selectedProxyHost.substring(i+1, colon);
                try {
                    httpProxyPort = Integer.parseInt(selectedProxyHost.substring(colon+1));
                } catch (NumberFormatException e) {
                    httpProxyPort = 80;
                }
                proxyHostname = selectedProxyHost.substring(0, i);
            }
        }

        // DNS lookup and the blocking handshake run off the caller's thread. Any IOException,
        // including a handshake read timeout, lands in the catch block below.
        Thread t = new Thread() {
            public void run() {
                try {
                    selectedProxyAddress = InetAddress.getByName(proxyHostname);
                    connect(selectedProxyAddress, port, password, callsign, selectedProxyName);
                } catch (IOException e) {
                    logMessage("Proxy connect failed: " + e.toString());
                    // Closes a socket that connected before the handshake failed and hides the indicator.
                    cleanUpStreams();
                    // bad proxy - get another one if in public mode
                    if (proxyMode == Config.eProxyType.ELPROXY_TYPE_PUBLIC) {
                        // Only failures whose message starts with "No route" blacklist the host.
                        // Other failures just advance to the next list entry.
                        if (e.getMessage() != null && e.getMessage().startsWith("No route")) {
                            ppm.blacklistProxy(proxyHostname);
                            --selectedProxyIndex;
                        }
                        choosePublicProxyAndConnect();
                    } else {
                        // In non-public modes there is no fallback, so the error naming the host
                        // and port is shown on the main thread.
                        final String msg = String.format(QuavoNoApp.getInstance().getLocalizedStrings().PROXY_CONNECT_FAILED,
                                selectedProxyHost, selectedProxyPort);
                        QuavoNoApp.getInstance().postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                QuavoNoApp.getInstance().getUIController().showProxyError(msg);
                            }
                        });
                    }
                }
            }
        };

        t.setName("ProxyConnect");
        t.setDaemon(true);
        logDebugMessage("Starting ProxyConnect thread for " + proxyHostname);
        t.start();

        // wish to be always successful - client doesn't need
        // to wait around for connect
        return true;
    }

    /**
     * The hostname and port parameters are the relay's resolved address and port. In tunnel mode
     * they are rebound to the HTTP proxy. Returns false without throwing when a stream is gone,
     * which happens after a rejected tunnel.
     */
    boolean connect(InetAddress hostname, int port, String password, final String callsign, final String pName) throws IOException {
        proxyClientState = eProxyClientState.PROXY_CLIENT_STATE_NAME_RESOLVED;

        // Perform HTTP tunneling handshaking if necessary
        if (httpProxyHostname != null) {
            InetAddress httpProxyAddress = QuavoNoApp.getAddressByName(httpProxyHostname);

            logMessage("Connecting to proxy at " + hostname + " on port " + port + " via HTTP proxy at " + httpProxyHostname + ":" + httpProxyPort);
            proxyClientState = eProxyClientState.PROXY_CLIENT_STATE_SEND_HTTP;

            // From here on the local hostname and port point at the HTTP proxy, while this.port
            // and proxyHostname still name the QuavoNo proxy.
            hostname = httpProxyAddress;
            port = httpProxyPort;
        } else {
            logMessage("Connecting to proxy at " + hostname + " on port " + port);
            proxyClientState = eProxyClientState.PROXY_CLIENT_STATE_READ_NONCE;
        }

        QuavoNoApp.getInstance().getUIController().showNetworkActivityIndicator(true);

        // Cleanup streams
        oStream = null;
        iStream = null;
        if (theSocket != null && !theSocket.isClosed()) {
            try {
                theSocket.close();
            } catch (IOException e) {
            }
        }

        // Connect to proxy server
        theSocket = new Socket();
        try {
            theSocket.connect(new InetSocketAddress(hostname, port), CONNECT_TIMEOUT);
        } catch (ClassCastException e) {
            throw new IOException("Socket connect failed", e);
        }
        // Taken only if another thread's cleanUpStreams cleared the field after the connect call.
        if (theSocket == null)
            return false;

        // Wrap read in a timeout so we can't hang forever.
        theSocket.setSoTimeout(HANDSHAKE_READ_TIMEOUT);

        // The old buffer is dropped here, so anything enqueued before this connect is discarded.
        iStream = theSocket.getInputStream();
        oStream = theSocket.getOutputStream();
        outgoingData = new ByteArrayOutputStream();

        // A non-zero httpProxyPort is set by start() together with httpProxyHostname, so it marks
        // tunnel mode.
        if (httpProxyPort != 0) {
            // Locale.ENGLISH keeps the port digits ASCII in the request line.
            String cmd = String.format(Locale.ENGLISH, "CONNECT %s:%d HTTP/1.0\r\n", proxyHostname, this.port);
            cmd += "User-Agent: Mozilla/4.0\r\n";
            cmd += "Host: " + proxyHostname + "\r\n";
            cmd += "Content-Length: 0\r\n";
            cmd += "Proxy-Connection: Keep-Alive\r\n";
            cmd += "Pragma: no-cache\r\n";
            cmd += "\r\n";
            oStream.write(cmd.getBytes("UTF-8"));
            oStream.flush();

            StringBuffer sb = new StringBuffer();
            int i;
            String httpResponse;

            // Reads one byte at a time so that it stops exactly at the blank line ending the
            // headers, leaving the relay's nonce bytes unread in the stream. EOF ends the loop
            // with a partial response.
            do {
                i = iStream.read();
                if (i == -1) {
                    break;
                }
                sb.append((char) i);
                httpResponse = sb.toString();
            }
            while (!httpResponse.endsWith("\r\n\r\n"));

            httpResponse = sb.toString();
            // Only a 200 status from HTTP/1.0 or 1.1 is accepted. Otherwise onStreamError closes
            // the streams, may start the next public proxy and notifies tcpDelegate; iStream is
            // then null, so the check below returns false.
            if (!(httpResponse.startsWith("HTTP/1.0 200") || httpResponse.startsWith("HTTP/1.1 200"))) {
                logMessage("Unrecognized response from HTTP proxy: " + httpResponse);
                // treat as a disconnect condition
                onStreamError(null);
            }
        }

        if (iStream == null)
            return false;

        // read nonce
        int nonceLen = 8;
        byte nonce[] = new byte[nonceLen];
        readFully(iStream, nonce, 0, nonceLen);
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e.toString());
        }
        // The digest is MD5 over the upper-cased password's UTF-8 bytes followed by the nonce,
        // giving 16 bytes. "public" and "PUBLIC" therefore hash identically.
        md5.update(this.password.toUpperCase(Locale.ENGLISH).getBytes("UTF-8"));
        md5.update(nonce);
        byte[] hashedPass = md5.digest();

        if (oStream == null)
            return false;

        // Sends the callsign terminated by a newline, then the 16 raw hash bytes. No reply is
        // awaited, so a refusal only arrives later as a type-7 message on the reader thread.
        String cs = this.callsign + '\n';
        writeFully(oStream, cs.getBytes("UTF-8"));
        writeFully(oStream, hashedPass);
        oStream.flush();

        // at this point we believe we are good
        logDebugMessage("Connect(): sent callsign/hash");
        proxyClientState = eProxyClientState.PROXY_CLIENT_STATE_CONNECTED;

        QuavoNoApp.getInstance().getUIController().showNetworkActivityIndicator(false);

        // In tunnel mode this is the HTTP proxy's address, not the QuavoNo proxy's.
        final InetAddress proxyAddr = hostname;
        Runnable r = new Runnable() {
            public void run() {
                // Skipped when the proxy has refused us (type 7) or another connect has begun.
                if (isConnected())
                    tcpDelegate.onProxyConnected(proxyAddr, pName);
            }
        };
        QuavoNoApp.getInstance().postToMainThread(r);

        // Disable the read timeout in preparation for the main loop.
        if (theSocket != null) {
            // Zero means reads never time out, so the reader can wait indefinitely for the next
            // message.
            theSocket.setSoTimeout(0);
        }

        // One reader thread runs per successful connect; it exits when its own input stream is
        // replaced or cleared.
        Thread t = new Thread(this);
        t.setName("ProxyClientReader");
        t.setDaemon(true);
        t.start();
        return true;
    }

    //Entry point for reader thread
    public void run() {
        // Decodes frames until the end of the stream, an error, or the loss of ownership of the
        // shared stream. A null message exits without closing anything.
        ProxyMessage msg;
        // This reader's connection; a later connect's streams are read by that connect's reader.
        final InputStream in = iStream;
        logMessage("ProxyClientReader thread started");

        // cleanUpStreams() on any thread nulls iStream and ends this loop, as does a later connect
        // that replaces it. A null message from readFromStream is treated as the end of the stream.
        while (iStream != null && iStream == in) {
            try {
                msg = ProxyMessage.readFromStream(in);
                if (msg == null || iStream != in) {
                    break;
                }
                dispatchIncomingMessage(msg);
            } catch (IOException e) {
                logMessage("run(): " + e.toString());
                // Only the reader that still owns iStream tears the connection down, so a stale
                // reader cannot close a newer connection's socket.
                if (iStream == in)
                    cleanUpStreams();
                break;
            }
        }

        logMessage("ProxyClientReader thread exiting");
    }

    /**
     * Emits two uppercase hex digits per byte, high nibble first. Masking makes negative bytes
     * work: (byte)0xA5 gives "A5" and -1 gives "FF". A null input returns null.
     */
    public static String getHex(byte[] raw) {
        if (raw == null) {
            return null;
        }
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (final byte b : raw) {
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(
                    HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }

    @Override
    public void xmlParseFailed(PublicProxyManager mgr) {
        logMessage("xmlParseFailed");
        String s = QuavoNoApp.getInstance().getLocalizedStrings().NO_PROXY_MESSAGE;
        QuavoNoApp.getInstance().getUIController().showProxyError(s);

    }

    @Override
    public void xmlParseComplete(PublicProxyManager mgr) {
        List<PublicProxyManager.ProxyEntry> list = mgr.getProxyList();
        int i = 0;
        selectedProxyIndex = 0;

        if (list.size() > 0) {
            for (PublicProxyManager.ProxyEntry p : list) {
                if (!p.busy) {
                    logMessage("ProxyClient: Selected public proxy: " + p.name);
                    selectedProxyIndex = i;
                    selectedProxyName = p.name;
                    selectedProxyHost = p.hostname;
                    selectedProxyPort = p.port;
                    selectedProxyPassword = PUBLIC_PROXY_PASSWORD;
                    start(QuavoNoApp.getInstance().getConfig().getMyCall());
                    break;
                }
                i++;
            }
        }
    }

    void choosePublicProxyAndConnect() {
        // This is the routine that tries to choose a public proxy (using the proxy manager) and then calls
        // start() on it to try to connect to it and authenticate. we only do this in PUBLIC proxy mode.
        //
        // Sequence is like this:
        // 1. See if we have a proxy list already downloaded.
        // 2. If not, fetch it asynchronously; the "xmlParseComplete()" callback then starts the first
        //    proxy that isn't busy.
        // 3. If we do have a list, select the next proxy in the list to try. If we reach the end of
        //    the list, we fail.

        if (ppm.getProxyList() == null || ppm.getProxyList().size() == 0) {
            // fetch list again.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs on a daemon thread. Completion or failure comes back through
                    // xmlParseComplete or xmlParseFailed.
                    ppm.fetchProxyList(ProxyClient.this, lat, lon, QuavoNoApp.getInstance().getConfig().getMyCall());
                }
            });

            t.setDaemon(true);
            t.setName("FetchProxyList");
            t.start();
            return;
        }

        // Moves past the entry that just failed. With 8 entries, attempts stop once the index
        // reaches 5, because of MAX_PROXY_ATTEMPTS.
        ++selectedProxyIndex;

        // ensure that we don't try too much. if the list is empty, or if we get to the end of the list,
        // or if we reach the hard limit of proxy attempts, we have to give up.
        int nProxy = ppm.getProxyList().size();
        if (nProxy > 0 && selectedProxyIndex < nProxy && selectedProxyIndex < MAX_PROXY_ATTEMPTS) {
            PublicProxyManager.ProxyEntry p = ppm.getProxyList().get(selectedProxyIndex);
            logMessage("Selected public proxy: " + p.name);
            selectedProxyName = p.name;
            selectedProxyHost = p.hostname;
            selectedProxyPort = p.port;
            selectedProxyPassword = PUBLIC_PROXY_PASSWORD;
            start(QuavoNoApp.getInstance().getConfig().getMyCall());
            return;
        }

        // can't connect. give up and report the error.
        String s = QuavoNoApp.getInstance().getLocalizedStrings().NO_PROXY_MESSAGE;
        QuavoNoApp.getInstance().getUIController().showProxyError(s);
        // Resetting to -1 makes the next call with a list present start again at index 0.
        selectedProxyIndex = -1;
    }

    /**
     * Closes everything first. A failure after the handshake is reported as a disconnect; a
     * failure during it tries another public proxy or shows the connect-failed error. tcpDelegate
     * is notified in every case.
     */
    void onStreamError(String errMsg) {
        logMessage("onStreamError: " + errMsg);
        cleanUpStreams();

        if (proxyClientState == eProxyClientState.PROXY_CLIENT_STATE_CONNECTED) {
            String s = QuavoNoApp.getInstance().getLocalizedStrings().PROXY_DISCONNECT;
            QuavoNoApp.getInstance().getUIController().showProxyError(s);
        } else {
            // In public mode, try another proxy. If not a public proxy, there is no way out
            if (proxyMode == Config.eProxyType.ELPROXY_TYPE_PUBLIC) {
                choosePublicProxyAndConnect();
            } else {
                String s= String.format(QuavoNoApp.getInstance().getLocalizedStrings().PROXY_CONNECT_FAILED,
                        selectedProxyHost, selectedProxyPort);
                QuavoNoApp.getInstance().getUIController().showProxyError(s);
            }
        }

        tcpDelegate.onProxyTCPError();
    }


    /**
     * Issues a single write; a null stream or buffer is skipped silently, with no error.
     */
    void writeFully(OutputStream os, byte[] buf) throws IOException {
        if (os == null || buf == null)
            return;

        os.write(buf);
    }

    /**
     * InputStream.read may return fewer bytes than asked, so it loops, advancing the offset and
     * shrinking size until the range is filled. For example, 8 bytes might arrive as reads of 3
     * and 5.
     */
    void readFully(InputStream is, byte[] buf, int offset, int size)
            throws IOException {
        int n, off;
        off = offset;

        while (size > 0) {
            n = is.read(buf, off, size);
            if (n <= 0) {
                throw new IOException("Unexpected EOF on read");
            }
            off += n;
            size -= n;
        }
    }

    /**
     * Each field is nulled before its stream is closed, so the reader loop, isConnected() and the
     * send methods on other threads see the connection as gone. The app is told of the disconnect
     * even when nothing was open.
     */
    void cleanUpStreams() {
        if (iStream != null) {
            logMessage("Closing input stream");
            InputStream is = iStream;
            iStream = null;

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (oStream != null) {
            logMessage("Closing output stream");

            OutputStream os = oStream;
            oStream = null;

            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (theSocket != null && !theSocket.isClosed()) {
            try {
                theSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        theSocket = null;

        QuavoNoApp.getInstance().getUIController().showNetworkActivityIndicator(false);
        QuavoNoApp.getInstance().onProxyDisconnected();
    }

    void dispatchIncomingMessage(ProxyMessage msg) throws IOException {
        // Frames larger than 5000 bytes are skipped without closing the connection.
        if (msg.getSize() > 5000) {
            logMessage("Message too large (type=" + msg.getType() + ", size=" + msg.getSize() + "); discarding");
            return;
        }

        switch (msg.getType()) {
            case 2: // TCP data
                processTCPData(msg.getData());
                break;
            case 3: // TCP disconnect
                processTCPClose();
                break;
            case 4: // TCP status
                if (msg.getData() != null) {
                    // The status is a little-endian int, so bytes 01 00 00 00 read as 1. Zero is
                    // ignored; any other value is reported as a TCP error.
                    ByteBuffer bb = ByteBuffer.wrap(msg.getData());
                    bb.order(ByteOrder.LITTLE_ENDIAN);
                    int proxyStatus = bb.getInt();
                    if (proxyStatus != 0) {
                        logMessage("dispatchIncomingMessage(): PROXY_MSG_TCP_STATUS = " + proxyStatus);
                        processTCPError();
                    }
                }
                break;
            case 5: { // UDP data
                // The frame carries only the peer's address, so the fixed default data port is
                // paired with it.
                RTPDataPacket pkt = new RTPDataPacket();
                pkt.receiveFromBuffer(msg.getData(), msg.getSize());
                pkt.setPeerAddress(msg.getAddress(), AddrClient.DEFAULT_DATA_PORT);
                pkt.parse();
                nRXDataPackets++;
                processDataPacket(pkt, msg.getAddress());
                break;
            }
            case 6: { // UDP control
                RTPControlPacket pkt = new RTPControlPacket();
                pkt.receiveFromBuffer(msg.getData(), msg.getSize());
                // The same applies here, with the default control port.
                pkt.setPeerAddress(msg.getAddress(), AddrClient.DEFAULT_CONTROL_PORT);
                pkt.parse();
                nRXControlPackets++;
                processControlPacket(pkt, msg.getAddress());
                break;
            }
            case 7: // proxy error
                // The first payload byte is the error code: 1 is a bad password and 2 is access
                // denied. Other codes leave the connection open.
                int errNum = msg.getData()[0];
                String reason = null;
                switch (errNum) {
                    case 1:
                        reason = "bad password";
                        break;
                    case 2:
                        reason = "access denied";
                        break;
                }
                // other error codes are ignored
                if (reason == null)
                    break;
                logMessage(reason);
                cleanUpStreams();

                if (proxyMode == Config.eProxyType.ELPROXY_TYPE_PUBLIC) {
                    // Blacklists the host and steps the index back so the retry uses the same list
                    // position.
                    ppm.blacklistProxy(proxyHostname);
                    --selectedProxyIndex;
                    choosePublicProxyAndConnect();
                } else {
                    QuavoNoApp.getInstance().getUIController().showProxyError(String.format(
                            QuavoNoApp.getInstance().getLocalizedStrings().PROXY_CONNECT_FAILED, selectedProxyHost, selectedProxyPort));
                }

                break;

            default:
                // An unknown type closes the connection, and the reader loop ends because iStream
                // is now null.
                logMessage("Invalid message type (type=" + msg.getType() + ", size=" + msg.getSize() + ")");
                cleanUpStreams();
                break;
        }
    }

    boolean isConnected() {
        // The streams must be present as well as the state, because cleanUpStreams nulls the
        // streams but leaves the state at CONNECTED.
        return (proxyClientState == eProxyClientState.PROXY_CLIENT_STATE_CONNECTED && oStream != null && iStream != null);
    }
    /**
     * Clears the receive counters that dispatchIncomingMessage increments.
     */
    void resetStats() {
        nRXDataPackets = 0;
        nRXControlPackets = 0;
    }

    public void setLatLon(float lat, float lon) {
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * start() overwrites this field from selectedProxyHost, so a value set here lasts only until
     * the next start.
     */
    public void setProxyHostname(String proxyHostname) {
        this.proxyHostname = proxyHostname;
    }

    public void setProxyMode(Config.eProxyType proxyMode) {
        this.proxyMode = proxyMode;
    }

    public void setSelectedProxyHost(String selectedProxyHost) {
        this.selectedProxyHost = selectedProxyHost;
    }

    public void setSelectedProxyName(String selectedProxyName) {
        this.selectedProxyName = selectedProxyName;
    }

    public void setSelectedProxyPassword(String selectedProxyPassword) {
        this.selectedProxyPassword = selectedProxyPassword;
    }

    public void setSelectedProxyPort(int selectedProxyPort) {
        this.selectedProxyPort = selectedProxyPort;
    }

    public void setTcpDelegate(ProxyTCPDelegate tcpDelegate) {
        this.tcpDelegate = tcpDelegate;
    }

    public void setUdpDelegate(ProxyUDPDelegate udpDelegate) {
        this.udpDelegate = udpDelegate;
    }
}
