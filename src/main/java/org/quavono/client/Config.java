/*
 * Holds the client's settings in one serializable object: user identity and position, proxy and
 * relay choice, timeouts, audio options, CQ filters, and the favorites and recents stacks. The
 * fields are package-private and have plain getters and setters. These store and return the given
 * references as they are, so any array, set or stack handed out is the live object, and changing
 * it changes this config. Static helpers convert proxy modes to and from int codes and display
 * names, and turn audio stream ids and mic gain steps into labels. A new instance starts from the
 * field defaults below, and no setter checks ranges.
 */
package org.quavono.client;

import java.io.Serializable;
import java.util.Set;
import java.util.Stack;

public class Config implements Serializable
{
	/**
	 * Fixed at 1, so Java serialization treats stored instances as compatible after fields are
	 * added or removed. Changing the value makes objects written earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Declaration order is not the numeric code: getIntForProxyType and getProxyTypeForInt define
	 * the codes, and ordinal() differs from them, for example DIRECT has ordinal 0 but code 1.
	 */
	public enum eProxyType
	{
	    ELPROXY_TYPE_DIRECT,
	    ELPROXY_TYPE_SPECIFIC,
	    ELPROXY_TYPE_PUBLIC,
	    ELPROXY_TYPE_RELAY,
	    ELPROXY_TYPE_AUTO
	};
	
	boolean doublingAlert;
	boolean endRXSound;
	boolean txSound;
	boolean textSound;
	boolean autoFavorites;
	boolean alarmsPopup;
	boolean sortFavorites;
	boolean callsignsDeny;
	boolean confUpdateLocation;
	boolean confStatusText;
	boolean showConfName;
	boolean allowMultiConf;
	boolean allowDirectConnect;
	boolean applySecurityInbound;
	boolean applySecurityOutbound;
	
	/**
	 * The name and location strings are non-null from the start, while myCall, password and the
	 * other Strings in this block start null until set.
	 */
	String location = "Android";
	String name = "Android User";
	String locationBusy;
	String lLocationFree;
	String password;
	String myCall;
	float lat;
	float lon;
	String pProxyPW;
	String proxy; // last used proxy
	int proxyPort; // proxy Port
	String proxyName; // last used proxy server name
	String eTag; // ETag for server stations file
	int maxPeers = 1;
	String relay = "relay.quavono.org";
	/**
	 * Null until setDenyCountry is called, and getDenyCountry returns this same array, so callers
	 * see null on a fresh config.
	 */
	byte[] denyCountry;
	/**
	 * Also null until setBannedCalls is called, which keeps the caller's set itself rather than a
	 * copy.
	 */
	Set<String> bannedCalls; // set of banned calls

    int traceLevel;
    
    /**
     * Timeout in seconds for server connection
     */
    int serverRetryTimeout;
    
    /**
     * Timeout in seconds for KeepAlive failure detection
     */
    int timeoutKeepAlive = 60;
    /**
     * Like the other timeouts, this is a plain int that no setter validates. With the defaults,
     * timeoutKeepAlive (60 s) spans four pingInterval periods (15 s).
     */
    int timeoutTrying = 30;
    /**
     * These four RX/TX limits have no initializer and so start at 0.
     */
    int timeoutRXLen;		/** Sec */
    int timeoutRXAudio;	/** Sec */
    int timeoutTXLen;		/** Sec */
    int timeoutTXAudio;	/** Sec */
    
    /**
     * Interval for keep alive packets in seconds
     */
    int pingInterval = 15;
    
	int rxDelay;
	int updateInterval;
	/**
	 * Nothing here clamps the value: setMicGainShift stores 5 as 5, and getNameForMicGainShift
	 * then labels it "0 dB".
	 */
	int micGainShift = 0;	// range is -2 to +3, translates to -12dB to +18dB.
	boolean acceptConf = true;
	boolean acceptLinks = true;
	boolean acceptUsers = true;
	boolean acceptRepeaters = true;
	/**
	 * Has no initializer of its own because the next line assigns it, and field initializers run
	 * in textual order, so both fields start as RELAY.
	 */
	eProxyType configuredProxyMode;
	/**
	 * A chained assignment: RELAY goes into configuredProxyMode first, then the same value into
	 * proxyMode. After that the two fields change independently through their own setters.
	 */
	eProxyType proxyMode = configuredProxyMode = eProxyType.ELPROXY_TYPE_RELAY;
	String[] cqNodeTypes = { "U", "L", "R" };
	/**
	 * Zero-length rather than null, so a loop over getCqCountryCodes() runs zero times until codes
	 * are set.
	 */
	String[] cqCountryCodes = new String[0];
	String[] cqLanguageCodes = {"en"};
	/**
	 * NUM_RECENT_QSOS_FOR_CQ is declared below, but as a compile-time static constant its value is
	 * already in place here, so this default is 5.
	 */
	int cqNumLastQSOsToSkip = NUM_RECENT_QSOS_FOR_CQ;
	
