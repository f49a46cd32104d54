package org.quavono.client;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.InflaterInputStream;

import org.quavono.web.ITUPrefix;

/**
 * An AddrClient instance is used to log into the directory server, retrieve the list of
 * stations that are connected to it, and check the directory server to detect NAT and
 * firewall issues.
 * 
 */
public class AddrClient implements ProxyClient.ProxyTCPDelegate {
	/** Fully-qualified name of the first addressing server */
	public static final String ADDR_SERVER_HOSTNAME = "dir1.example";
	/** Fully-qualified name of the second addressing server */
	public static final String ADDR_SERVER_HOSTNAME2 = "dir2.example";
	/** The TCP port used for communications with the server */
	public static final int ADDRESSING_SERVER_TCP_PORT = 5200;
	/** The timeout for connect() */
	public static final int ADDR_SERVER_CONNECT_TIMEOUT_MS = 15000;
	/** The timeout for reads (without data) */
	public static final int ADDR_SERVER_TIMEOUT_MS = 40000;

	/** Set to true if we're to list *ECHOTEST* + N0CALL only */
	private static boolean ECHOTEST_ONLY = false;

	/** The station list format version requested from the server */
	public static final int FORMAT_VERSION = 2;
	/** The maximum length of text fields */
	public static final int MAX_STATUS = 4, MAX_IP_ADDR = 15, MAX_SWTAG = 22,
				MAX_CALLSIGN = 10, MAX_PASSWORD = 14, MAX_LOCATION = 27,
				MAX_VERSION = 8, MAX_EMAIL = 63, MAX_TIME = 5;
	/** The default RTP port */
	public static final int DEFAULT_DATA_PORT = 5198;
	/** The default RTCP port */
	public static final int DEFAULT_CONTROL_PORT = 5199;
	/** The encoding that is used for I/O */
	private static final String STRING_ENCODING = "ISO-8859-1";
	/** The Unicode encoding that is used for server responses */
	private static final String STRING_UNICODE_ENCODING = "UTF-8";
	/** Upper limit for the uncompressed station list length */
	private static final int EXCESSIVE_STATION_LIST_RESPONSE_SIZE = 2097152;
	/** The size of the BufferedReader's buffer to use for parsing results */
	private static final int BUFFERED_READER_BUFFER_SIZE = 64000;
	/** The enhanced (-LOGIN) login method is used */
	public static final boolean useEnhancedLogin = true;
	/** URL for name lookup web service (JSP page) */
	private static String ADDRESS_LOOKUP_URL =
			"https://lookup.example/addressLookup.jsp?name=";
	/** Shared single instance */
	private static AddrClient instance = new AddrClient();
	/** The loopback address; stations listed with it are skipped */
	private static final String LOCALHOST_DOTTED_ADDRESS = "127.0.0.1";
	/** Set to true if station list fetching is in progress */
	private static boolean fetchingStationList = false;
	AddrClientDelegate replyDelegate;
	/** The server addresses resolved via DNS */
	InetSocketAddress[] serverAddresses;
	/** True if name resolution failed for all servers */
	boolean resolutionFailed;
	/** The number of servers that were successfully resolved via DNS */
	int numHostsResolved;
	/** Enum sets context in which to handle TCP exchanges */
	eFunction function;
	/** The login status string to use */
	String loginStatus;
	/** The external IP address to use in the login command */
	InetAddress externalAddress;
	int externalRTPPort, externalRTCPPort;
	/** The callsign to use for logins and stationlist requests */
	String callsign;
	/** The password string to use */
	String password;
	Map<String, StationEntry> stationMap;
	/** A hierarchical collection of stations for menuing organization */
	Map<String, Object> stationTree;
	/** The last-received snapshot ID */
	int lastSnapshotID;

	/** The challenge phrase received as part of the login response */
	String challengePhrase;
	/** User location */
	String location;
	/** The message retrieved from the station list */
	String serverMessage;

	/** The timeout Timer */
	Timer timeoutTimer;
	/**  Index into list of server addresses to try */
	int serverAddressIndex;
	/**  Number of servers attempted at a given time */
	int attemptCount;
	boolean commandSent;
	/** Queue of request commands */
	final Queue<AddrClientCommand> commandQueue;
	/** The parameters used in the command currently being executed */
	AddrClientCommand currentCommand;

	/** A flag to prevent parallel commands */
	boolean commandInProgress;
	/** The socket address of the server we're logged in to, if known */
	InetSocketAddress loggedInSocketAddress;
	/** The name of the server that's been pre-selected */
	String selectedServer;
	/** The charset name that should be used for reading text from the stream */
	String textCharsetName;
	/** Storage for response from proxy server */
	ByteArrayOutputStream _data;
	/** The callsign for which a verify command is currently in progress, if any */
	String verifyCallsign;
	/** The control and data socket addresses for the verify command in progress */
	InetSocketAddress verifyControlAddress, verifyDataAddress;
	InputStream iStream;
	OutputStream oStream;
	/** Use to retrieve object data via the proxy, if one is in use */
	ProxyClient proxyClient;
	/** Set to true to use a given proxy */
	boolean useProxy;
	/** Set to true when shutting down */
	private boolean fAbort;

	/**
	 * Log a simple message to the application object's logMessage() call
	 * @param message	The message to append to the log file on a new line
	 */
	private void logMessage(String message) {
		QuavoNoApp.getInstance().logMessage("AddrClient: " + message);
	}
	
	/**
	 * Log a simple debug message to the application object's logDebugMessage() call
	 * @param message	The message to append to the log file on a new line
	 */
	private void logDebugMessage(String message) {
		QuavoNoApp.getInstance().logDebugMessage("AddrClient: " + message);
	}

	/** The delegate interface method that must be implemented in order to receive reply notifications */
	public interface AddrClientDelegate {
		/**
		 * Called when the login is successful or unsuccessful
		 * @param success		Set to true if the login succeeded
		 * @param reason		The status or failure reason reported for the login
		 */
		public void loginComplete(boolean success, String reason);
		/**
		 * Called when the station list fetch is complete
		 * @param success		Set to true if the station list completed successfully
		 */
		public void stationListComplete(boolean success);
		/**
		 * Called when a generic or network transaction error occurs
		 * @param error		A string describing the error
		 */
		public void errorOccurred(String error);
		/**
		 * To call this method back, you must use verifyNode() to request verification of a
		 * particular node that's not in the station list.
		 * @param callsign				The callsign that was provided as a parameter
		 * @param controlSocketAddress	The control socket address for clients to use
		 * @param dataSocketAddress		The data socket address for clients to use
		 */
		public void callsignVerified(String callsign, InetSocketAddress controlSocketAddress,
				InetSocketAddress dataSocketAddress);
	}

	/** A minimal class holding a command to be sent to the server */
	static class AddrClientCommand {
		/**
		 * The command string to send
		 */
		String commandString;
		/**
		 * The delegate that will be notified of the reply status
		 */
		AddrClientDelegate replyDelegate;
		/**
		 * The function enum for this command
		 */
		eFunction function;
	}

