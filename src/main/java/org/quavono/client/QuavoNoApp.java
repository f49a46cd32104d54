package org.quavono.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.quavono.transport.RTPControlPacket;
import org.quavono.transport.RTPDataPacket;
import org.quavono.web.ITUPrefix;

/**
 * Platform-neutral core of the client. A subclass supplies config storage, main-thread posting and
 * the cellular check, and must assign sharedInstance itself, because nothing in this class sets it
 * and getInstance() returns null until then.
 */
public abstract class QuavoNoApp implements PacketListener.PacketListenerDelegate, AddrClient.AddrClientDelegate, ProxyClient.ProxyTCPDelegate, ProxyClient.ProxyUDPDelegate, NetworkModeSelector.NetworkModeSelectorCallback {

	public static final boolean IPV6_ONLY_MODE = false;
	
	public static final String versionNumberString = "1.87";
	public static final int gsmPacketDataSize = 132;

	private static final boolean fWarnAboutDirectCellular = false;
	
	/**
	 * 5*60*1000 = 300000 ms, the interval between successful login refreshes.
	 */
	public static final long LOGIN_REFRESH_INTERVAL_MS = 5*60*1000;
	/**
	 * 45*1000 = 45000 ms, the retry interval after a failed or skipped refresh.
	 */
	public static final long LOGIN_REFRESH_INTERVAL_FAILED_MS = 45*1000;
	
	public enum eQSOState {QSO_STATE_IDLE, QSO_STATE_TRYING, QSO_STATE_BUSY};
	public enum eTXRXState {TXRX_STATE_IDLE, TXRX_STATE_TRANSMITTING, TXRX_STATE_RECEIVING};
	
	protected static QuavoNoApp sharedInstance;

	private LogCollector logCollector = new LogCollector();

	Config config;
	
	RelayClient relayClient;
	RelayClient.RelayServerInfo selectedRelay;
	PacketSender packetSender;
	PacketListener packetListener;
	AddrClient linkDir;
	ProxyClient proxyClient;
	Logger logger;
	PeerList peerList;
	QSOManager qsoManager;
	protected AudioHandler audioHandler;

	protected UIController uiController;
	
	protected AudioHandler.IMeteringHandler meteringHandler;
	
	Timer tickTimer;
	
	int maxPeers;
	/**
	 * With this version it yields "1.87D".
	 */
	String softwareVersion = String.format("%sD", versionNumberString);
	ByteBuffer outboundGSMData = ByteBuffer.allocate(OUTBOUND_GSM_DATA_LIMIT);
	int outboundGSMDataLen;
	private static final int OUTBOUND_GSM_DATA_LIMIT = 1000;
	InetAddress lastConnectedAddress;
	String lastConnectedCallsign;
	boolean showBusyWhenIdle;
	boolean txTimedOutFlag;
	boolean updateQSOStatusOnServer;
	
	boolean audioInputAvailable;
	/**
	 * -1 means no login refresh is scheduled.
	 */
	long tNextLogin = -1;
	int unreadMessageCount = 0;
	
	String appVer = versionNumberString;
	
	/**
	 * The outbound RTP sequence is advanced once per audio frame actually sent.
	 */
	short wThisOutSequence;
	eQSOState qsoState = eQSOState.QSO_STATE_IDLE;
	eTXRXState txRxState = eTXRXState.TXRX_STATE_IDLE;
	boolean loggedIn;
	
	protected QuavoNoApp() {
		logDebugMessage("QuavoNoApp() constructor");
		loggedIn = false;
		unreadMessageCount = 0;
	}
	
	/**
	 * @category debugging
	 * Log a message to the console, prefixed with the current thread's name.
	 * @param msg
	 */
	public synchronized void logMessage(String msg) {
		System.out.println("[" + Thread.currentThread().getName() + "] " + msg);
	}

	/**
	 * @category debugging
	 * Log a DEBUG message to the console, prefixed with the current thread's name.
	 * @param msg
	 */
	public synchronized void logDebugMessage(String msg) {
		System.out.println("[" + Thread.currentThread().getName() + "] " + msg);
	}

	/**
	 * Perform a name lookup synchronously, IPv6 addresses, if found,  may be returned
	 * @param name
	 * @return
	 * @throws UnknownHostException
	 */
	public static InetAddress[] getAllAddressesByName(String name) throws UnknownHostException {
		
		DNSResolver lookup = new DNSResolver(name, true);
		Thread lookup_thread = new Thread(lookup);

		lookup_thread.start();
		
		try {
			// This waits at most 3000 ms. A lookup still running at that point leaves getAll()
			// null, so a slow resolver counts as failure even though its thread keeps going. An
			// interrupt is rethrown as UnknownHostException.
			lookup_thread.join(3000);
		} catch (InterruptedException e) {
			throw new UnknownHostException(e.getMessage());
		}
		
		InetAddress[] addrs = lookup.getAll();
		
		// Null covers both a timeout and a resolution failure.
		if (addrs == null) {
			throw new UnknownHostException("Cannot resolve " + name);
		}
		
		return addrs;
	}
	
	/**
	 * Perform a name lookup synchronously, waiting up to 3 seconds
	 * @param name hostname to be resolved
	 * @return InetAddress corresponding to first element of resolved addresses
	 * @throws UnknownHostException if hostname could not be resolved (or thread interrupted)
	 */
	public static InetAddress getAddressByName(String name) throws UnknownHostException {
		
		DNSResolver lookup = new DNSResolver(name, true);
		Thread lookup_thread = new Thread(lookup);

		lookup_thread.start();
		
		try {
			lookup_thread.join(3000);
		} catch (InterruptedException e) {
			throw new UnknownHostException(e.getMessage());
		}
		
		InetAddress[] addrs = lookup.getAll();
		
		// The empty check also guards the addrs[0] index below.
		if (addrs == null || addrs.length == 0) {
			throw new UnknownHostException("Cannot resolve " + name);
		}
		
		return addrs[0];
	}

	/**
	 * Determine appropriate text character set based on user's current default language.
	 * @return best guess as to appropriate character set based on user's current default language
	 */
	public static String getCharsetNameByDefaultLanguage() {
		// Any language not listed here returns null, so callers must accept a null charset.
		String charset = null;
	    String defaultLang = Locale.getDefault().getLanguage();
		if (defaultLang.equals("th")) {
			charset = "TIS-620";
		} else if (defaultLang.equals("zh")) {
			// Chinese O/S, but really simplified or traditional?
			charset = "GBK";
		} else if (defaultLang.equals("ru")) {
			// Russian/Cyrillic
			charset = "KOI8-R";
		} else if (defaultLang.equals("ko")) {
			// Korean
			charset = "EUC-KR";
		} else if (defaultLang.equals("el")) {
			// Greek
			charset = "windows-1253";
		} else if (defaultLang.equals("ja")) {
			// Japanese
			charset = "Shift_JIS";
		} else if (defaultLang.equals("ar")) {
			// Arabic
			charset = "windows-1256";
		}
		return charset;
	}