	/**
	 * Static, so these are not part of the serialized state of an instance.
	 */
	public static final int MAX_RECENTS_LIST = 20;
	public static final int NUM_RECENT_QSOS_FOR_CQ = 5;

	boolean appSounds = true;
	boolean taskbarNotifications = false;
    AudioHandler.elAudioPath audioPath = AudioHandler.elAudioPath.AUDIO_PATH_SPEAKER;
	/**
	 * Stored as the id string that getNameForAudioStream understands, so this default is shown as
	 * "Music".
	 */
	String audioStream = "music";
	/**
	 * Both stacks start empty but non-null. The setters replace them with the caller's object, and
	 * the getters return the live stack.
	 */
	Stack<String> favoritesList = new Stack<String>();
	Stack<StationEntry> recentsList = new Stack<StationEntry>();
	boolean dedicatedTXScreen = false;
	
	/**
	 * Gives each proxy mode a distinct code from 0 to 4, with AUTO sharing the default branch to
	 * yield 0. getProxyTypeForInt reverses the mapping: PUBLIC gives 3, and 3 gives PUBLIC. A null
	 * type makes the enum switch throw NullPointerException.
	 */
	public static int getIntForProxyType( eProxyType type )
	{
		switch( type )
		{
		case ELPROXY_TYPE_DIRECT:
			return 1;
		case ELPROXY_TYPE_RELAY:
			return 2;
		case ELPROXY_TYPE_PUBLIC:
			return 3;
		case ELPROXY_TYPE_SPECIFIC:
			return 4;
		case ELPROXY_TYPE_AUTO:
		default:
			return 0;
		}
	}
	
	/**
	 * Inverse of getIntForProxyType for codes 0 to 4. Any other int, such as -1 or 7, falls back
	 * to RELAY, so an unknown stored code becomes RELAY (code 2) rather than an error.
	 */
	public static eProxyType getProxyTypeForInt( int i )
	{
		switch( i )
		{
		case 1:
			return eProxyType.ELPROXY_TYPE_DIRECT;
		case 2:
			return eProxyType.ELPROXY_TYPE_RELAY;
		case 3:
			return eProxyType.ELPROXY_TYPE_PUBLIC;
		case 4:
			return eProxyType.ELPROXY_TYPE_SPECIFIC;
		case 0:
			return eProxyType.ELPROXY_TYPE_AUTO;
		default:
			return eProxyType.ELPROXY_TYPE_RELAY;
		}
	}

	public String getAudioStream()
	{
		return audioStream;
	}
	
	/**
	 * Every current constant has its own case, so the default branch is reached only by a constant
	 * without one. A null type throws NullPointerException from the switch.
	 */
	public static String getNameForProxyType( Config.eProxyType type )
	{
		switch( type )
		{
		case ELPROXY_TYPE_DIRECT:
			return "Direct";
		case ELPROXY_TYPE_RELAY:
			return "Relay";
		case ELPROXY_TYPE_PUBLIC:
			return "Public Proxy";
		case ELPROXY_TYPE_SPECIFIC:
			return "Custom Proxy";
		case ELPROXY_TYPE_AUTO:
			return "Auto";
		default:
			return "None";
		}
	}
	
	/**
	 * The literal sits on the left of equals, so a null stream gives "Unknown" instead of
	 * throwing. Any other id, such as "alarm", also gives "Unknown".
	 */
	public static String getNameForAudioStream( String stream )
	{
		if( "voice_call".equals( stream ) )
			return "Voice call";
		else if( "music".equals( stream ) )
			return "Music";
		else
			return "Unknown";
	}
	