	private AddrClient() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			ADDRESS_LOOKUP_URL = ADDRESS_LOOKUP_URL.replace("https", "http");

		stationMap = new HashMap<String, StationEntry>();
		lastSnapshotID = 0;
		serverMessage = "";
		setBusy(false);
		selectedServer = null;
		serverAddressIndex = 0;
		commandQueue = new LinkedBlockingQueue<>();
		fAbort = false;

		/* Charset used to re-decode location text of conference stations */
		this.textCharsetName = QuavoNoApp.getCharsetNameByDefaultLanguage();
	}

	/**
	 * Start resolving the server addresses. Commands queued meanwhile are run once
	 * addresses are available; if none are, the delegate's errorOccurred() is called.
	 */
	public void start(AddrClientDelegate replyDelegate, Config.eProxyType proxyType) {
		fAbort = false;
		// Clear any cached data that should no longer be there
		lastSnapshotID = 0;
		serverMessage = "";
		setBusy(false);
		selectedServer = null;
		serverAddressIndex = 0;
		stationMap.clear();
		commandQueue.clear();
		this.replyDelegate = replyDelegate;
		// Try to retrieve server list from network under a new thread
		resolveServerAddressesAsync(proxyType);
	}

	/**
	 * Adds a command to the current command queue
	 * @param acc	The AddrClientCommand to enqueue
	 */
	public void enqueueCommand(AddrClientCommand acc) {
		commandQueue.add(acc);
	}

	/**
	 * @return Returns an AddrClientCommand that had been queued for later execution
	 */
	AddrClientCommand dequeueCommand() {
		AddrClientCommand acc = null;
		synchronized(commandQueue) {
			int cmdCount = commandQueue.size();
			if(cmdCount > 0) {
				acc = commandQueue.remove();
			}
		}
		return acc;
	}

	/**
	 * If there is a command in the queue, execute doCommand() on it, removing it from the queue
	 */
	void serviceCommandQueue() {
		AddrClientCommand acc = dequeueCommand();
		if(acc != null)
			doCommand(acc);
	}

	/** Clear the queue without servicing */
	void clearCommandQueue() {
		int cmdCount = commandQueue.size();
		commandQueue.clear();
		if(cmdCount > 0)
			QuavoNoApp.getInstance().logDebugMessage("AddrClient: " +
					cmdCount + " command(s) removed from queue");
	}

	/** Update user info from the passed-in App Config object */
	public void setConfig(Config config) {
		callsign = config.getMyCall();
		password = config.getPassword();
		location = config.getLocation();
	}

	/**
	 * Spawns a new thread to resolve the server addresses via DNS, falling back
	 * to the web service. Once completed, queued commands are serviced, or
	 * onNetworkError() is called if no address was found.
	 * @param proxyType  Indicates the type of proxy to use. Public and specific
	 *                   proxies require IPv4-only.
	 */
	public void resolveServerAddressesAsync(Config.eProxyType proxyType) {
		numHostsResolved = 0;
		final boolean fRequireIPv4 = (proxyType == Config.eProxyType.ELPROXY_TYPE_PUBLIC ||
				proxyType == Config.eProxyType.ELPROXY_TYPE_SPECIFIC);
		logDebugMessage("resolveServerAddressesAsync: fRequireIPv4 == " + fRequireIPv4);
		Thread t = new Thread() {
			public void run() {
				InetAddress[] addrs1 = null, addrs2 = null;
				try {
					addrs1 = QuavoNoApp.getAllAddressesByName(ADDR_SERVER_HOSTNAME);
					for(InetAddress addr : addrs1)
						logDebugMessage("Name resolution result: " + addr.toString());
				} catch(java.net.UnknownHostException e) {
					addrs1 = null;
				}
				try {
					addrs2 = QuavoNoApp.getAllAddressesByName(ADDR_SERVER_HOSTNAME2);
					for(InetAddress addr : addrs2)
						logDebugMessage("Name resolution result: " + addr.toString());
				} catch(java.net.UnknownHostException e) {
					addrs2 = null;
				}
				/* N.B.: Need to check for null before calling .length! */
				int count1 = addrs1 != null? addrs1.length : 0;
				int count2 = addrs2 != null? addrs2.length : 0;
				List<InetSocketAddress> addrList = new ArrayList<>();

				if((count1 + count2) > 0) {
					/* Keep only IPv4 addresses when a proxy requires them */
					if(addrs1 != null) {
						for(int i = 0; i < addrs1.length; ++i) {
							if(fRequireIPv4 == false || addrs1[i] instanceof Inet4Address) {
								InetSocketAddress addr = new InetSocketAddress(addrs1[i], ADDRESSING_SERVER_TCP_PORT);
								logDebugMessage("Adding address: " + addr.toString());
								addrList.add(addr);
							}
						}
					}
					if(addrs2 != null) {
						for(int i = 0; i < addrs2.length; ++i)
							if(fRequireIPv4 == false || addrs2[i] instanceof Inet4Address) {
								InetSocketAddress addr = new InetSocketAddress(addrs2[i], ADDRESSING_SERVER_TCP_PORT);
								logDebugMessage("Adding address: " + addr.toString());
								addrList.add(addr);
							}
					}
					logMessage(addrList.size() + " server address(es) resolved via DNS");
				}
				/* If zero addresses were obtained via DNS, ask the web service
				 * for each server name.
				 */
				if(addrList.size() == 0) {
					try {
						String[] addresses = (
								fetchStringFromURL(new URL(ADDRESS_LOOKUP_URL + ADDR_SERVER_HOSTNAME)) + "\n" +
								fetchStringFromURL(new URL(ADDRESS_LOOKUP_URL + ADDR_SERVER_HOSTNAME2))
						).split("\\n");
						if(addresses != null) {
							for(String address : addresses) {
								if(address.length() >= 7 && address.contains(".")) {
									// Looks like a dotted-quad address...
									addrList.add(new InetSocketAddress(address.trim(), ADDRESSING_SERVER_TCP_PORT));
								}
							}
							if(addrList.size() > 0)
								logMessage(addrList.size() + " server address(es) resolved from web service");
						}
					} catch (IOException e) {
						logMessage("Web service failed for address lookup: " + e.getMessage());
					}
				}

				numHostsResolved = addrList.size();
				serverAddresses = addrList.toArray(new InetSocketAddress[0]);
				if(numHostsResolved > 0)
					serviceCommandQueue();
				else
					onNetworkError("Name resolution failed");
			}
		};
		t.setName("AddrClientResolveNames");
		t.start();
	}

	/**
	 * Opens the stream for the passed URL and returns a string containing
	 * the returned contents.
	 * @param resourceURL  The URL to process
	 * @return The response text
	 * @throws IOException if any error occurs in processing
	 */
	String fetchStringFromURL(URL resourceURL) throws IOException {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(resourceURL.openStream()))) {
			String inputLine;
			StringBuilder response = new StringBuilder();
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
				response.append("\n");
			}
			return response.toString();
		}
	}

	/**
	 * Run the command by connecting to the next available server. If no names were
	 * resolved yet, we queue up the command to be run when the names are available.
	 * @param cmd  The command to execute
	*/
	void doCommand(AddrClientCommand cmd) {
		if(serverAddresses != null) {
			attemptCount = 1;
			currentCommand = cmd;
			if(serverAddressIndex < serverAddresses.length)
				doCommand(cmd, serverAddresses[serverAddressIndex]);
		} else {
			logMessage("serverAddresses is null; deferring to queue");
			// Will be serviced when hostnames are resolved
			enqueueCommand(cmd);
		}
	}

	/**
	 * Starts (or restarts) the timeout timer.
	 * @param bConnect	True to use the shorter connect timeout
	 */
	void startTimeoutTimer(boolean bConnect) {
		if(timeoutTimer != null)
			timeoutTimer.cancel();
		TimerTask tt = new TimerTask() {
			public void run() {
				timeoutTimerTick();
			}
		};
		timeoutTimer = new Timer("AddrClientTimeoutTimer", true /*isDaemon*/);
		// Use shorter timeout for connect attempt; else give the server time to respond
		int timeoutInterval = bConnect? ADDR_SERVER_CONNECT_TIMEOUT_MS : ADDR_SERVER_TIMEOUT_MS;
		timeoutTimer.schedule(tt, timeoutInterval);
	}

	/**
	 * Perform any command.
	 * @param cmd			The command to send
	 * @param serverSocketAddr	The server address to send the command to
	 */
	synchronized boolean doCommand(AddrClientCommand cmd, InetSocketAddress serverSocketAddr)
	{
		if(resolutionFailed) {
			logMessage("Name resolution failed; no command sent");
			// Delivery is always to a single delegate
			replyDelegate = cmd.replyDelegate;
			onNetworkError("Name resolution failed");
			return false;
		}

		if(serverSocketAddr == null) {
			logMessage("No server available; no command sent; deferring to queue");
			// Defer to the command queue for later execution (i.e. when names are resolved)
			enqueueCommand(cmd);
			return false;
		}
		if(commandInProgress) {
			logMessage("Command already in progress; deferring to queue");
			// Defer to the command queue for later execution (when this command completes)
			enqueueCommand(cmd);
			return false;
		}

		AddrClientTransaction transaction = this.new AddrClientTransaction();
		transaction.serverSocketAddr = serverSocketAddr;
		transaction.cmd = cmd;
		Thread t = new Thread(transaction);
		t.setName("AddrClient-" + cmd.function);
		t.setDaemon(true);
		function = cmd.function;
		replyDelegate = cmd.replyDelegate;
		commandInProgress = true;
		t.start();
		return true;
	}

	class AddrClientTransaction implements Runnable {
		InetSocketAddress serverSocketAddr;
		AddrClientCommand cmd;
		eFunction function;
		/** The body of the thread that issues the command on the server socket addr */
		public void run() {
			try {
				logDebugMessage("Trying server at " + serverSocketAddr.toString());
				boolean success = false;
				commandSent = false;
				String errorMessage = null;
				/*
				 * Start the timeout timer for the connect operation. As connect
				 * operation is commenced, the timeout timer will be started.
				 */
				if(useProxy) {
		    		// Still in progress from doCommand: a reply may come before the send returns.
		    		synchronized(AddrClient.this) {
		    			cleanUpStreams();
		    			commandInProgress = true;
		    		}
		    		startTimeoutTimer(true /*bConnect*/);
		    		if(proxyClient.sendTCPConnect(serverSocketAddr.getAddress()) == false) {
		    			logMessage("Proxy failed to connect to " + serverSocketAddr.getAddress().toString());
		    			onProxyTCPError();		// onStreamError() won't be called
		    			return;
		    		}
		    		// onProxyTCPData() will be called as data is received...
		    		proxyClient.setTcpDelegate(AddrClient.this);
		    		// And onProxyTCPClose() will be called to finish up...
		    		logDebugMessage("Sending command string via proxy");
		    		startTimeoutTimer(false /*bConnect*/);
		    		try {
		    			proxyClient.sendTCPData(cmd.commandString.getBytes(STRING_ENCODING));
		    		} catch (UnsupportedEncodingException e) {
						logMessage("sendTCPData: " + e.toString());
					}
    			} else {
					try {
						Socket s = new Socket();
						s.connect(serverSocketAddr, ADDR_SERVER_CONNECT_TIMEOUT_MS);
						s.setSoTimeout(ADDR_SERVER_TIMEOUT_MS);
						InputStream inStream = s.getInputStream();
						try {
							OutputStream outStream = s.getOutputStream();
							try {
								outStream.write(cmd.commandString.getBytes(STRING_ENCODING));
								outStream.flush();
								// Process the response for logins, lists, or verifys:
								switch(cmd.function) {
								case FUNCTION_STATION_LIST:
									processStationList(new BufferedInputStream(inStream)); /* UI callback done in processStationList() */
									break;
								case FUNCTION_LOGIN:
								case FUNCTION_LOGIN_CHALLENGE:	/* If server uses challenge/response scheme  */
									processLoginResult(inStream);
									break;
								case FUNCTION_VERIFY:
									processVerifyResult(inStream);
									break;
								case FUNCTION_LOGOUT:
									break;	// Ignored...
								}
								// Errors when closing the streams afterwards are not reported
								success = true;
							} finally {
								outStream.close();
							}
						} finally {
							inStream.close();
						}
					} catch (IOException e) {
						errorMessage = e.getMessage();
					}
					// No longer attempting to send this command...
					if(success)
						commandDone(cmd.function);
					else {
						commandInProgress = false;
						// To be safe, always use this func:
						final String messageFinal = errorMessage;
						Runnable myRunnable = new Runnable() {
							public void run() {
								onStreamError(messageFinal);
							}
						};
						QuavoNoApp.getInstance().postToMainThread(myRunnable);
					}
				}
			} catch (Throwable t) {
				logMessage("run() terminated unexpectedly with " + t.toString());
				t.printStackTrace();
			}
		}
	}

	enum eFunction {
	    FUNCTION_LOGIN,
	    FUNCTION_LOGOUT,
	    FUNCTION_STATION_LIST,
	    FUNCTION_LOGIN_CHALLENGE,
	    FUNCTION_VERIFY
	}

	/** @return The externally-visible IP address as detected by the server.
	 * Note that this can be in non-dotted-quad format, since it's returned by
	 * the server! The returned string should be parsed accordingly.
	 */
	public static String requestExternalAddress() {
		String s = runSynchronousCommand("i\r");
		if(s != null)
			s = s.trim();
		return s;
	}

	/** Send an extended verify command to the directory server
	 * @return The result string if the command succeeded, else null.
	 */
	public static String doExtendedVerify() {
		String s = runSynchronousCommand("V\r");
		if(s != null) {
			String[] elements = s.split("\\\\n");
			if(elements.length >= 4)			// Contents is in element 3
				s = elements[3].trim();
			else
				s = null;
		}

		return s;
	}

	/**
	 * Run the passed command string, returning the result string from the server(s)
	 * @param command	The command to send to the server
	 * @return Returns the result string on success, else the error message
	 */
	public static String runSynchronousCommand(String command) {
		Socket s;
		InputStream iStream;
		OutputStream oStream;
		String result;
		try {
			s = new Socket();
			s.connect(new InetSocketAddress("servers.example",
					AddrClient.ADDRESSING_SERVER_TCP_PORT),
					ADDR_SERVER_CONNECT_TIMEOUT_MS);
			s.setSoTimeout(ADDR_SERVER_TIMEOUT_MS);
			iStream = s.getInputStream();
			try {
				oStream = s.getOutputStream();
				try {
					oStream.write(command.getBytes(STRING_ENCODING));
					oStream.flush();
					result = readStreamFullyAsString(iStream, STRING_ENCODING);
				} finally {
					oStream.close();
				}
			} finally {
				iStream.close();
			}
		} catch (IOException e) {
			result = e.getMessage();
		}
		return result;
	}

	/** Read the entire input stream and return it decoded as a string
	 * @param iStream The input stream of data to read
	 * @param charSetName The charset used to decode the data
	 * @return A string containing all of the data, or null if iStream is null
	 * @throws IOException Raised from reading from iStream
	 */
	private static String readStreamFullyAsString(InputStream iStream, String charSetName) throws IOException {
		if(iStream == null)
			return null;
		StringBuffer responseStringBuf = new StringBuffer();
		InputStreamReader streamReader = new InputStreamReader(iStream, charSetName);
		/* Use a large buffer of chars: */
		char[] byteBuffer = new char[32000];
		int bufferLen = streamReader.read(byteBuffer);
		while(bufferLen > 0) {
			responseStringBuf.append(byteBuffer, 0, bufferLen);
			bufferLen = streamReader.read(byteBuffer);
		}
	    return responseStringBuf.toString();
	}

	/** Read the input stream up to a maximum number of bytes
	 * @param in The input stream of data to read
	 * @param maxBytes The maximum number of bytes to accept
	 * @return The data read, or null if the stream holds more than maxBytes
	 * @throws IOException Raised from reading from in
	 */
	private static byte[] readStreamBounded(InputStream in, int maxBytes) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[32000];
		int n = in.read(buf);
		while(n > 0) {
			if(out.size() + n > maxBytes)
				return null;
			out.write(buf, 0, n);
			n = in.read(buf);
		}
		return out.toByteArray();
	}

	/** Read the full response from the stream and call the delegate's loginComplete()
	 */
	private void processLoginResult(InputStream iStream) throws IOException {
		boolean bSuccess = false;
		String responseBuffer = readStreamFullyAsString(iStream, STRING_UNICODE_ENCODING);
		if(responseBuffer != null) {
			bSuccess = this.processLoginResult(responseBuffer);
		} else {
			if(replyDelegate != null) {
				Runnable myRunnable = new Runnable(){
					public void run() {
						replyDelegate.loginComplete(false, "Empty response");
					}};
				QuavoNoApp.getInstance().postToMainThread(myRunnable);
			}
		}
		cleanUpStreams();
		if(bSuccess)
			this.serviceCommandQueue();
	}

	/** Read the response value. If VERIFIED, call the delegate's callsignVerified()
	 */
	private void processVerifyResult(InputStream iStream) throws IOException {
		String responseString = readStreamFullyAsString(iStream, STRING_UNICODE_ENCODING);
		if(responseString != null) {
			if(responseString.equals("1")) {
				// Call the delegate back with the given callsign
				if(replyDelegate != null) {
					Runnable myRunnable = new Runnable() {
						public void run() {
							replyDelegate.callsignVerified(verifyCallsign, verifyControlAddress, verifyDataAddress);
						}
					};
					QuavoNoApp.getInstance().postToMainThread(myRunnable);
				}
			}
		} else {
			logMessage("onStreamFinished: FUNCTION_VERIFY: data is null");
		}
		cleanUpStreams();
	}

	/**
	 * Called when the timeout timer fires; handled as a stream error.
	 */
	public void timeoutTimerTick() {
		onStreamError("Timeout");
	}
	
	/**
	 * Spawns a separate thread to retrieve the station list for the current
	 * callsign, and calls the delegate's stationListComplete() method upon completion.
	 * @param delegate			The delegate that will receive the notification
	 */
	public boolean doStationList(AddrClientDelegate delegate) {
		if(callsign == null)
			return false;
		if(fetchingStationList) {
			logMessage("Already fetching station list; not re-entering");
			return false;
		}
		fetchingStationList = true;
		AddrClientCommand cmd = new AddrClientCommand();
		cmd.function = eFunction.FUNCTION_STATION_LIST;
		cmd.replyDelegate = delegate;
		StringBuffer cmdString = new StringBuffer();
		cmdString.append("-LIST").append("\n").append("callsign: ").append(callsign)
			.append("\n").append("compress-response: yes").append("\n")
			.append("format-version: ").append(FORMAT_VERSION)
			.append("\n").append("\n");
		cmd.commandString = cmdString.toString();
		doCommand(cmd);
		return true;
	}

	/**
	 * Log out of the directory server.
	 */
	public void doLogout() {
		AddrClientCommand cmd = new AddrClientCommand();
		cmd.function = eFunction.FUNCTION_LOGOUT;
		cmd.replyDelegate = null;
		// N.B.: No linefeed required:
		cmd.commandString = "z" + callsign + "\r";
		doCommand(cmd);
	}

	/**
	 * If we were sent a challenge string, generate the reply.
	 * @return Returns the hashed password string, "nohash", or null on error
	 */
	String hashPassword()
	{
		if (challengePhrase == null) {
			logMessage("challengePhrase is null");
			return "nohash";
		}
		if (password == null) {
			logMessage("password is null");
			return "nohash";
		}
		MessageDigest digest = null;
		try { digest = MessageDigest.getInstance("MD5"); } catch(NoSuchAlgorithmException e) {
			logMessage("hashPassword: " + e.toString());
			return null;
		}
		/** uppercase the password */
		String szNew = password.toUpperCase(Locale.ENGLISH);
		try {
			digest.update(szNew.getBytes(STRING_UNICODE_ENCODING));
			digest.update(challengePhrase.getBytes(STRING_UNICODE_ENCODING));
		} catch (UnsupportedEncodingException e) {
			logDebugMessage("hashPassword: " + e);
			return null;
		}
		byte[] rawDigest = digest.digest();		
		return (ProxyClient.getHex(rawDigest).toUpperCase(Locale.ENGLISH));
	}

	/**
	 * Spawns a new thread that logs into the directory server, with scant protection
	 * against multiple entry. After the login is complete, the delegate's loginComplete()
	 * method is called.
	 * @param delegate		The delegate that will receive the notification
	 */
	public void doLogin(AddrClientDelegate delegate) {
		AddrClientCommand cmd = new AddrClientCommand();
		cmd.function = eFunction.FUNCTION_LOGIN;
		cmd.replyDelegate = delegate;
		/** Free-form version string; appears in Login command: */
		String clientVersion = QuavoNoApp.getInstance().softwareVersion;
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
		String localTime = sdf.format(new Date());
		String softwareTag = QuavoNoApp.getInstance().getSoftwareTag();
		StringBuffer cmdString = new StringBuffer();
		cmdString.append("-LOGIN").append("\n").append("callsign: ").append(callsign)
			.append("\n").append("status: ").append(loginStatus).append("\n");
		if(externalAddress != null)
			cmdString.append("client-addr: ").append(externalAddress.getHostAddress()).append("\n");
		cmdString.append("rtp-port: ").append(externalRTPPort).append("\n").append("rtcp-port: ")
			.append(externalRTCPPort).append("\n").append("client-version: ").append(clientVersion)
			.append("\n").append("location: ").append(location).append("\n").append("local-time: ")
			.append(localTime).append("\n").append("code-page: none").append("\n").append("sw-tag: ")
			.append(softwareTag).append("\n");
		if(challengePhrase != null) {
			cmdString.append("hashed-password: ").append(hashPassword()).append("\n");
		}
		cmdString.append("\n");
		cmd.commandString = cmdString.toString();
		logDebugMessage("Login command for \"" + callsign + "\"");
		doCommand(cmd);
	}

	/**
	 * Called from the proxy client to deliver TCP data to this instance
	 */
	@Override
	public void onProxyTCPData(byte[] tcpData) {
		if(_data == null)
			_data = new ByteArrayOutputStream();
		try {
			_data.write(tcpData);
		} catch (IOException e) {
			logMessage("onProxyTCPData: " + e.toString());
		}
	}

	/**
	 * Called from the proxy client to notify this instance
	 * that the stream has been closed
	 */
	@Override
	public void onProxyTCPClose() {
		if(timeoutTimer != null)
			timeoutTimer.cancel();
		// A close with no data is read as an empty reply, as on the direct path.
		ByteArrayInputStream bais = new ByteArrayInputStream(_data != null ? _data.toByteArray() : new byte[0]);
		logDebugMessage("onProxyTCPClose"); 
		final eFunction finished = function;

		// Process the response for logins, lists, or verifys:
		try {
		switch(function) {
			case FUNCTION_STATION_LIST:
				processStationList(bais);		/* UI callback is done in processStationList() */
				break;
			case FUNCTION_LOGIN:
			case FUNCTION_LOGIN_CHALLENGE:	/* If server uses challenge/response scheme  */
				processLoginResult(bais);
				break;
			case FUNCTION_VERIFY:
				processVerifyResult(bais);
				break;
			//Ignore other cases
			}
			commandDone(finished);
		} catch(IOException e) {
			onStreamError(e.toString());
		}
	}

	/**
	 * Called from the proxy client to notify this instance
	 * that the proxy has connected
	 */
	@Override
	public void onProxyConnected(InetAddress addr, String proxyName) {
		logDebugMessage("onProxyConnected");
		// A command still in progress went out on an earlier proxy connection, such as a public
		// proxy that refused us after the handshake, and gets no reply; the login that follows
		// goes on this one.
		if(timeoutTimer != null)
			timeoutTimer.cancel();
		cleanUpStreams();
		fetchingStationList = false;
		QuavoNoApp.getInstance().onProxyConnected(addr, proxyName);
	}
	
	/** Called from the proxy client to notify this instance
	 * that the TCP stream has experienced an error,
	 * usually, unexpected close.
	 */
	@Override
	public void onProxyTCPError() {
		if(timeoutTimer != null)
			timeoutTimer.cancel();
		logMessage("onProxyTCPError");
		commandInProgress = false;
		// Notify the delegate for lists or logins:
		switch(function) {
		case FUNCTION_STATION_LIST:
			if(replyDelegate != null) {
				Runnable myRunnable = new Runnable(){
					public void run() {
						replyDelegate.stationListComplete(false);
					}
				};
				QuavoNoApp.getInstance().postToMainThread(myRunnable);
			}
			break;
		case FUNCTION_LOGIN:
			if(replyDelegate != null) {
				Runnable myRunnable = new Runnable(){
					public void run() {
						replyDelegate.loginComplete(false, "error");
					}
				};
				QuavoNoApp.getInstance().postToMainThread(myRunnable);
			}
				break;
		case FUNCTION_VERIFY:
			break;
		}
		cleanUpStreams();
    	this.clearCommandQueue();
		// The station list, whether it failed or was dropped from the queue, may be fetched again
		fetchingStationList = false;
    	QuavoNoApp.getInstance().onProxyTCPError();
	}
	
	/**
	 * Fast special case of an integer parser. Returns the string as an
	 * integer value without use of exceptions; non-digit characters add
	 * nothing to the value.
	 * @param str The string to parse
	 * @return The parsed value
	 */
	private static int fastParseInt(String str) {
		if(str.equals("5198"))
			return DEFAULT_DATA_PORT;
		else if(str.equals("5199"))
			return DEFAULT_CONTROL_PORT;
		int val = 0, len = str.length();
		for(int i = 0; i < len; ++i) {
			Character c = Character.valueOf(str.charAt(i));
			val *= 10;
			int digit = c.charValue() - '0';
			if(digit >= 0 && digit <= 9)
				val += digit;
		}
		return val;
	}

	/**
	 * The server has streamed us a list of stations, which we will now
	 * parse into a collection and a station tree, then notify the delegate.
	 * @param iStream The stream of data to process
	 * @throws IOException Raised if the input stream throws an IOException
	 */
	private void processStationList(InputStream iStream) throws IOException
	{
		byte[] lenData = new byte[4];
		iStream.mark(4);
		iStream.read(lenData);
		BufferedReader bReader = null;
		if(lenData[0] == '@' && lenData[1] == '@' && lenData[2] == '@') {
			// Uncompressed response
			iStream.reset();
			String readData = readStreamFullyAsString(iStream, STRING_UNICODE_ENCODING);
			bReader = new BufferedReader(new StringReader(readData), BUFFERED_READER_BUFFER_SIZE);
		} else if(lenData[0] == 'E' && lenData[1] == 'X' && lenData[2] == 'C') {
			iStream.reset();
			logMessage("Exception returned: " + readStreamFullyAsString(iStream, STRING_UNICODE_ENCODING));
		} else {
			ByteBuffer _lenBuf = ByteBuffer.wrap(lenData, 0, 4);
			_lenBuf.order(ByteOrder.LITTLE_ENDIAN);		// The length prefix is little-endian
			int compressedLen = _lenBuf.getInt();
			logDebugMessage("Uncompressed length: " + compressedLen);
			if(compressedLen > EXCESSIVE_STATION_LIST_RESPONSE_SIZE) {
				logMessage("Excessively large compressed len; corrupted stream?");
			} else {
				/* Read the entire decompressed response into memory before parsing it. */
				byte[] uncompressedBytes = readStreamBounded(new InflaterInputStream(iStream),
						EXCESSIVE_STATION_LIST_RESPONSE_SIZE);
				if(uncompressedBytes == null) {
					logMessage("Excessively large uncompressed data; corrupted stream?");
				} else {
					String uncompressedData = new String(uncompressedBytes, STRING_UNICODE_ENCODING);
					bReader = new BufferedReader(new StringReader(uncompressedData), BUFFERED_READER_BUFFER_SIZE);
				}
			}
		}
		if(bReader != null) {
			/** Start time of parsing */
			long msStart = System.currentTimeMillis();
			/** The line to parse */
			String line = bReader.readLine();
			if(line != null && line.equals("@@@")) {	// Is this the start-of-data marker?
				line = bReader.readLine();		// Should be the entry count
				Map<String, StationEntry> stationMap = loadStationResults(bReader);
				long msTree = System.currentTimeMillis();
				Map<String, Object> stationTree = buildStationTree(stationMap);
				logDebugMessage("stationTree: " + (System.currentTimeMillis() - msTree) + " ms");
				synchronized(this) {
					this.stationMap = stationMap;
					this.stationTree = stationTree;
				}
				logDebugMessage("processStationListData() took " + (System.currentTimeMillis() - msStart) + " ms");
			}
		}
		if(replyDelegate != null) {
			Runnable myRunnable = new Runnable(){
				public void run() {
					if(replyDelegate != null)
						replyDelegate.stationListComplete(true);
				}
			};
			QuavoNoApp.getInstance().postToMainThread(myRunnable);
		}
		fetchingStationList = false;
	}

	/**
	 * Groups the stations into a tree by location, node type, and recent QSOs.
	 * @param stationMap The dictionary of stations that will be grouped
	 * @return Returns the organized tree of stations
	*/
	public Map<String, Object> buildStationTree(Map<String, StationEntry> stationMap) {
		logDebugMessage("Building station tree...");
		Map<String, Object> sortedStations = new HashMap<String, Object>();
		Map<String, Object> locationsMap = new HashMap<String, Object>();
		Map<String, StationEntry> recentsMap = new HashMap<String, StationEntry>();
		LocalizedStrings ls = QuavoNoApp.getInstance().getLocalizedStrings();
		final String ALL_AREAS = ls.ALL_AREAS, AREA = ls.AREA, REPEATERS = ls.REPEATERS,
				LINKS = ls.LINKS, CONFERENCES = ls.CONFERENCES, USERS = ls.USERS,
				UNITED_STATES  = ls.UNITED_STATES;
		sortedStations.put(ls.LOCATIONS, locationsMap);
		sortedStations.put(ls.REPEATERS, new HashMap<String,Object>());
		sortedStations.put(ls.LINKS, new HashMap<String,Object>());
		sortedStations.put(ls.CONFERENCES, new HashMap<String,Object>());
		sortedStations.put(ls.USERS, new HashMap<String,Object>());
		sortedStations.put(ls.RECENT_QSOS, recentsMap);
		sortedStations.put(ls.CALL_CQ, "Call CQ");

		/* Flag recents as not logged in until they are found in the station list. */
		List<StationEntry> recentsList = QuavoNoApp.getInstance().getConfig().getRecentsList();
		for(StationEntry entry : recentsList) {
			entry.location = ls.NOT_LOGGED_IN;
			recentsMap.put(entry.callsign, entry);
		}

		StationEntry[] list = new ArrayList<StationEntry>(stationMap.values()).toArray(new StationEntry[0]);
		int nStations = list.length;
		for(int i = 0; i < nStations; ++i) {
			StationEntry entry = list[i];
			final String callsign = entry.callsign;
			final String countryName = entry.countryName;
			final String continentName = entry.continentName;
			final int countryID = entry.countryID;
			final int callArea = entry.callArea;
			// Location Menu:
			// Subentries: Continent/Country or Continent/United States/All Areas or Area X
			if(countryName != null && continentName != null && continentName.equals("X") == false) {
				Map<String, Object> continentMap = (Map<String, Object>)locationsMap.get(continentName);
				if(continentMap == null) {
					continentMap = new HashMap<String, Object>();
					locationsMap.put(continentName, continentMap);
				}
				if(countryID == ITUPrefix.COUNTRY_ID_US) {
					Map<String, Object> areasFolder = (Map<String, Object>)continentMap.get(UNITED_STATES);
					if(areasFolder == null) {
						areasFolder = new HashMap<String, Object>();
						continentMap.put(UNITED_STATES, areasFolder);
					}
					Map<String, Object> allAreas = (Map<String, Object>)areasFolder.get(ALL_AREAS);
					if(allAreas == null) {
						allAreas = new HashMap<String, Object>();
						areasFolder.put(ALL_AREAS, allAreas);
					}
					allAreas.put(entry.callsign, entry);
					String sArea = AREA + " " + callArea;
					Map<String, Object> callArea2 = (Map<String, Object>)areasFolder.get(sArea);
					if(callArea2 == null) {
						callArea2 = new HashMap<String, Object>();
						areasFolder.put(sArea, callArea2);
					}
					callArea2.put(entry.callsign, entry);
				} else {
					Map<String, Object> other = (Map<String, Object>)continentMap.get(countryName);
					if(other == null) {
						other = new HashMap<String, Object>();
						continentMap.put(countryName, other);
					}
					other.put(entry.callsign, entry);
				}
			}
			//----------------------------------------------------------
			StationEntry.eNodeType eType = StationEntry.getNodeType(callsign);
			String szType = "";
			switch(eType) {
				case NODE_TYPE_USER:
					szType = USERS;
					break;
				case NODE_TYPE_REPEATER:
					szType = REPEATERS;
					break;
				case NODE_TYPE_CONFERENCE:
					szType = CONFERENCES;
					break;
				case NODE_TYPE_SYSOP:
					szType = LINKS;
					break;
				default:
					break;
			}
			Map<String, Object> allUsers = (Map<String, Object>)sortedStations.get(szType);
			// Defensive:
			if(allUsers != null)
				allUsers.put(entry.callsign, entry);
			if(callsign.equals("*ECHOTEST*"))
				sortedStations.put(ls.ECHO_TEST_SERVER, entry);
			// Replace a recents entry with the logged-in station's entry
			StationEntry recentsEntry = recentsMap.get(callsign);
			if(recentsEntry != null) {
				recentsMap.put(callsign, entry);		// Update the record
			}
		}
		return sortedStations;
	}

	/**
	 * This function parses the incoming station list into dictionary entries.
	 * Each station is given as eight lines: callsign, location, status, time,
	 * node number, IP address, data port and control port.
	 * @param bReader The text buffer to read data from
	 * @throws IOException An exception to be passed to the caller for
	 *  most IOException subclasses
	 */		
	private Map<String, StationEntry> loadStationResults(BufferedReader bReader)
	  throws IOException {
		/** The callsign for the current row */
		String callsign;
		/** The status string for the current row */
		String status;
		/** The time string for the current row */
		String timeString;
		/** The dotted-quad legacy IPv4 address string */
		String dottedAddress;
		/** A local copy of the location element for this entry */
		String location;
		/** The ports to pass to InetSocketAddress for the current row */
		int dataPort, controlPort;
		/** Timing of the reading and assigning phases */
		long msStart = 0, msReading = 0, msAssigning = 0;
		/** The node number string for the current row */
		String nodeNumber;
		/** A map of callsign keys to StationEntry records */
		Map<String, StationEntry> stationMap = new HashMap<String, StationEntry>();
		while(true) {
			msStart = System.currentTimeMillis();
			String line = bReader.readLine();
			if(line == null)
				break;
			if(line.equals("+++"))		// End-of-list marker
				break;
			location = bReader.readLine();
			status = bReader.readLine();
			timeString = bReader.readLine();
			nodeNumber = bReader.readLine();
			dottedAddress = bReader.readLine();
			// These have only numeric data, so String => int should be faster
			String dataPortString = bReader.readLine();
			String controlPortString = bReader.readLine();
			if(controlPortString == null)
				break;
			dataPort = fastParseInt(dataPortString);
			controlPort = fastParseInt(controlPortString);
			msReading += System.currentTimeMillis() - msStart;
			callsign = line.trim();
			if(callsign.length() > 0 && !dottedAddress.equals(LOCALHOST_DOTTED_ADDRESS)) {
				// When in echo test mode, only keep *ECHOTEST* and N0CALL callsigns
				if(ECHOTEST_ONLY == false || callsign.equals("*ECHOTEST*") || callsign.equals("N0CALL"))
					try {
						msStart = System.currentTimeMillis();
						StationEntry entry = new StationEntry();
						entry.callsign = callsign;
						entry.status = status;
						entry.timeString = timeString;
						entry.location = location;
						entry.nodeNum = fastParseInt(nodeNumber);
						// Conference locations are re-decoded with the configured charset
						if(callsign.startsWith("*") && textCharsetName != null) {
							try {
								byte[] utf8 = location.getBytes(STRING_ENCODING);
								entry.location = new String(utf8, textCharsetName);
							} catch (Exception e) {
								// Keep the location as received
							}
						}
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							entry.controlSockAddress = new InetSocketAddress(dottedAddress, controlPort);
							entry.dataSockAddress = new InetSocketAddress(dottedAddress, dataPort);
						} else {
							InetAddress inetAddress = parseAddress(dottedAddress);
							if(inetAddress != null) {
								entry.controlSockAddress = new InetSocketAddress(inetAddress, controlPort);
								entry.dataSockAddress = new InetSocketAddress(inetAddress, dataPort);
							}
						}
						// Country, continent and (US only) call area from the callsign
						int countryID = ITUPrefix.getInstance().countryIDFromCallsign(callsign);
						entry.countryName = ITUPrefix.getInstance().countryName(countryID);
						entry.continentName = ITUPrefix.getInstance().continent(countryID);
						entry.countryID = countryID;
						if(countryID == ITUPrefix.COUNTRY_ID_US)
							entry.callArea = ITUPrefix.getInstance().callAreaFromCallsign(callsign);
						entry.textCharset = ITUPrefix.getInstance().textCharsetForCountry(countryID);
						stationMap.put(callsign, entry);
						msAssigning += System.currentTimeMillis() - msStart;
					} catch (Exception e) {
						logMessage(e.toString());
						e.printStackTrace();
					}
			}
		}
		logDebugMessage("readLines: " + msReading + " ms");
		logDebugMessage("assignEntries: " + msAssigning + " ms");
		return stationMap;
	}

	/** @return a copy of the current station Map */
	public synchronized Map<String, StationEntry> getStationMap() {
		if(stationMap == null)
			return null;
		return new HashMap<String, StationEntry>(stationMap);
	}
	
	/**
	 * Return a copy of the current station tree map, or null if none.
	 * This tree can be used to display the menu hierarchy.
	 * @return The station tree
	 */
	public synchronized Map<String, Object> getStationTree() {
		if(stationTree == null)
			return null;
		return new HashMap<String, Object>(stationTree);
	}
		
	/**
	 * Parse a dotted-quad address without a name lookup
	 * @param address		The address to parse
	 * @return		Returns the InetAddress object
	 * @throws UnknownHostException if the address doesn't have four parts
	 */
	InetAddress parseAddress(String address) throws UnknownHostException {
		String[] _parts = address.split("\\.");
		if(_parts.length != 4)
			throw new UnknownHostException("Unparseable address: " + address);
		byte theBytes[] = new byte[] {
			 (byte)Integer.parseInt(_parts[0]),
			 (byte)Integer.parseInt(_parts[1]),
			 (byte)Integer.parseInt(_parts[2]),
			 (byte)Integer.parseInt(_parts[3])
		  };
		return InetAddress.getByAddress(theBytes);
	}
	
	Map <String, String> getDictionaryOfPairs(String[] pairs)
	{
		Map<String, String> dict = new HashMap<String, String>();
		for(int i = 0; i < pairs.length; ++i) {
			String str = pairs[i];
			// Resolve name-value pairs
			int nPos = str.indexOf(':');
			if(nPos >= 0) {
				String name = str.substring(0, nPos).trim();
				String val = str.substring(nPos + 1).trim();
				dict.put(name, val);
			}
		}
		return dict;
	}
		
	/**
	 * Process the server reply, parsing out the status and other data
	 * @param result			The result to examine
	 */
	boolean processLoginResult(String result)
	{
		logDebugMessage("processLoginResult");
		boolean bNeedsChallenge = false;
		String[] lines;
		boolean bSuccess;
		String errorString = "done";
		lines = result.split("\\n");
		if(lines.length >= 2 && lines[0].equals("LOGIN-RESULT")) {
    		Map<String, String> dict = getDictionaryOfPairs(lines);
    		bSuccess = "success".equals(dict.get("result"));
    		if(bSuccess == false)
    			errorString = dict.get("reason");
    		else
    			errorString = null;
			challengePhrase = dict.get("challenge");
			if(challengePhrase != null)
				bNeedsChallenge = true;
		} else {
			bSuccess = result.startsWith("OK");
		}
		if(bNeedsChallenge) {
			doLogin(replyDelegate);
			return false;	// Reply not complete...
		}
		
		if(bSuccess)
			loggedInSocketAddress = serverAddresses[serverAddressIndex];
		else
			loggedInSocketAddress = null;
		// Android: Call delegate back on the main thread
		if(replyDelegate != null) {
        	final boolean bSuccessFinal = bSuccess;
        	final String errorDescription = errorString;
			Runnable myRunnable = new Runnable() {
				public void run() {
					if(replyDelegate != null)
						replyDelegate.loginComplete(bSuccessFinal, errorDescription);
				}};
			QuavoNoApp.getInstance().postToMainThread(myRunnable);
		}
		return true;		// Attempt is complete...
	}

	/**
	 * Handle network errors that are terminal such that an error code can be
	 * filled in to the delegate
	 * @param messageFinal	The error message to send
	 */
	void onNetworkError(final String messageFinal) {
		if(timeoutTimer != null)
			timeoutTimer.cancel();
		cleanUpStreams();
		currentCommand = null;
    	this.clearCommandQueue();
		if(replyDelegate != null) {
			Runnable myRunnable = new Runnable(){
				public void run() {
					if(replyDelegate != null)
						replyDelegate.errorOccurred(messageFinal);
				}
			};
			QuavoNoApp.getInstance().postToMainThread(myRunnable);
		}
		// Allow the station list to be fetched again
		fetchingStationList = false;
	}

	/**
	 * Called when we are/were closing. Clears the outstanding command queue and cached data.
	 */
	public void shutdown() {
		fAbort = true;
		if(timeoutTimer != null)
			timeoutTimer.cancel();
		cleanUpStreams();
		commandInProgress = false;
		fetchingStationList = false;
		stationMap.clear();
		if(stationTree != null)
			stationTree.clear();
    	this.commandQueue.clear();
		lastSnapshotID = 0;
		serverMessage = "";
		setBusy(false);
		selectedServer = null;
		serverAddressIndex = 0;
	}

	/** 
	 * The socket has experienced an error. If there is an alternative server
	 * to try, we can retry.
	 */
	void onStreamError(final String messageFinal) {
		if(timeoutTimer != null)
			timeoutTimer.cancel();
		cleanUpStreams();
		if(!fAbort) {
			if(attemptCount < serverAddresses.length && currentCommand != null) {
				logMessage("Retrying on next server...");
				serverAddressIndex = (serverAddressIndex + 1) % serverAddresses.length;
				++attemptCount;
				doCommand(currentCommand, serverAddresses[serverAddressIndex]);
			} else {
				currentCommand = null;
	    		this.clearCommandQueue();
				if(replyDelegate != null) {
					Runnable myRunnable = new Runnable() {
						public void run() {
							replyDelegate.errorOccurred(messageFinal);
						}
					};
					QuavoNoApp.getInstance().postToMainThread(myRunnable);
				}
				fetchingStationList = false;
			}
		}
	}

	/**
	 * A command's reply has been read: it is no longer in progress. A login reply has already
	 * cleared the flag in processLoginResult, and may have started a queued command that holds it
	 * now. The next queued one, such as the login that answers a challenge, goes on the main thread
	 * after this reply's callbacks, which read replyDelegate when they run.
	 */
	void commandDone(eFunction finished) {
		if(finished != eFunction.FUNCTION_LOGIN && finished != eFunction.FUNCTION_LOGIN_CHALLENGE)
			commandInProgress = false;
		QuavoNoApp.getInstance().postToMainThread(new Runnable() {
			public void run() {
				serviceCommandQueue();
			}
		});
	}

	/** Propagate close() to streams, then set to null */
	void cleanUpStreams() {
		try {
			if(iStream != null)
				iStream.close();
			if(oStream != null)
				oStream.close();
		} catch (IOException e) {
			// Ignored
		}
		iStream = null;
		oStream = null;
		_data = null;
		commandInProgress = false;
	}

	/**
	 * Retrieve the location for the given callsign from the station list
	 * @param call				The caller whose location info is desired
	 * @return A location string, if found, else null
	 */
	public synchronized String getLocationByCall(String call) {
		StationEntry entry = stationMap.get(call);
		return entry == null? null : entry.location;
	}

	/**
	 * @param addr
	 * @return Returns the node number for the station with the given controlSockAddress
	 */
	public synchronized int getIPAddressNode(InetSocketAddress addr) {
		for(StationEntry entry : stationMap.values()) {
			if(entry.controlSockAddress.equals(addr))
				return entry.nodeNum;
		}
		return 0;
	}

	/**
	 * @param call	The callsign to find
	 * @return Returns the found StationEntry (or null if none is found)
	 */
	public synchronized StationEntry getStationByCall(String call) {
		return stationMap.get(call);
	}

	/**
	 * Determine whether the given node's callsign and address are registered:
	 * @param call	The callsign to look for
	 * @param addr	The address to check
	 * @return Returns true if the station list contains the callsign and it matches
	 */
	public synchronized boolean isNodeValid(String call, InetSocketAddress addr) {
		StationEntry entry = stationMap.get(call);
		if(entry == null) {
			logDebugMessage("isNodeValid()=false since no entry found for \"" + call + "\"");
			return false;
		}
		if(entry.controlSockAddress.equals(addr) || entry.dataSockAddress.equals(addr))
			return true;
		else {
			logDebugMessage("isNodeValid()==false since " + addr + " doesn't match " +
					entry.controlSockAddress + " or " + entry.dataSockAddress);
			// Same IP address with a different port also suffices
			if(entry.controlSockAddress.getAddress().equals(addr.getAddress()))
				return true;
			else
				logDebugMessage("isNodeValid(): No match on address portion, either");
		}
		return false;
	}
		
	/**
	 * Ask the directory server to verify that the callsign is logged in from
	 * the given address. On success the delegate's callsignVerified() is called.
	 * @param callsign	The callsign to verify
	 * @param controlSockAddress	The control address of the station
	 * @param dataSockAddress	The data address of the station
	 * @param delegate	The delegate that will receive the notification
	 * @return Always returns true
	 */
	public boolean verifyNode(final String callsign,
			final InetSocketAddress controlSockAddress,
			InetSocketAddress dataSockAddress,
			final AddrClientDelegate delegate) {
		if(callsign != null && callsign.length() > 0) {
			final AddrClientCommand cmd = new AddrClientCommand();
			cmd.function = eFunction.FUNCTION_VERIFY;
			cmd.replyDelegate = delegate;
			StringBuffer buf = new StringBuffer();
			buf.append("v").append(callsign).append("\r");
			String dottedAddress = controlSockAddress.getAddress().getHostAddress();
			buf.append(dottedAddress).append("\r");
			cmd.commandString = buf.toString();
			this.verifyCallsign = callsign;
			this.verifyControlAddress = controlSockAddress;
			this.verifyDataAddress = dataSockAddress;
			doCommand(cmd);
		}
		return true;
	}

	/**
	 * Add or overwrite the entry with the given callsign with the given
	 * addresses.
	 * @param entry			The StationEntry to add to the dictionary
	 */
	public synchronized void addOrUpdateStation(StationEntry entry) {
		StationEntry oldEntry = stationMap.get(entry.callsign);
		if(oldEntry != null) {
			oldEntry.controlSockAddress = entry.controlSockAddress;
			oldEntry.dataSockAddress = entry.dataSockAddress;
			logMessage("Updated IP address for callsign " + entry.callsign);
		} else {
			stationMap.put(entry.callsign, entry);
			logMessage("Inserted address record for callsign " + entry.callsign);
		}
	}

	InetAddress getLoggedInIP() {
		if(loggedInSocketAddress != null)
			return loggedInSocketAddress.getAddress();
		return null;
	}

	public static AddrClient getInstance() {
		return instance;
	}

	public InetAddress getExternalAddress() {
		return externalAddress;
	}
	
	/**
	 * Use during command execution to reflect BUSY status
	 * @param busy
	 */
	public void setBusy(boolean busy) {
		this.loginStatus = busy? "BUSY" : "ONLINE";
	}
	
	/**
	 * Sets the external address to report in the login command.
	 * @param addr
	 */
	public void setExternalAddress(InetAddress addr) {
		externalAddress = addr;
	}
	
	public void setProxyClient(ProxyClient proxyClient) {
		if(proxyClient == null)
			useProxy = false;
		else {
			useProxy = true;
			this.proxyClient = proxyClient;
		}
	}

	public void stop() {}
}