	/**
	 * Determine appropriate text character set based on callsign familiarity
	 * @param callsign
	 * @return
	 */
	public static String getCharsetNameForCallsign(String callsign) {
		return ITUPrefix.getInstance().textCharsetForCallsign(callsign);
	}

	/**
	 * Perform a complete restart-in-place network-based resource/socket releases,
	 * and re-acquisitions, as required when application returns from a background
	 * state of which the network/socket state may have changed (for example when establishing 
	 * an outbound connection while Wi-Fi active and next reactivating with Wi-Fi network inactive
	 * and Cellular network active
	 */
	public boolean restart() {
		logDebugMessage("QuavoNoApp:restart");
		// Reads config directly, so startup() must have run first.
		logMessage("QuavoNoApp:restart(): network config == " + config.getConfiguredProxyMode().toString());

		// Peers are disconnected while the old sender and listener still exist, before they are
		// shut down below.
		qsoManager.disconnectAllPeers(null, true, false);
		
		txRxState = eTXRXState.TXRX_STATE_IDLE;
		relayClient.shutdown();
		packetSender.shutdown();
		packetListener.shutdown();
		linkDir.stop();
		// Clearing the relay makes relay mode search for a relay again instead of reusing this
		// one.
		this.selectedRelay = null;
		
		// Close and reopen for error-free future access:
		restartAudioHandler();
		
		// The shut-down objects are replaced, while linkDir keeps the same instance and is only
		// restarted.
		packetSender = new PacketSender();
		packetListener = new PacketListener();
		relayClient = new RelayClient();
		linkDir.start(this, config.getConfiguredProxyMode());
		
		// Login needs both a callsign and a password; otherwise the welcome dialog is shown.
		if (config.getMyCall() != null && config.getPassword() != null) {
			startInitialLoginSequence(true);
		} else {
			uiController.presentWelcomeDialog();
		}
		
		return true;
	}

	/**
	 * Register a new call sign
	 * @param finalCallsign
	 * @param finalPassword 
	 */
	public void registerNewCallsign(
			final String finalCallsign,
			final String finalPassword,
			final String finalLocation,
			final String finalTag,
			final String finalEmail) {
		logDebugMessage("QuavoNoApp:registerNewCallsign()");
		
		// onRegistrationComplete is called from this background thread, not the main thread.
		Thread t = new Thread() {
			public void run() {
				
				RegistrationClient regClient = new RegistrationClient();
				String status = regClient.registerCallsign(finalCallsign, finalPassword, finalLocation, finalTag, finalEmail);
				
				
				uiController.onRegistrationComplete(status);
			}
		};

		t.start();
	}

	/**
	 * Callback containing results of Network Mode Selection.  this method is
	 * NetworkModeSelector.NetworkModeSelectorCallback's onNetworkModeSelected()
	 * callback implementation.
	 * 
	 * @param selectedProxy the proxy mode/type selected
	 * @param selectedRelay the relay server selected, or null, as appropriate
	 */
	@Override
	public void onNetworkModeSelected(Config.eProxyType selectedProxy, RelayClient.RelayServerInfo selectedRelay) {
		logMessage("onNetworkModeSelected: " + selectedProxy.toString());
		// The relay is stored even when it is null, so a later relay-mode login will not reuse a
		// stale relay.
		this.selectedRelay = selectedRelay;

		// Only relay mode treats a null relay as failure. Other modes pass the null on to
		// doInitialLogin.
		if (selectedProxy == Config.eProxyType.ELPROXY_TYPE_RELAY && selectedRelay == null) {
			// No relay servers replied
			logDebugMessage("onNetworkModeSelected: Configured for Relay, but not relay servers responded");
			uiController.dismissPleaseWait();
			uiController.showNetworkAlert("No Relay servers are responding; " +
					"please check Settings and your Internet connection.");
		} else {
			// The effective mode is recorded here and can differ from the configured one, for
			// example when AUTO picked a route.
			config.setProxyMode(selectedProxy);
			uiController.setPleaseWaitTitle("Logging in...");
			boolean fInitialLoginAttemptSucceeded = doInitialLogin(selectedProxy, selectedRelay);
			if (!fInitialLoginAttemptSucceeded) {
				// No need for "Logging in...", at least until login packet is resent
				uiController.dismissPleaseWait();
			}
		}

	}

	/**
	 * Abstract function called once during application's startup, to load
	 * its configuration settings from local storage 
	 * @return Config object restored reflecting settings restored from local secure storage
	 */
	protected abstract Config loadConfig();
	
	/**
	 * Abstract method to be called to initiate a save of current configuration to local storage
	 * @param config Config object to be saved
	 */
	protected abstract void saveConfig(Config config);
	
	/**
	 * Application startup initializer.  Internally forms most required objects, and should be
	 * called before constructing any objects that may depend on singletons.  However, 
	 * the following UIController-supplied interfaces must have been set just before calling this method:
	 * <ul>
	 * <li>UIController
	 * </ul>
	 * 
	 * If no config specified, loads one, or else creates a default config instance
	 * If no logger supplied, creates a default logger
	 * 
	 * @param config Object containing Config settings, or nil if new object to be used
	 * @param audioHandler AudioHandler compatible object, already instantiated and setUpAudioSession'd (or nil)
	 * @param logger Logger object where log messages may be sent
	 * @return boolean true if startup is complete, false if direct mode is configured while only on cellular
	 */
	public boolean startup(Config config, AudioHandler audioHandler, Logger logger) {
		logMessage("QuavoNoApp:startup()");
		
        peerList = new PeerList();
        
        // Config comes from the argument first, then from loadConfig(), then from a default
        // Config, so it is never null past this point.
        this.config = config;
        if (this.config == null) {
        	this.config = this.loadConfig();
        }
        if (this.config == null) {
        	this.config = new Config();
        }

		logMessage("QuavoNoApp:startup(): network config == " + this.config.getConfiguredProxyMode().toString());

        this.audioHandler = audioHandler;
        
        this.logger = logger;
        if (this.logger == null) {
        	this.logger = new Logger();
        }
        
        txRxState = eTXRXState.TXRX_STATE_IDLE;
        
        packetSender = new PacketSender();
        packetListener = new PacketListener();
        relayClient = new RelayClient();
        // linkDir is the shared AddrClient instance, not one owned by this app.
        linkDir = AddrClient.getInstance();
        linkDir.start(this, this.config.getConfiguredProxyMode());
        
        if (audioHandler != null) {
        	audioHandler.setUpAudioSession(this.config.getAudioPath(), this.config.getAudioStream());
        }
        qsoManager = QSOManager.getInstance();
        
		// Direct mode on cellular only returns false before any login, after the network objects
		// have already been created.
		if (this.config.getConfiguredProxyMode() == Config.eProxyType.ELPROXY_TYPE_DIRECT) {
				if (isOnCellularOnly()) {
					showDirectCellularAlert();
					return false;
				}
		}
		
		if (this.config.getMyCall() != null && this.config.getPassword() != null) {
			startInitialLoginSequence(true);
		} else {
			uiController.presentWelcomeDialog();
		}

		return true;
	}