	/**
	 * Parses an enum constant name as produced by toString(), for example "ELPROXY_TYPE_PUBLIC",
	 * into configuredProxyMode. The AUTO name is stored as RELAY, so this overload never sets
	 * AUTO, and proxyMode is left untouched. Matching is exact and case-sensitive. Any other text
	 * throws IllegalArgumentException and leaves the field unchanged, and a null argument throws
	 * NullPointerException.
	 */
	public void setConfiguredProxyMode( String modeString )
	{
		if( modeString.equals( eProxyType.ELPROXY_TYPE_AUTO.toString() ) )
			configuredProxyMode = eProxyType.ELPROXY_TYPE_RELAY;
		else if( modeString.equals( eProxyType.ELPROXY_TYPE_PUBLIC.toString() ) )
			configuredProxyMode = eProxyType.ELPROXY_TYPE_PUBLIC;
		else if( modeString.equals( eProxyType.ELPROXY_TYPE_SPECIFIC.toString() ) )
			configuredProxyMode = eProxyType.ELPROXY_TYPE_SPECIFIC;
		else if( modeString.equals( eProxyType.ELPROXY_TYPE_DIRECT.toString() ) )
			configuredProxyMode = eProxyType.ELPROXY_TYPE_DIRECT;
		else if( modeString.equals( eProxyType.ELPROXY_TYPE_RELAY.toString() ) )
			configuredProxyMode = eProxyType.ELPROXY_TYPE_RELAY;
		else
			throw new IllegalArgumentException( "Unrecognized proxy mode: " + modeString );
	}
	
	/**
	 * Each step is 6 dB, so the label is the shift times 6: -1 gives "-6 dB" and 3 gives "+18 dB".
	 * Any value outside -2 to 3 gets "0 dB", the same label as a shift of 0.
	 */
	public static String getNameForMicGainShift( int shift )
	{
		if( shift == -2 )
			return "-12 dB";
		if( shift == -1 )
			return "-6 dB";
		if( shift == 0 )
			return "0 dB";
		if( shift == 1 )
			return "+6 dB";
		if( shift == 2 )
			return "+12 dB";
		if( shift == 3 )
			return "+18 dB";
		return "0 dB";
	}
	public AudioHandler.elAudioPath getAudioPath() {
		return audioPath;
	}

	/**
	 * May return null, since bannedCalls has no default.
	 */
	public Set<String> getBannedCalls() {
		return bannedCalls;
	}

	public eProxyType getConfiguredProxyMode() {
		return configuredProxyMode;
	}

	public String[] getCqCountryCodes()
	{
		return cqCountryCodes;
	}

	public String[] getCqLanguageCodes()
	{
		return cqLanguageCodes;
	}

	public String[] getCqNodeTypes()
	{
		return cqNodeTypes;
	}
	
	public int getCqNumLastQSOsToSkip()
	{
		return cqNumLastQSOsToSkip;
	}

	public byte[] getDenyCountry() {
		return denyCountry;
	}

	/**
	 * Returns the stack itself, so a caller's pushes and pops change the stored favorites.
	 */
	public Stack<String> getFavoritesList() {
		return favoritesList;
	}

	public float getLat() {
		return lat;
	}

	public String getLocation() {
		return location;
	}

	public String getLocationBusy() {
		return locationBusy;
	}

	public float getLon() {
		return lon;
	}

	public int getMaxPeers() {
		return maxPeers;
	}

	public int getMicGainShift() {
		return micGainShift;
	}

	public String getMyCall() {
		return myCall;
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}

	public int getPingInterval() {
		return pingInterval;
	}

	public String getProxy()
	{
		return proxy;
	}

	/**
	 * proxyMode and configuredProxyMode are separate fields, and neither setConfiguredProxyMode
	 * overload changes this one.
	 */
	public eProxyType getProxyMode() {
		return proxyMode;
	}

	public String getProxyName() {
		return proxyName;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	/**
	 * Returns the live stack. Nothing in this class limits its size to MAX_RECENTS_LIST.
	 */
	public Stack<StationEntry> getRecentsList() {
		return recentsList;
	}

	public String getRelay() {
		return relay;
	}

	public int getRxDelay() {
		return rxDelay;
	}

	public int getServerRetryTimeout() {
		return serverRetryTimeout;
	}

	public int getTimeoutKeepAlive() {
		return timeoutKeepAlive;
	}

	public int getTimeoutRXAudio() {
		return timeoutRXAudio;
	}

	public int getTimeoutRXLen() {
		return timeoutRXLen;
	}

	public int getTimeoutTXAudio() {
		return timeoutTXAudio;
	}

	public int getTimeoutTXLen() {
		return timeoutTXLen;
	}

	public int getTimeoutTrying() {
		return timeoutTrying;
	}

	public int getTraceLevel() {
		return traceLevel;
	}

	public int getUpdateInterval() {
		return updateInterval;
	}

	public String geteTag() {
		return eTag;
	}

	public String getlLocationFree() {
		return lLocationFree;
	}

	public String getpProxyPW() {
		return pProxyPW;
	}

	public boolean isAcceptConf() {
		return acceptConf;
	}

	public boolean isAcceptLinks() {
		return acceptLinks;
	}

	public boolean isAcceptRepeaters() {
		return acceptRepeaters;
	}

	public boolean isAcceptUsers() {
		return acceptUsers;
	}

	public boolean isAlarmsPopup() {
		return alarmsPopup;
	}

	public boolean isAllowDirectConnect() {
		return allowDirectConnect;
	}

	public boolean isAllowMultiConf() {
		return allowMultiConf;
	}

	public boolean isAppSounds() {
		return appSounds;
	}

	public boolean isApplySecurityInbound() {
		return applySecurityInbound;
	}

	public boolean isApplySecurityOutbound() {
		return applySecurityOutbound;
	}

	public boolean isAutoFavorites() {
		return autoFavorites;
	}

	public boolean isCallsignsDeny() {
		return callsignsDeny;
	}

	public boolean isConfStatusText() {
		return confStatusText;
	}

	public boolean isConfUpdateLocation() {
		return confUpdateLocation;
	}

	public boolean isDedicatedTXScreen() {
		return dedicatedTXScreen;
	}

	public boolean isDoublingAlert() {
		return doublingAlert;
	}

	public boolean isEndRXSound() {
		return endRXSound;
	}

	public boolean isShowConfName() {
		return showConfName;
	}

	public boolean isSortFavorites() {
		return sortFavorites;
	}

	public boolean isTaskbarNotifications() {
		return taskbarNotifications;
	}

	public boolean isTextSound() {
		return textSound;
	}

	public boolean isTxSound() {
		return txSound;
	}

	public void setAcceptConf(boolean acceptConf) {
		this.acceptConf = acceptConf;
	}

	public void setAcceptLinks(boolean acceptLinks) {
		this.acceptLinks = acceptLinks;
	}

	public void setAcceptRepeaters(boolean acceptRepeaters) {
		this.acceptRepeaters = acceptRepeaters;
	}

	public void setAcceptUsers(boolean acceptUsers) {
		this.acceptUsers = acceptUsers;
	}

	public void setAlarmsPopup(boolean alarmsPopup) {
		this.alarmsPopup = alarmsPopup;
	}

	public void setAllowDirectConnect(boolean allowDirectConnect) {
		this.allowDirectConnect = allowDirectConnect;
	}

	public void setAllowMultiConf(boolean allowMultiConf) {
		this.allowMultiConf = allowMultiConf;
	}

	public void setAppSounds(boolean appSounds) {
		this.appSounds = appSounds;
	}

	public void setApplySecurityInbound(boolean applySecurityInbound) {
		this.applySecurityInbound = applySecurityInbound;
	}

	public void setApplySecurityOutbound(boolean applySecurityOutbound) {
		this.applySecurityOutbound = applySecurityOutbound;
	}

	public void setAudioPath(AudioHandler.elAudioPath audioPath) {
		this.audioPath = audioPath;
	}

	public void setAudioStream(String audioStream) {
		this.audioStream = audioStream;
	}

	public void setAutoFavorites(boolean autoFavorites) {
		this.autoFavorites = autoFavorites;
	}

	public void setBannedCalls(Set<String> bannedCalls) {
		this.bannedCalls = bannedCalls;
	}

	public void setCallsignsDeny(boolean callsignsDeny) {
		this.callsignsDeny = callsignsDeny;
	}

	public void setConfStatusText(boolean confStatusText) {
		this.confStatusText = confStatusText;
	}

	public void setConfUpdateLocation(boolean confUpdateLocation) {
		this.confUpdateLocation = confUpdateLocation;
	}

	/**
	 * Stores any value as given, including AUTO or null, unlike the String overload, which turns
	 * the AUTO name into RELAY.
	 */
	public void setConfiguredProxyMode(eProxyType configuredProxyMode) {
		this.configuredProxyMode = configuredProxyMode;
	}

	public void setCqCountryCodes(String[] cqCountryCodes) {
		this.cqCountryCodes = cqCountryCodes;
	}

	public void setCqLanguageCodes(String[] cqLanguageCodes) {
		this.cqLanguageCodes = cqLanguageCodes;
	}

	public void setCqNodeTypes(String[] cqNodeTypes) {
		this.cqNodeTypes = cqNodeTypes;
	}

	public void setCqNumLastQSOsToSkip(int cqNumLastQSOsToSkip) {
		this.cqNumLastQSOsToSkip = cqNumLastQSOsToSkip;
	}

	public void setDedicatedTXScreen(boolean dedicatedTXScreen) {
		this.dedicatedTXScreen = dedicatedTXScreen;
	}

	public void setDenyCountry(byte[] denyCountry) {
		this.denyCountry = denyCountry;
	}

	public void setDoublingAlert(boolean doublingAlert) {
		this.doublingAlert = doublingAlert;
	}

	public void setEndRXSound(boolean endRXSound) {
		this.endRXSound = endRXSound;
	}

	public void setFavoritesList(Stack<String> favoritesList) {
		this.favoritesList = favoritesList;
	}

	/**
	 * Sets both coordinates in one call, as there is no separate setter for lat or lon.
	 */
	public void setLatLon( float lat, float lon )
	{
		this.lat = lat;
		this.lon = lon;
	}
	
	public void setLocation(String location) {
		this.location = location;
	}

	public void setLocationBusy(String locationBusy) {
		this.locationBusy = locationBusy;
	}

	public void setMaxPeers(int maxPeers) {
		this.maxPeers = maxPeers;
	}

	public void setMicGainShift(int micGainShift) {
		this.micGainShift = micGainShift;
	}

	public void setMyCall(String myCall) {
		this.myCall = myCall;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPingInterval(int pingInterval) {
		this.pingInterval = pingInterval;
	}

	public void setProxy(String proxy) {
		this.proxy = proxy;
	}

	public void setProxyMode(eProxyType proxyMode) {
		this.proxyMode = proxyMode;
	}

	public void setProxyName(String proxyName) {
		this.proxyName = proxyName;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public void setRecentsList(Stack<StationEntry> recentsList) {
		this.recentsList = recentsList;
	}

	public void setRelay(String relay) {
		this.relay = relay;
	}

	public void setRxDelay(int rxDelay) {
		this.rxDelay = rxDelay;
	}

	public void setServerRetryTimeout(int serverRetryTimeout) {
		this.serverRetryTimeout = serverRetryTimeout;
	}

	public void setShowConfName(boolean showConfName) {
		this.showConfName = showConfName;
	}

	public void setSortFavorites(boolean sortFavorites) {
		this.sortFavorites = sortFavorites;
	}

	public void setTaskbarNotifications(boolean taskbarNotifications) {
		this.taskbarNotifications = taskbarNotifications;
	}

	public void setTextSound(boolean textSound) {
		this.textSound = textSound;
	}

	public void setTimeoutKeepAlive(int timeoutKeepAlive) {
		this.timeoutKeepAlive = timeoutKeepAlive;
	}

	public void setTimeoutRXAudio(int timeoutRXAudio) {
		this.timeoutRXAudio = timeoutRXAudio;
	}

	public void setTimeoutRXLen(int timeoutRXLen) {
		this.timeoutRXLen = timeoutRXLen;
	}

	public void setTimeoutTXAudio(int timeoutTXAudio) {
		this.timeoutTXAudio = timeoutTXAudio;
	}

	public void setTimeoutTXLen(int timeoutTXLen) {
		this.timeoutTXLen = timeoutTXLen;
	}

	public void setTimeoutTrying(int timeoutTrying) {
		this.timeoutTrying = timeoutTrying;
	}

	public void setTraceLevel(int traceLevel) {
		this.traceLevel = traceLevel;
	}

	public void setTxSound(boolean txSound) {
		this.txSound = txSound;
	}

	public void setUpdateInterval(int updateInterval) {
		this.updateInterval = updateInterval;
	}

	public void seteTag(String eTag) {
		this.eTag = eTag;
	}

	public void setlLocationFree(String lLocationFree) {
		this.lLocationFree = lLocationFree;
	}

	public void setpProxyPW(String pProxyPW) {
		this.pProxyPW = pProxyPW;
	}
}