	/**
	 * Restarts Audio through previously configured AudioHandler
	 */
	public void restartAudioHandler() {
		if (audioHandler != null && config != null) {
        	audioHandler.setUpAudioSession(config.getAudioPath(), config.getAudioStream());
        }

	}
		
	/**
	 * Register the configured callsign in the background, then select the network
	 * route according to the configured proxy mode and start logging in.
	 * @param shouldWarnAboutInadequateConnection when false, an already selected relay server is reused
	 * @return false if an immediate login attempt failed, else true
	 */
	public boolean startInitialLoginSequence(boolean shouldWarnAboutInadequateConnection) {
		logDebugMessage("QuavoNoApp.startInitialLoginSequence()");

		final String callsign = config.getMyCall();
		final String password = config.getPassword();
		final String location = config.getLocation();
		final String eTag = config.geteTag();
		final String email = "a@b.com";

		// Registration runs on a daemon thread and its result is ignored. Login does not wait for
		// it, and the thread does not keep the process alive.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				RegistrationClient regClient = new RegistrationClient();
				regClient.registerCallsign(callsign, password, location, eTag, email);
			}
		};
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();

		// AUTO and RELAY return true at once; login continues in onNetworkModeSelected when
		// selection completes.
		switch (config.getConfiguredProxyMode()) {
		case ELPROXY_TYPE_AUTO:
			uiController.showPleaseWait("Finding route...");
			NetworkModeSelector selector = new NetworkModeSelector();
			selector.selectNetworkMode(this);
			break;
		case ELPROXY_TYPE_RELAY:
			// A selected relay is reused only when the flag is false. startup() and restart() pass
			// true, so they always search again.
			if (selectedRelay != null && !shouldWarnAboutInadequateConnection) {
				logDebugMessage("Relay server already selected: " + selectedRelay.relaySockAddr);
				onNetworkModeSelected(config.getConfiguredProxyMode(), selectedRelay);
			} else {
				uiController.showPleaseWait("Finding relay...");
					NetworkModeSelector selector2 = new NetworkModeSelector();
					selector2.selectRelayServer(this);
			}
			break;
		case ELPROXY_TYPE_PUBLIC:
		case ELPROXY_TYPE_DIRECT:
		case ELPROXY_TYPE_SPECIFIC:
		default:
			// set app proxy mode:
			config.setProxyMode(config.getConfiguredProxyMode());
			uiController.showPleaseWait("Logging in...");
			boolean success = doInitialLogin(config.getProxyMode(), null);
			if (!success) {
				uiController.dismissPleaseWait();
			}
			return success;
		}

		return true;
	}

	/**
	 * Forward an event to the remote log collector
	 * @param eventType
	 * @param eventInfo
	 * @param peerCallsign
	 */
	public void remoteLogEvent(String eventType, String eventInfo, String peerCallsign) {
		Config config = getConfig();
		logCollector.logEvent(config, eventType, eventInfo, peerCallsign);
	}

	/**
	 * Actions to be performed _after_ network mode/relay config has been determined, and the
	 * app is ready to perform an initial login (and then set up a recurring timer to repeat
	 * the login refresh process upon <code>LOGIN_REFRESH_INTERVAL_MS</code>, until currently-set
	 * network config/proxy mode changes.
	 * @param proxyMode The selected configuration mode as set in config before invocation.
	 * @param relay Selected Relay Server, or null to use the configured relay in Relay proxy mode.
	 */
	boolean doInitialLogin(Config.eProxyType proxyMode, RelayClient.RelayServerInfo relay) {
		logDebugMessage("QuavoNoApp.doInitialLogin()");
		
		// The previous ticker is cancelled first. Each call schedules a new one, so skipping this
		// would leave several timers firing timerFireMethod.
		if (tickTimer != null) {
			tickTimer.cancel();
			tickTimer = null;
		}

		// Stop/shutdown all network objects before starting over.
		
		packetSender.shutdown();
		packetListener.shutdown();
		relayClient.shutdown();
		if (proxyClient != null) {
			proxyClient.stop();
		}
		proxyClient = null;
		linkDir.setProxyClient(null);
		
		uiController.onInitialLogin();
		
		// AUTO is handled like RELAY here.
		switch (proxyMode) {
		case ELPROXY_TYPE_AUTO:
		case ELPROXY_TYPE_RELAY:
			// With a null relay, the relay from config is used instead.
			if (relay != null) {
				if (!relayClient.startup(relay, this, config.getMyCall())) {
					
					logMessage("Relay client startup failed");
					
					// Returning early skips the timer setup, so no login refresh runs until the
					// next doInitialLogin.
					return false;
				}
			} else {
				
				if (!relayClient.startup(config.getRelay(), this, config.getMyCall())) {
					
					logMessage("Relay client startup failed");
					
					return false;
				}
			}
			
			// In relay mode QSO status is not updated on the server; the proxy and direct branches
			// set the flag to true.
			updateQSOStatusOnServer = false;
			linkDir.setExternalAddress(relayClient.getRelayServer());
			break;
		case ELPROXY_TYPE_PUBLIC:
		case ELPROXY_TYPE_SPECIFIC:
			linkDir.setExternalAddress(null);
			proxyClient = new ProxyClient();
			
			proxyClient.setProxyMode(proxyMode);
			proxyClient.setUdpDelegate(this);
			proxyClient.setTcpDelegate(this);
			proxyClient.setLatLon(config.getLat(), config.getLon());
			
			if (proxyMode == Config.eProxyType.ELPROXY_TYPE_PUBLIC) {
				uiController.setPleaseWaitTitle("Locating proxy...");
				// Proxy selection is asynchronous, and login happens later in onProxyConnected.
				proxyClient.choosePublicProxyAndConnect();
			} else {
				// Without both a proxy host and a proxy password this only logs. No proxy
				// connection is started, so onProxyConnected is not reached and no login follows
				// from this call.
				if (config.getProxy() == null || config.getpProxyPW() == null) {
					logMessage("Proxy hostname or password not set");
				} else {
					uiController.setPleaseWaitTitle("Connecting to proxy...");
					proxyClient.setSelectedProxyHost(config.getProxy());
					proxyClient.setSelectedProxyPort(config.getProxyPort());
					proxyClient.setSelectedProxyPassword(config.getpProxyPW());
					proxyClient.start(config.getMyCall());
				}
			}
			updateQSOStatusOnServer = true;
			linkDir.setProxyClient(proxyClient);
			break;
		case ELPROXY_TYPE_DIRECT:
			linkDir.setExternalAddress(null);

			SocketHolder s = null;
			boolean senderStarted;
			try {
				// The sender is started on the socket the listener opened, so the listener must
				// start first.
				s = packetListener.startup(this);
				senderStarted = packetSender.startup(s);
			} catch (IOException e) {
				// An IOException or a failed sender start returns false before the timer is
				// scheduled.
				return false;
			}
			if (senderStarted == false)
				return false;

			updateQSOStatusOnServer = true;
			break;
		default:
			break;
		}

		linkDir.setConfig(config);
		// Only direct and relay modes log in right away; proxy modes log in from onProxyConnected
		// once the proxy is up.
		if (proxyMode == Config.eProxyType.ELPROXY_TYPE_DIRECT
				|| proxyMode == Config.eProxyType.ELPROXY_TYPE_RELAY) {
			uiController.setPleaseWaitTitle("Logging in...");
			linkDir.doLogin(this);
			// The next refresh is due 300000 ms from now.
			tNextLogin = System.currentTimeMillis() + LOGIN_REFRESH_INTERVAL_MS;
		}

		// Schedule repeating timer fires first time *immediately*,
		// subsequent at [fixed intervals] time.
		tickTimer = new Timer("QuavoNoAppTicker",true);
		TimerTask setupDataTask = new TimerTask() {

			@Override
			public void run() {
				timerFireMethod();
			}
		};
		// The timer is a daemon that ticks every 1000 ms. A fixed-rate Timer runs missed ticks
		// back to back after a stall.
		tickTimer.scheduleAtFixedRate(setupDataTask, 0, 1000);

		logMessage("QuavoNoApp startup completed");

		return true;
	}
	
	public void setAudioInputAvailable(boolean audioInputAvailable) {
		this.audioInputAvailable = audioInputAvailable;
		uiController.enableTransmitButton(audioInputAvailable);
	}
	
	protected abstract boolean isOnCellularOnly();
	protected abstract void showDirectCellularAlert();
	
	public boolean shutdown() {
		logMessage("QuavoNoApp.shutdown()");

		// The shared directory client is shut down through getInstance(), not through the linkDir
		// field.
		AddrClient.getInstance().shutdown();
		if (tickTimer != null) {
			tickTimer.cancel();
			tickTimer = null;
		}

		if (audioHandler != null) {
			audioHandler.stopInput();
			audioHandler.stopPlayback();
		}
		if (packetSender != null)
			packetSender.shutdown();
		if (packetListener != null)
			packetListener.shutdown();
		if (proxyClient != null) {
			proxyClient.stop();
		}
		if (relayClient != null) {

			// In relay mode, registerCallsign(false) has to run before relayClient.shutdown()
			// below, while the relay client is still up.
			if (config != null && config.getProxyMode() == Config.eProxyType.ELPROXY_TYPE_RELAY) {
				try {
					relayClient.registerCallsign(false);
				} catch (IOException e) {
					logMessage("shutdown: relayClient.registerCallsign: " + e.toString());
				}
			}

			relayClient.shutdown();
		}
		// Config is saved last, after all network teardown.
		if (config != null) {
			saveConfig(config);
		}

		logMessage("QuavoNoApp shutdown completed");
		return true;
	}

	String getIDName() {
		return config.getName();
	}

	protected String getStationInfo() {
		return String.format("Station %s\r\n%s\r\n%s",
			config.getMyCall(), config.getName(), config.getLocation());
	}
	
	void timerFireMethod() {
		
		qsoManager.timerTick();
		if (audioHandler != null) {
			audioHandler.timerTick();
		}
		
		long now = System.currentTimeMillis();
		// A value of -1 means no refresh is scheduled. For example, after a login at time t the
		// next one is at t+300000. If the network is down at that point, the check is retried at
		// now+45000 instead.
		if (tNextLogin != -1 && now >= tNextLogin) {
			if (isNetworkUp()) {
				tNextLogin = now + LOGIN_REFRESH_INTERVAL_MS;
				// The auto-config location is updated before every refresh login.
				updateAutoConfigLocation();
				linkDir.doLogin(this);
			} else {
				tNextLogin = now + LOGIN_REFRESH_INTERVAL_FAILED_MS;
			}
		}
	}

	void connectionAttemptCanceled() {
		
		qsoManager.abortConnectAttempt(false, "Canceled");
	}

	void doAsyncLookup(InetAddress addr) {
	}
	
	@Override
	public void onProxyConnected(InetAddress addr, String hostname) {
		logMessage("QuavoNoApp: onProxyConnected");
		
		uiController.onProxyConnected(addr, hostname);
		
		uiController.setPleaseWaitTitle("Logging in...");
		uiController.refreshSettingsView();
		linkDir.doLogin(this);
		// After a proxy connects, the next refresh is due 300000 ms later.
		tNextLogin = System.currentTimeMillis() + LOGIN_REFRESH_INTERVAL_MS;
	}
	
	/**
	 * Callback received from proxy connection
	 */
	@Override
	public void onProxyTCPData(byte[] data) {
		
	}

	/**
	 * Callback received from proxy connection
	 */
	@Override
	public void onProxyTCPClose() {
		
	}
	
	/**
	 * Callback received from proxy connection
	 */
	@Override
	public void onProxyTCPError() {
		
		uiController.dismissPleaseWait();
		if (this.qsoManager != null) {
			this.qsoManager.disconnectAllPeers("ProxyFail", false, false);
		}
		
		if (this.uiController != null) {
			this.uiController.showProxyError("Proxy connection failed");
		}
		
	}

	public void onProxyDisconnected() {
	}

	public boolean connectPeer(
			InetSocketAddress controlSocketAddr,
			InetSocketAddress dataSocketAddr,
			String callsign) {
		return qsoManager.connectPeer(controlSocketAddr, dataSocketAddr, callsign);
	}

	public boolean connectPeer(String targetCallsign) {

		// True means the station was found and verification started, not that a connection exists.
		// False means the callsign is not in the directory.
		boolean success = false;
		StationEntry targetStation = linkDir.getStationByCall(targetCallsign);

		if (targetStation != null) {
			qsoManager.connectPeerWithVerify(targetCallsign, targetStation.controlSockAddress.getAddress());
			success = true;
		}

		return success;
	}

	public void abortConnectAttempt() {
		qsoManager.abortConnectAttempt(false, "Canceled");
	}

	public void disconnect() {
		if (this.qsoManager != null) {
			this.qsoManager.disconnectAllPeers("disconnect", true, false);
		}
	}

    public static Config.eProxyType getProxyMode() {

		// RELAY is the default when no config is loaded. This relies on sharedInstance being set,
		// since getInstance() is dereferenced.
		Config.eProxyType result = Config.eProxyType.ELPROXY_TYPE_RELAY;
		
		QuavoNoApp app = QuavoNoApp.getInstance();
		Config config = app.getConfig();
		if (config != null) {
			result = config.getProxyMode();
		}
		
		return result;
    }
    
	void onQSOStart(String callsign, String location, String hostname) {
		uiController.playSound(Signals.IDR_CONNECT);
		
		audioHandler.startPlayback();
		uiController.onQSOStart(callsign, location, hostname);
		
		// This is a move-to-top list. Any entry equal under StationEntry's equals is removed
		// before the push, and the top of the stack is its end, so index 0 is the oldest.
		StationEntry stationEntry = new StationEntry();
		stationEntry.callsign = callsign;
		stationEntry.location = location;
		Stack<StationEntry> recentsList = config.getRecentsList();
		recentsList.remove(stationEntry);
		recentsList.push(stationEntry);
		// The list is capped at 20 entries.
		if (recentsList.size() > Config.MAX_RECENTS_LIST) {
			// Drop the oldest entry (bottom of the stack)
			recentsList.remove(0);
		}
		
		dumpRecentsList(recentsList);
		
		uiController.updateRecentQSOsView(recentsList);
	}
	
	void dumpRecentsList(Stack<StationEntry> list) {
		logDebugMessage("Recent QSOs list contains:");
		for (StationEntry c : list) {
			logDebugMessage("    " + c.callsign);
		}
	}
	
	void onQSOEnd(String reason) {
		logMessage("QuavoNoApp: onQSOEnd");
		
		audioHandler.stopPlayback();
		audioHandler.stopInput();
		
		receiving(false);
		uiController.dismissTransmitView();
		uiController.playSound(Signals.IDR_DISCONNECT);
		uiController.onQSOEnd();
	}
	
	void onConnectAttempt(String callsign) {
		uiController.onConnectAttempt(callsign);
	}

	void onAbortConnectAttempt(String errMsg, boolean showErrMsg) {
		uiController.abortConnectAttempt(errMsg, showErrMsg);
	}
	
	/**
	 * Determine if the specified station is a favorite based on the contents of the QuavoNo Favorites
	 * list maintained by application.
	 * @param callsign
	 * @return
	 */
	public boolean isFavorite(String callsign) {
		return config.getFavoritesList().contains(callsign);
	}
	
	/**
	 * Delete the specified callsign from the application's Favorites list.
	 * @param callsign
	 */
	public void removeFromFavorites(String callsign) {
		Stack<String> favorites = config.getFavoritesList();
		// Stack.remove(Object) removes only the first matching callsign.
		favorites.remove(callsign);
		saveConfig(config);
		uiController.refreshFavoritesView();
	}
	
	/**
	 * Move the specified callsign to the top of the QuavoNo Favorites list.
	 * @param callsign
	 */
	public void addToFavorites(String callsign) {
		Stack<String> favoritesList = config.getFavoritesList();
		// Removing before pushing keeps each callsign once and puts it on top.
		favoritesList.remove(callsign);
		favoritesList.push(callsign);
		saveConfig(config);
		uiController.refreshFavoritesView();
	}
	
	/**
	 * Handle text from internal/external keyboard
	 * @param s
	 */
	public void sendChatText(String s) {
		
		qsoManager.sendChatLine(s);
		
		String outgoingText = config.getMyCall() + "> " + s + "\n";
		uiController.appendIncomingChatText(outgoingText );
	}

	/**
	 * Play a status-type message on the user's current audio output zone
	 * @param whichSound
	 */
	void playSignal(int whichSound) {
		
		uiController.playSound(whichSound);
	}

	@Override
	public void callsignVerified(String callsign, InetSocketAddress controlSockAddress, InetSocketAddress dataSockAddress) {
		StationEntry entry = new StationEntry();
		
		// A station learned this way gets placeholder details and the current time as its last
		// update.
		entry.nodeNum = 0;
		entry.controlSockAddress = controlSockAddress;
		entry.dataSockAddress = dataSockAddress;
		entry.callsign = callsign;
		entry.location = "Unknown Location";
		entry.status = "ON";
		entry.timeString = "00:00";
		entry.lastUpdate = System.currentTimeMillis();
		
		linkDir.addOrUpdateStation(entry);
		
		return;
	}

	@Override
	public void stationListComplete(boolean success) {
		logMessage("QuavoNoApp: Station list complete");
		
		return;
	}

	/**
	 * Called by AddrClient to notify login completion
	 * 
	 */
	@Override
	public void loginComplete(boolean success, String details) {
		logMessage("QuavoNoApp: Login complete");
		uiController.dismissNetworkAlert();
		
		// An "error" result in public-proxy mode tries another public proxy and leaves the
		// please-wait shown. In other modes "error" changes nothing here.
		if (details != null && details.equals("error")) {
			
			if (config.getProxyMode() == Config.eProxyType.ELPROXY_TYPE_PUBLIC) {
				uiController.setPleaseWaitTitle("Locating proxy...");
				proxyClient.choosePublicProxyAndConnect();
			}
		} else {
			uiController.dismissPleaseWait();
			
			String message;
			
			if (details != null) {
				if (details.equals("bad-password")) {
					
					uiController.promptForPassword();
					
					// A bad password returns before the success check, so loggedIn is left
					// unchanged.
					return;
					
				} else if (details.equals("not-validated") || details.equals("notfound") || details.equals("barred")) {
					
					message = String.format("The callsign \"%s\" has not been validated for QuavoNo. Please see www.quavono.org for more information.", config.getMyCall());
					
				} else {
					
					message = "An unknown error occurred. Please try again later."; 
				}
			} else {
				message = "An unknown error occurred. Please try again later.";
			}
	
			// On failure loggedIn is not cleared here; it is set only on success.
			if (!success) {
				
				uiController.showLoginFailedMessage(message);
				
			} else {
				
				loggedIn = true;
			}
		}
	}

	@Override
	public void errorOccurred(String message) {
		
		logMessage(String.format("QuavoNoApp: Error reported to application: %s", message));
		
		uiController.dismissPleaseWait();
		uiController.dismissNetworkAlert();
		
		String alertMessage = String.format(getLocalizedStrings().NETWORK_ERROR_MESSAGE, message);
		
		uiController.showNetworkAlert(alertMessage);
		// A retry is scheduled in 45000 ms. This also starts refreshing if tNextLogin was -1.
		tNextLogin = System.currentTimeMillis() + LOGIN_REFRESH_INTERVAL_FAILED_MS;
		loggedIn = false;
	}

    // ------------------ Callbacks from RelayClient (Relay protocol) ----------

	@Override
	public void onRelayError( final InetSocketAddress relayAddr, final int errCode, final String errText) {

		// Relay callbacks arrive on the relay client's thread, so the handling moves to the main
		// thread.
		postToMainThread(new Runnable() {
			@Override
			public void run() {
				onRelayErrorMainThread(errText, errCode, relayAddr);
			}
		});
	}

    /**
     * Callback received from relay connection, on main/UI thread, in response
     * to received Relay Error packet
     * @param errText
     * @param errCode
     * @param relaySockAddr
     */
	private void onRelayErrorMainThread(
    		String errText,
    		int errCode,
    		InetSocketAddress relaySockAddr) {
		
		if (isInQSO()) {
			logDebugMessage("onRelayErrorMainThread(): Received error from relay server; re-registering (my IP address changed?)");
			
			// If in QSO, don't disconnect - just repeat registration
			try {
				relayClient.registerCallsign(true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// Not in QSO: treat the relay error as a BYE from the peer
			this.qsoManager.processControlPacket(true, false, relaySockAddr, "", "", errText, "", "", "");
		}
	}
	
	/**
	 * Callback for a received RTP control packet; processing is dispatched to the main thread.
	 * @param pkt RTP control packet received
	 */
	@Override
    public void onControlPacket(final RTPControlPacket pkt) {

		// Control packets are always handled on the main thread.
		postToMainThread(new Runnable() {
			@Override
			public void run() {
				onControlPacketMainThread(pkt);
			}
		});
	}
	
	/**
	 * Handle Control packet receipt already dispatched to UI thread
	 * 
	 * @param pkt RTP control packet received
	 */
	private void onControlPacketMainThread(RTPControlPacket pkt) {
		
		this.qsoManager.processControlPacket(pkt.isBYEPacket(), pkt.isOver(), pkt.getPeerSocketAddress(), pkt.getName(), pkt.getTool(), pkt.getBYEReason(), pkt.getPhone(), pkt.getLoc(), pkt.getEmail());
	}
	
	/**
	 * Receipt of an RTP data packet, which may contain either audio or text
	 * (station info or end-user text chat).  If packet contains audio content, plays it
	 * on the receiving thread unless transmitting; else, dispatches event
	 * to main thread for asynchronous processing.
	 * @param dataPkt RTP data packet to be processed
	 */
	@Override
	public void onDataPacket(final RTPDataPacket dataPkt) {

		// Audio is played straight from the receiving thread instead of being posted to the main
		// thread. While transmitting, incoming audio is discarded, so receive and transmit never
		// overlap.
		if (dataPkt.isAudioPacket()) {
			if (this.txRxState != eTXRXState.TXRX_STATE_TRANSMITTING) {
				
				// Play audio on the receiving thread
				this.audioHandler.playGSMAudioBuffer(dataPkt.getAudioData(), dataPkt.GetAudioDataLen(), dataPkt.GetDataSequence());
			}else {
				logDebugMessage("onDataPacket: ignoring audio packet since txRxState is " + txRxState.toString());
			}
		} else {
			
			// Jump to main thread to update UI or appendIncomingChatText()
			postToMainThread(new Runnable() {
				@Override
				public void run() {
					onDataPacketMainThread(dataPkt);
				}
			});
		}

	}

	/**
	 * Receipt of an RTP data packet, which may contain either audio
	 * or text (station info or end-user text chat).
	 * 
	 * Must be called on main thread.
	 * 
	 * @param dataPkt RTP data packet to be processed
	 */
	private void onDataPacketMainThread(final RTPDataPacket dataPkt) {
		InetSocketAddress srcAddr = dataPkt.getPeerSocketAddress();
		Peer peer = null;
		
		// Find the peer/socket address from which the packet was received.
		// If querying, only match results from queried peer to avoid race condition
		if (peerList.getAttemptedPeer() != null) {
			peer = peerList.getAttemptedPeer();
			if (!peer.matchesAddress(srcAddr)) {
				peer = null;
			}
		} else { // just check the last connected peer
			peer = peerList.getLastPeer();
			if (peer != null) {
				if (!peer.matchesAddress(srcAddr)) {
					peer = null;
				}
			}
		}
		

		if (peer == null) {
			logMessage(String.format(
					"Packet source address unrecognized, discarding: %s",
					srcAddr.toString()));
			return;
		}

		if (dataPkt.isAudioPacket()) {
			this.audioHandler.playGSMAudioBuffer(dataPkt.getAudioData(), dataPkt.GetAudioDataLen(), dataPkt.GetDataSequence());
		} else if (dataPkt.isDataString()) {
			String chatText = dataPkt.getDataString();
			// Station info is marked either by a leading CR, which is stripped, or by a "CONF"
			// prefix, which is kept. Anything else is treated as chat.
			boolean isStationInfo = ((chatText.startsWith("\r")) || (chatText.startsWith("CONF")));
			if (isStationInfo) {
				if (chatText.startsWith("\r")) {
					peer.setStationInfo(chatText.substring(1));
				} else if (chatText.startsWith("CONF")) {
					peer.setStationInfo(chatText);
				}
				this.qsoManager.onRXStationText(peer.getStationInfo());
				
			} else { // real keyboard text or from conferencing bridge
				// Chat is trimmed, and a line that is empty after trimming is dropped without
				// sound or display.
				chatText = chatText.trim();
				if (chatText.length() > 0) {
					// Text from a conference server is shown under the conference's callsign
					if (peerList.isConferenceServerByAddress(srcAddr)) {
						// Text from a conference keeps what follows its first '>' but is shown
						// under the peer's callsign. For example, with peer callsign "ABC", "XYZ>
						// hello" becomes "ABC> hello", and plain "hello" also becomes "ABC>
						// hello".
						int r = chatText.indexOf(">");
						if (r >= 0) {
							chatText = peer.getCallsign() + chatText.substring(r);
						} else {
							chatText = peer.getCallsign() + "> " + chatText;
						}
					}
					chatText = chatText + "\n";
					
					uiController.appendIncomingChatText(chatText);
					if (config.isTextSound()) {
						uiController.playSound(Signals.IDR_CHAT_TEXT);
					}
				}
			}
		}
	}

	@Override
	public void onRelayPing(final InetAddress addr, final boolean reachable) {
        postToMainThread(new Runnable() {
			@Override
			public void run() {
				uiController.onRelayPing(addr, reachable);
			}
		});
	}
	
	void onStationText(String stationText) {
		uiController.onStationText(stationText);
	}
	
	/**
	 * Send one GSM audio frame to the first connected peer.
	 * @param gsmData encoded audio, exactly 132 bytes
	 */
	void processOutboundGSMAudioData(byte[] gsmData) {
		// The length must equal gsmPacketDataSize (132). Any other length throws before anything
		// is queued.
		if (gsmData.length != gsmPacketDataSize) {
			throw new IllegalArgumentException("gsmData length is " + gsmData.length + " (expecting 132)");
		}
		// Audio goes only to the first peer. With no peer the frame is dropped and the sequence
		// number is not advanced.
		Peer peer = peerList.getFirstPeer();
		if (peer != null) {
			RTPDataPacket audioPkt = new RTPDataPacket();
			// RTP payload type 3 is GSM. A peer that does not support SSRC gets 0 in place of the
			// audio handler's SSRC.
			audioPkt.buildAudioPacket(gsmData, gsmData.length, (byte) RTPDataPacket.CODEC_GSM, peer.isSupportsSSRC() ? audioHandler.getSSRC() : 0,
					wThisOutSequence);
			packetSender.enqueue(audioPkt, peer.getDataSockAddress(), true);
			// The sequence is a short, so it wraps from 32767 to -32768.
			wThisOutSequence++;
		}
	}
	
	/**
	 * Signal whether there is data flow in/out channel (be it for the user to know, or to control
	 * play/stop of locally-played content)
	 * @param isReceiving whether or not there is data flow in progress
	 */
	public void receiving(boolean isReceiving) {
		// Receive and transmit exclude each other, and whichever is active first wins. The UI is
		// notified only on an actual change.
		if (isReceiving && isTransmitting()) return;
		
		if (isReceiving && !isReceiving()) {
			txRxState = eTXRXState.TXRX_STATE_RECEIVING;
			qsoManager.onRXStart();
			uiController.onReceive(isReceiving);
		} else if (!isReceiving && isReceiving()) {
			txRxState = eTXRXState.TXRX_STATE_IDLE;
			uiController.onReceive(isReceiving);
			
			// The end-of-receive sound plays only on a real change from receiving to idle.
			if (config.isEndRXSound()) {
				uiController.playSound(Signals.IDR_RX_END);
			}
		}
	}
	
	/**
	 * Signal whether a transmission is occurring.
	 * @param isTransmitting whether a transmission has been started
	 */
	public void transmitting(boolean isTransmitting) {
		// A transmit request is ignored while receiving.
		if (isTransmitting && isReceiving()) return;
		
		if (isTransmitting && !isTransmitting()) {
			txRxState = eTXRXState.TXRX_STATE_TRANSMITTING;
			audioHandler.startInput();
			uiController.onTransmit(true);
			
			if (config.isTxSound()) {
				uiController.playSound(Signals.IDR_TX_START);
			}
		} else if (!isTransmitting && isTransmitting()) {
			audioHandler.stopInput();
			txRxState = eTXRXState.TXRX_STATE_IDLE;
			uiController.onTransmit(false);
			
			if (config.isTxSound()) {
				uiController.playSound(Signals.IDR_TX_END);
			}
		}
	}

	/**
	 * Return whether a transmission is in progress (microphone capture being encoded
	 * and sent to the peer)
	 * @return true if and only if there is a transmission in progress, else false
	 */
	public boolean isTransmitting() {
		
		return (txRxState == eTXRXState.TXRX_STATE_TRANSMITTING);
	}
	
	/**
	 * Return whether a transmission is inbound (speaker playout of voice data sourced
	 * from receipt of each codec packet sent to it)
	 * @return true if and only if there is a transmission in progress, else false
	 */
	public boolean isReceiving() {
		
		return (txRxState == eTXRXState.TXRX_STATE_RECEIVING);
	}

	/**
	 * Determine whether a CQ is currently in progress
	 * @return true if a CQ is currently running, else false
	 */
	public boolean isCallingCQ() {
		
		boolean isCalling = false;
		CQClient cqClient = CQClient.getInstance();
		
		if (cqClient != null) {
			isCalling = cqClient.isCQInProgress();
		}
		
		return isCalling;
	}

	/**
	 * Determine whether application is currently in idle state -- where a connection 
	 * has not been initiated, active, or such command is in progress
	 */
	public boolean isIdle() { return (qsoState != eQSOState.QSO_STATE_BUSY && qsoState != eQSOState.QSO_STATE_TRYING); }
	
	/**
	 * Determine whether application is currently in a connection (any type)
	 */
	public boolean isInQSO() { return (qsoState == eQSOState.QSO_STATE_BUSY); }
	
    /**
     * Sets the current state of the connection.
     * 
     * @param qsoState - the new state of the connection
     */
    public void setQSOState(eQSOState qsoState) {
       logDebugMessage("Changing QSO state from " + this.qsoState + " to " + qsoState);
       this.qsoState = qsoState;
    }
    
	public LocalizedStrings getLocalizedStrings() {
		// A new instance is created on every call.
		return new LocalizedStrings();
	}
    
    /**
     * Returns the country name for a callsign; this default always
     * returns "Unknown Country".
     * 
     * @param callsign - the callsign to generate the country name for
     * @return the country name
     */
    String getCountryName(String callsign) {
            return "Unknown Country";
    };
    
	public AudioHandler getAudioHandler() {
		return audioHandler;
	}
	
	public Config getConfig() {
		return config;
	}

	boolean isAudioInputAvailable() {
		return audioInputAvailable;
	}

	public static QuavoNoApp getInstance() {
		return sharedInstance;
	}

	public InetAddress getLastConnectedAddress() {
		return lastConnectedAddress;
	}

	public String getLastConnectedCallsign() {
		return lastConnectedCallsign;
	}

	public AddrClient getLinkDir() {
		return linkDir;
	}

	public String getLocationNameFromLatLon(double lat, double lon) {
		return null;
	}
	
	public Logger getLogger() {
		return logger;
	}
	public int getMaxPeers() {
		return maxPeers;
	}
	public PacketListener getPacketListener() {
		return packetListener;
	}
	public PacketSender getPacketSender() {
		return packetSender;
	}
	public PeerList getPeerList() {
		return peerList;
	}
	public ProxyClient getProxyClient() {
		return proxyClient;
	}
	public eQSOState getQSOState() {
		return qsoState;
	}
	
	public QSOManager getQsoManager() {
		return qsoManager;
	}

	public RelayClient getRelayClient() {
		return relayClient;
	}

	public String getSoftwareTag() {
		return "abcd0123456789";
	}

	public String getSoftwareVersion() {
		return softwareVersion;
	}
	
	public String getTextCharset() {
		return "ISO-8859-1";
	}

	public UIController getUIController() {
		return uiController;
	}
	
	/**
	 * Is this address banned?  This default never bans an address.
	 * @param address
	 * @return true if the address is blocked, else false
	 */
	public boolean isBannedAddress(InetSocketAddress address) {
		boolean answer = false;
		
		return answer;
	}
	
	/**
	 * Is the callsign blocked from connecting?
	 * @param callsign
	 * @return true if callsign is blocked from making outbound connection, else false
	 */
	public boolean isBannedCallsign(String callsign) {
		boolean answer = false;
		
		return answer;
	}

	
	/**
	 * Is the country of origin for the callsign blocked from connecting?
	 * @param countryName
	 * @return true if country is blocked from making outbound connection, else false
	 */
	public boolean isBlockedCountry(String countryName) {
		boolean answer = false;
		
		return answer;
	}
	
	/**
	 * Is the stationNodeType or stationNodeSubType blocked from making connections? 
	 * @param nodeType
	 * @param nodeSubType
	 * @return true if callsign is blocked from making outbound connection, else false
	 */
	public boolean isBlockedNodeType(String nodeType, String nodeSubType) {
		boolean answer = false;
		
		return answer;
	}

	/**
	 * Is the app logged in?
	 */
	public boolean isLoggedIn() {
		return loggedIn;
	}

	/**
	 * Return the Internet reachability; this default always reports the network as up
	 */
	protected boolean isNetworkUp() {
		return true;
	};
	
	/**
	 * Get preference value as to behavior when app is currently idle
	 * @return whether busy response when idle is set (as by user preference) or not
	 */
	public boolean isShowBusyWhenIdle() {
		
		return showBusyWhenIdle;
	}

	/**
	 * Return whether the most recent transmission timed out
	 * @return
	 */
	public boolean isTxTimedOutFlag() {
		
		return txTimedOutFlag;
	}
	
	/**
	 * Determines if your QSO status should be updated on the server (set for
	 * direct and proxy modes, cleared for relay mode).
	 * 
	 * @return true if your QSO status should be updated on the server, false if
	 *         not
	 */
	public boolean isUpdateQSOStatusOnServer() { return updateQSOStatusOnServer; }

	/**
	 * Reset the application's unread message count 
	 */
	void resetUnreadMessageCount() { unreadMessageCount = 0; }

	protected void natTraversalTest() {
	}

	/**
	 * Set the flag which, when true, indicates that transmissions have timed out
	 * 
	 * @param txTimedOutFlag - boolean indicates that transmissions have timed out
	 */
	public void setTxTimedOutFlag(boolean txTimedOutFlag) {
		this.txTimedOutFlag = txTimedOutFlag;
	}

	/**
	 * Set whether your QSO status should be updated on the server.
	 * 
	 * @param updateQSOStatusOnServer - true if your QSO status should be updated on the server, false if not
	 */
	public void setUpdateQSOStatusOnServer(boolean updateQSOStatusOnServer) {
		this.updateQSOStatusOnServer = updateQSOStatusOnServer;
	}
	
	/**
	 * Set preference value as to behavior when app is currently idle;
	 * true if user has enabled "Busy when idle"
	 * 
	 * @param showBusyWhenIdle whether busy response when idle is set
	 */
	public void setShowBusyWhenIdle(boolean showBusyWhenIdle) {
		this.showBusyWhenIdle = showBusyWhenIdle;
	}

	public void setAudioHandler(AudioHandler audioHandler) {
		this.audioHandler = audioHandler;
	}
	public void setConfig(Config config) {
		this.config = config;
	}
	public void setLastConnectedAddress(InetAddress lastConnectedAddress) {
		this.lastConnectedAddress = lastConnectedAddress;
	}
	public void setLastConnectedCallsign(String lastConnectedCallsign) {
		this.lastConnectedCallsign = lastConnectedCallsign;
	}
	public void setLinkDir(AddrClient linkDir) {
		this.linkDir = linkDir;
	}
	
	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	public void setMaxPeers(int maxPeers) {
		this.maxPeers = maxPeers;
	}
	public void setPacketListener(PacketListener packetListener) {
		this.packetListener = packetListener;
	}
	public void setPacketSender(PacketSender packetSender) {
		this.packetSender = packetSender;
	}
	public void setPeerList(PeerList peerList) {
		this.peerList = peerList;
	}

	public void setProxyClient(ProxyClient proxyClient) {
		this.proxyClient = proxyClient;
	}

	public void setQSOManager(QSOManager qsoManager) {
		this.qsoManager = qsoManager;
	}

	public void setRelayClient(RelayClient relayClient) {
		this.relayClient = relayClient;
	}

	protected void updateAutoConfigLocation() {
		
	}
	
	/**
	 * Post a runnable to the app's main thread.
	 * 
	 * @param task tasks to be run on the UI thread
	 */
	public abstract void postToMainThread(Runnable task);

	/**
	 * Resolves a hostname on its own thread so callers can wait with a timeout.
	 */
	private static class DNSResolver implements Runnable {
		private InetAddress inetAddr;
		private InetAddress[] inetAddrs;
		private String domain;
		private boolean fGetAll;

		public DNSResolver(String domain, boolean fGetAll) {
			this.domain = domain;
			this.fGetAll = fGetAll;
		}

		/**
		 * Runs on its own thread so that callers can give up after a join timeout. A failed lookup
		 * is swallowed and leaves the fields null, which both callers report as
		 * UnknownHostException.
		 */
		@Override
		public void run() {
			try {
				if (fGetAll) {
					InetAddress[] allByName = InetAddress.getAllByName(domain);
					set(allByName);
					if (allByName.length > 0) {
						set(allByName[0]);
					}
				} else {
					set(InetAddress.getByName(domain));
				}
			} catch (UnknownHostException e) {
			}
		}

		/**
		 * The setters and getters are synchronized because the lookup thread writes the fields
		 * while the caller reads them after join(). After a timeout the lookup thread may still be
		 * writing.
		 */
		public synchronized void set(InetAddress[] inetAddrs) {
			this.inetAddrs = inetAddrs;
		}

		public synchronized void set(InetAddress inetAddr) {
			this.inetAddr = inetAddr;
		}

		public synchronized InetAddress[] getAll() {
			return inetAddrs;
		}

		public synchronized InetAddress get() {
			return inetAddr;
		}
	}
}
