/*
 * Runs the life cycle of a voice connection (QSO) on top of the shared QuavoNoApp singleton, which
 * holds the QSO state (IDLE, TRYING, BUSY), the peer list with its separate attempted peer, the
 * packet sender and the directory client. An outgoing call goes connectPeerWithVerify, then a
 * background directory lookup, then connectPeer, which enters TRYING and starts sending info and
 * ID packets. A reply handled by processControlPacket leads to startQSO and BUSY, while a BYE or a
 * timeout leads to abortConnectAttempt or disconnectPeer and back to IDLE. Every timeout, resend
 * and ping depends on timerTick being called repeatedly. Unsolicited callers are parked in the
 * approval fields until approveIncomingConnection runs.
 */
package org.quavono.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.quavono.android.AsyncTaskExecutorService;
import org.quavono.transport.RTPControlPacket;
import org.quavono.transport.RTPDataPacket;

/**
 * The single instance is built when the class is first initialized, and theApp is read only once,
 * in the constructor, so QuavoNoApp.getInstance() must already return the application at that
 * moment.
 */
public class QSOManager {
	private static QSOManager sharedInstance = new QSOManager();	
	
	/**
	 * Counts timerTick calls.
	 */
	int dwTickCount;
	/**
	 * sendAudioData sends through this socket; nothing in this class assigns it.
	 */
	DatagramSocket	sockfdBindData;
	
	/**
	 * Packet counters; only the tx counters are advanced here, by the send methods.
	 */
	int rxDataPackets;
	int txDataPackets;
	int rxControlPackets;
	int txControlPackets;
	
	/**
	 * Approval handshake for unsolicited callers: processControlPacket parks the caller here with
	 * a timestamp, approveIncomingConnection moves it to callsignApproved or callsignDeclined, and
	 * the caller's next control packet is then either accepted or no longer prompted.
	 */
	String callsignWaitingForApproval;
	String callsignApproved;
	String callsignDeclined;
	/**
	 * Destination host for sendAudioData, which always uses the default data port.
	 */
	InetAddress peerAddress;
	InetSocketAddress addrWaitingForApproval;
	/**
	 * One timestamp serves two expiries: a pending request lapses after 30 s in
	 * approveIncomingConnection, and a declined callsign is forgotten 45 s after this time in
	 * timerTick.
	 */
	long tTimeWaitingForApproval;
			    
	QuavoNoApp theApp;
						
	/**
	 * All times here are System.currentTimeMillis() values; the configured timeouts they are
	 * compared against are in seconds and are multiplied by 1000.
	 */
	long timeLastID;
	long timeLastRXAudio;
	long timeLastTXAudio;
	long timeTryingBegin;
	long timeTXBegin;
	long timeRXBegin;							
	long RXAudioDelay;
			
	/**
	 * After a disconnect, new stations other than the attempted peer are ignored until timerTick
	 * lifts the moratorium 6 s later.
	 */
	long lastDisconnectTime;
    boolean connectionMoratorium;
    
	long timeLastQSOStatusPacket;
	long timeLastPing;
	
	private QSOManager() {
		dwTickCount = 0;
		
		callsignWaitingForApproval = null;
		callsignApproved = null;
		callsignDeclined = null;
		
		addrWaitingForApproval = null;
		tTimeWaitingForApproval = 0;		
		
		theApp = QuavoNoApp.getInstance();		
		timeLastID = 0;
		timeLastRXAudio = 0;
		timeLastTXAudio = 0;
		timeTryingBegin = 0; 
		timeTXBegin = 0;
		timeRXBegin = 0 ;
		
		RXAudioDelay = 2000;

		lastDisconnectTime = 0;
	    connectionMoratorium = false;
	    
	    // Starting from now means the 10-minute status check is counted from construction rather
	    // than firing on the first tick.
	    timeLastQSOStatusPacket = System.currentTimeMillis();
	    // Zero makes the first tick with pinging enabled send a ping at once, because now minus 0
	    // exceeds any interval.
	    timeLastPing = 0;
	    
		logMessage ("QSOManager initialized");
	}
		
	/**
	 * Builds one GSM-tagged packet from the whole buffer and sends it straight through the socket,
	 * not through the packet sender's queue; an IOException is only logged, so that frame is lost.
	 */
	void sendAudioData(byte[] abyData) {
		RTPDataPacket pkt = new RTPDataPacket();								
		pkt.buildAudioPacket(abyData,
							 abyData.length, 
							 (byte)RTPDataPacket.CODEC_GSM, 
							 0,
							 (short)0);
	
		try {
			pkt.send (sockfdBindData, peerAddress, AddrClient.DEFAULT_DATA_PORT);
		}
		
		catch (IOException e) {
			logMessage ("sendAudioData: " + e.toString());
		}					
	}				
	
	/**
	 * Builds the SDES identification packet (own call plus ID name, SSRC as hex in the phone
	 * field, "E" plus software version as tool) and routes it. A null address means the current
	 * connection: the first peer, or while TRYING with no peers the attempted peer. A given
	 * address gets it at the default control port.
	 */
	void sendID(InetAddress addrPeerAddr) {
		RTPControlPacket pkt = new RTPControlPacket();									
		pkt.setCNAME ("CALLSIGN");								

		String theName = theApp.getIDName(); 
		pkt.setName (theApp.getConfig().getMyCall() + "         " + theName);							
		pkt.setEmail ("CALLSIGN");

		// SSRC as 8 hex digits with leading zeros
		String hexSSRC = Long.toHexString (theApp.getAudioHandler().getSSRC()).toUpperCase(Locale.ENGLISH);
		// Pads to 8 digits by taking 8 minus the digit count from the zero string, e.g. "1A2B"
		// gets four zeros and becomes "00001A2B".
		String leadingZeros = "00000000".substring (0, 8 - hexSSRC.length());
		pkt.setPhone (leadingZeros + hexSSRC);								
		pkt.setTool ("E" + theApp.getSoftwareVersion());								
		pkt.buildSDES();
		
		// Stamped before routing, so timerTick's 1 s / 5 s resend timer restarts even when no
		// destination is found.
		timeLastID = System.currentTimeMillis();
								
		if (addrPeerAddr == null) {
			Peer p;
		
			// send ID to the first peer
			p = theApp.getPeerList().getFirstPeer();
			if (p != null) {
				theApp.getPacketSender().enqueue (pkt, p.getControlSockAddress(), false);			
			}
			else if (theApp.getQSOState() == QuavoNoApp.eQSOState.QSO_STATE_TRYING) {
				// send ID to the attempted peer
				p = theApp.getPeerList().getAttemptedPeer();
				if (p != null) {
					theApp.getPacketSender().enqueue (pkt, p.getControlSockAddress(), false);
					// During an attempt the attempted peer gets a queued copy and an immediate
					// direct copy.
					theApp.getPacketSender().sendPacket (pkt, p.getControlSockAddress(), true); // also send directly
					txControlPackets++;
				}
			}																	
		}
		else {
			// send ID to addrPeerAddr;
			
			InetSocketAddress addrControl = new InetSocketAddress (addrPeerAddr.getHostAddress(), AddrClient.DEFAULT_CONTROL_PORT);
			theApp.getPacketSender().enqueue (pkt, addrControl, false);
		}
														
		txControlPackets++;
	}
		
	/**
	 * Sends "\r" plus the station info as a data packet tagged with our SSRC. It goes to the first
	 * peer and, while TRYING, also to the attempted peer; with neither present, nothing is sent.
	 */
	void sendInfo() {
		RTPDataPacket pkt = new RTPDataPacket();								
		pkt.buildDataPacket ("\r" + theApp.getStationInfo(), theApp.getAudioHandler().getSSRC());

		Peer p;
		
		// send info to the first peer
		p = theApp.getPeerList().getFirstPeer();
		if (p != null) {
			theApp.getPacketSender().enqueue (pkt, p.getDataSockAddress(), true);
			txDataPackets++;
		}
		
		if (theApp.getQSOState() == QuavoNoApp.eQSOState.QSO_STATE_TRYING) {
			// send info to the attempted peer
			p = theApp.getPeerList().getAttemptedPeer();
			if (p != null) {
				theApp.getPacketSender().enqueue (pkt, p.getDataSockAddress(), true);						
				txDataPackets++;
			}
		}
	}
			
	/**
	 * Queues a BYE to the control address and, in relay mode, asks the relay to drop the flow. The
	 * reason may be null, as disconnectPeer passes. A relay IOException is only logged, and the
	 * BYE is already queued by then.
	 */
	void sendBye(InetSocketAddress addrPeer, String pszReason) {
	  Peer p = theApp.getPeerList().getPeerByAddress(addrPeer);
	  	  	  
	  if (p != null) {		  
		  // startQSO clears BYE support for peers whose version string has no "E", and such peers
		  // get the fixed reason "jan2002" instead of the caller's. Addresses not in the peer list
		  // keep the caller's reason.
		  if (p.isSupportsBYE() == false) {
			  pszReason = "jan2002";		  
		  }
	  }

	  RTPControlPacket pkt = new RTPControlPacket();									
	  pkt.buildBYE (pszReason);
								
	  theApp.getPacketSender().enqueue (pkt, addrPeer, false);
	  txControlPackets++;
	  	  
	  logMessage ("Sent BYE to " + addrPeer.toString());
	  
	  // if in relay mode, tell the relay to stop sending to this peer
	  if (theApp.getConfig().getProxyMode() == Config.eProxyType.ELPROXY_TYPE_RELAY) {	
		  try {
			  theApp.getRelayClient().dropFlow (addrPeer);
		  }
		  
		  catch (IOException e) {
			  logMessage ("sendBye: " + e.toString());
		  }
	  }									
	}
	
	/**
	 * Returns at once; the directory query runs in the background task and connectPeer is called
	 * from its onPostExecute.
	 */
	public void connectPeerWithVerify (final String theCallsign, InetAddress addrProvisionalPeerAddr) {
		ExtendedVerifyConnectTask task = new ExtendedVerifyConnectTask (theCallsign, addrProvisionalPeerAddr, this);
		task.execute();	
	}
	
	/**
	 * Starts an outgoing attempt and returns true only if the control address is not already a
	 * peer, the state is not TRYING, there are no peers and outbound access controls pass.
	 * Otherwise it returns false without side effects. This allows one attempt at a time and no
	 * outgoing call during a QSO.
	 */
	public boolean connectPeer (InetSocketAddress addrControl, InetSocketAddress addrData, String theCallsign) {

		String strIPVal;
		  	    	    
		// check if Peer is already in list
		if (theApp.getPeerList().isPeerByAddress (addrControl)) {
			return (false);
		}
										
		if (theApp.getQSOState() != QuavoNoApp.eQSOState.QSO_STATE_TRYING) {			
		    if (theApp.getPeerList().getNumPeers() < 1) {
		    	// check access control
		    	if (checkAccessControls (true, theCallsign, addrControl, null) == false) {
		    		logMessage ("CheckAccessControls: null");    		
		    		return false;    		
		    	}
		    	
		    	strIPVal = addrControl.getAddress().getHostAddress();
		    	logMessage ("Attempting to connect to " + theCallsign + " at " + strIPVal);
		    	
		    	String strCallsign = theApp.getConfig().getMyCall();
			    		    			    	
		    	RTPControlPacket pkt = new RTPControlPacket();								
		    	pkt.setCNAME (strCallsign);			    				    	
		    	pkt.setLoc ("OPEN");
		    	// The email field carries the target's IP; a station receiving an OPEN (see
		    	// processControlPacket) sends OVER and AD packets to the address found in this
		    	// field.
		    	pkt.setEmail (strIPVal);			    	
		    	pkt.buildSDES();
					
		    	InetAddress myIP = theApp.getLinkDir().getLoggedInIP();
		    	// The OPEN packet goes only to our own IPv4 address from the directory login; if
		    	// there is none, or it is not IPv4, the attempt proceeds without it.
		    	if ((myIP != null)  && (myIP instanceof Inet4Address)) {
		    		theApp.getPacketSender().enqueueOpenPacket (pkt, new InetSocketAddress (myIP.getHostAddress(), AddrClient.DEFAULT_CONTROL_PORT));	    		
		    	}
			    					
			    Peer p = new Peer();
			    p.setCallsign (theCallsign);
			    p.setControlSockAddress (addrControl);
			    p.setDataSockAddress (addrData);
			    p.setHostname ("");
				p.setTimeLastKeepAlive (System.currentTimeMillis()); 				 				    
		    			    			    	
		    	theApp.getPeerList().setAttemptedPeer (p);
		    	
		    	// timeTryingBegin is set before entering TRYING so the timerTick trying timeout
		    	// measures from this attempt.
		    	timeTryingBegin = System.currentTimeMillis();
		    	theApp.setQSOState (QuavoNoApp.eQSOState.QSO_STATE_TRYING);

		    	theApp.onConnectAttempt (theCallsign);
		    	
			    // Sent immediately rather than waiting for the tick; with state TRYING and no
			    // peers, sendID reaches the attempted peer both queued and directly.
			    sendInfo();
			    sendID (null);
			    
			    return true;			    
		    }
		}
		
		return false;
	}
	

	/**
	 * Ends the QSO with one peer, or with the first peer if addr is null. It logs the QSO,
	 * optionally sends BYE and updates the server, resets TX/RX state and starts the 6 s
	 * moratorium. When no matching peer exists, only the status packet is sent.
	 */
	void disconnectPeer(InetSocketAddress addr, String pszReason, boolean bSendBye, boolean bDoServerLogin) {
		logMessage ("disconnectPeer: " + pszReason);
	
		Peer p;
		p = (addr != null) ? theApp.getPeerList().getPeerByAddress(addr) : theApp.getPeerList().getFirstPeer();
		if (p != null) {
			
			theApp.getLogger().logDisconnect (p.getCallsign(), pszReason);
			
			// A missing location is filled from the directory so the QSO log entry has one.
			if (p.getLocation() == null || p.getLocation().length() == 0) {
				p.setLocation (theApp.getLinkDir().getLocationByCall (p.getCallsign()));
			}
			
			theApp.getLogger().logQSO (p.getName(), p.getTimeConnect(), p.getLocation());
						 
			// BYE must go out before deletePeer, because sendBye looks the peer up to choose its
			// reason; after deletion the lookup would fail.
			if (bSendBye) {		
				sendBye (p.getControlSockAddress(), null);
			}
			
			theApp.getPeerList().deletePeer (p.getControlSockAddress());			
			theApp.setQSOState (QuavoNoApp.eQSOState.QSO_STATE_IDLE);
		
			if (bDoServerLogin) {
				// The server is told we are free only when busy-when-idle is off and QSO status
				// updates are enabled.
				if (!theApp.isShowBusyWhenIdle() && theApp.isUpdateQSOStatusOnServer()) {
					theApp.getLinkDir().setBusy (false);
					theApp.getLinkDir().doLogin (null);			
				}
			}		
			
			// Clears the flag that timerTick sets when the TX length limit was exceeded.
			theApp.setTxTimedOutFlag (false);
			
			theApp.onQSOEnd (pszReason);
			theApp.transmitting (false);
			theApp.receiving (false);
			
			lastDisconnectTime = System.currentTimeMillis();
			
			connectionMoratorium = true;						
		}
		
		sendQSOStatusPacket();		
	}
				
	/**
	 * The do-while makes at least one call even with no peers, which then only sends the status
	 * packet. Each later pass removes the first peer until the list is empty.
	 */
	void disconnectAllPeers(String pszReason, boolean bSendBye, boolean bDoServerLogin) {
		do {
			disconnectPeer(null, pszReason, bSendBye, bDoServerLogin);
		} while (theApp.getPeerList().getNumPeers() > 0);
	}
	
		

	void abortConnectAttempt(boolean bAccessDenied, String pszReason) {
		// if called with a jan2002 reason because of a BYE, change reason to "Access denied" or "Timed out"
		if (pszReason != null && pszReason.equals("jan2002")) {
			if (bAccessDenied)
				pszReason = "Access denied";
			else
				pszReason = "Timed out";
		}

		Peer p;
		String strMsg;		
		
		p = theApp.getPeerList().getAttemptedPeer();
		if (p != null) {
			InetSocketAddress addrControl = p.getControlSockAddress();
			
			if (addrControl != null) {
				// disconnectPeer acts only if this address is in the peer list; for a peer that
				// never reached startQSO it just sends the status packet.
				disconnectPeer (addrControl, "Attempt failed", true, false);				
			}
			
			if (addrControl != null) {
				theApp.getLogger().logConnectAttemptFail (p.getCallsign(), addrControl, pszReason);				
			}
			
			QuavoNoApp.getInstance().remoteLogEvent("connect-fail", pszReason, p.getCallsign());
		}
												
								
		if (p != null) {			
			strMsg = String.format ("Cannot connect to %s - %s", p.getCallsign(), pszReason);
		}
		else {
			strMsg = String.format ("Cannot connect - %s", pszReason);			
		}
		
		// The flag is true only for the exact reason "Timed out", i.e. timerTick's trying timeout
		// or a mapped "jan2002" without access denial.
		theApp.onAbortConnectAttempt (strMsg, "Timed out".equals (pszReason));
		
		// Clearing the attempted peer and leaving TRYING stops timerTick's trying timeout and the
		// 1 s ID resends.
		theApp.getPeerList().setAttemptedPeer (null);		
		theApp.setQSOState (QuavoNoApp.eQSOState.QSO_STATE_IDLE);					
	}
	
	/**
	 * Adds a peer and moves to BUSY. An attempt in TRYING counts as outgoing and anything else as
	 * incoming. It returns silently when the peer limit is reached, or for an incoming call while
	 * busy-when-idle is set. Otherwise it records the peer's capabilities, updates the UI, server
	 * and logs, and starts the info/ID exchange.
	 */
	void startQSO(String theName, InetSocketAddress addrControl, InetSocketAddress addrData, String theVersion, int ssrc) {

		Peer p;
		String strLocation;
		String strHostname;
		InetSocketAddress addrConnectedPeerControl;		
		String strMsg;
		boolean bIncoming;
		
		if (theApp.getQSOState() != QuavoNoApp.eQSOState.QSO_STATE_TRYING) {
			bIncoming = true;
		}
		else {
			bIncoming = false;
		}
		
		if (theApp.getPeerList().getNumPeers() >= theApp.getConfig().getMaxPeers()) {
			// max number of connections reached
			return;
		}
				  
		if (bIncoming == true && theApp.isShowBusyWhenIdle()) {
			return;
		}
	
		// The chat window is cleared only when this is the first peer, so joining a conference
		// keeps the history.
		if (theApp.getPeerList().getNumPeers() == 0) {
			theApp.getUIController().clearChatWindow();
		}
		
		p = theApp.getPeerList().getAttemptedPeer();
		// A hostname already known for the attempted peer is reused only if it is the same control
		// address and non-empty.
		if (p != null && p.getControlSockAddress().equals (addrControl) && p.getHostname().length() > 0) {
	        strHostname = p.getHostname();
		}
		else {
			strHostname = null;
		}
		    
		p = theApp.getPeerList().add (theName, addrControl, addrData, strHostname);		    	    
	    p.setSoftwareVersion (theVersion);	    
		
		// Capabilities come from the version string: "" gives neither, a non-empty string gives
		// SSRC support, and one containing "E" (e.g. "E1") also gives BYE support.
		if (!p.getSoftwareVersion().equals("")) {
		  p.setSupportsSSRC (true);
		}
				
		if (p.getSoftwareVersion().indexOf ("E") != -1) {
		  p.setSupportsBYE (true);
		}
		
		p.setStationInfo("");
	    
	    p.setSSRC (ssrc);
	    
		strLocation = theApp.getLinkDir().getLocationByCall (p.getCallsign());
		if (strLocation != null) {
			p.setLocation (strLocation);		    	
		}
	    
		// start an async lookup of the user's hostname
		if (bIncoming ==  true && strHostname == null) {
			theApp.doAsyncLookup (addrControl.getAddress());
		}
		
	    theApp.getPeerList().setAttemptedPeer (null);
	    
		theApp.setQSOState (QuavoNoApp.eQSOState.QSO_STATE_BUSY);	

	    // save this callsign and IP address for later use
	    theApp.setLastConnectedAddress (p.getControlSockAddress().getAddress());
	    theApp.setLastConnectedCallsign (p.getCallsign());		    
	    
	    addrConnectedPeerControl = p.getControlSockAddress();

	    String strCountry = theApp.getCountryName (p.getCallsign());
	    strMsg = String.format ("Connected to:  %s", p.getName());	    
	    
	    String strHostname2;
	    
	    if (p.getHostname() != null && p.getHostname().length() > 0) {
	    	strHostname2 = p.getHostname();
	    }
	    
	    else {
	    	strHostname2 = addrConnectedPeerControl.toString();
	    }

	    theApp.getUIController().showQSOStatus (strMsg, strCountry, strHostname2);	
	    	    	    
	    // reset timeout timer
	    timeLastRXAudio = System.currentTimeMillis();
	    timeLastTXAudio = System.currentTimeMillis();	    
	    
	    // force sending of info and ID packets
	    sendInfo();
	    sendID (null);
	      	    	    
	  	  // Set the QSO status indicator         
	    if (theApp.isUpdateQSOStatusOnServer()) {
	    	theApp.getLinkDir().setBusy (true);                
	    	theApp.getLinkDir().doLogin (theApp);       
	    }
	
	    int ipAddrNode = theApp.getLinkDir().getIPAddressNode (addrConnectedPeerControl);
	    theApp.getLogger().logConnect (p.getName(), addrConnectedPeerControl, ipAddrNode);
	    
		sendQSOStatusPacket();
	    	    	    	    
	    theApp.onQSOStart (p.getCallsign(), p.getLocation(), p.getControlSockAddress().toString());	    
	}


	/**
	 * Periodic driver for all time-based behaviour. Each configured timeout of 0 disables its
	 * check, and checks compare against the fields stamped by the on* callbacks.
	 */
	void timerTick() {
		Peer p;
	
		dwTickCount++;		
	    
	    // Lifts once more than 6000 ms have passed since the last disconnect.
	    if (connectionMoratorium && (System.currentTimeMillis() - lastDisconnectTime) > 6000) { // 6 seconds
	        connectionMoratorium = false;
	    }
	    
	    // The 45 s are counted from when the request arrived, not from the decline.
	    if (callsignDeclined != null &&
	        (System.currentTimeMillis() - tTimeWaitingForApproval) > 45000) {
	        // 45 seconds and reset the declined call sign so it can reconnect
	        callsignDeclined = null;        
	    }
	
		// if attempting to connect but don't get a response in x seconds, give up
		if (theApp.getQSOState() == QuavoNoApp.eQSOState.QSO_STATE_TRYING) {			    
		    if (theApp.getConfig().getTimeoutTrying() != 0) { 	    
		    	// E.g. a trying timeout of 30 aborts once more than 30000 ms have passed since
		    	// timeTryingBegin.
		    	if (System.currentTimeMillis() > timeTryingBegin + theApp.getConfig().getTimeoutTrying() * 1000) {
		    		abortConnectAttempt (false, "Timed out");
		    	}		    	
		    }
		    
		}				
		
		// if in QSO, check for inactivity timeout, special TX timeout, 
		// and RX timeout
		if (theApp.isInQSO()) {
			// get peer entry
			p = theApp.getPeerList().getFirstPeer();
			
			// Only the first peer's keep-alive is checked; a peer refreshes it through onKeepAlive
			// on each control packet.
			if (p != null) {
				// check for timeout waiting for keep-alive
			    if (theApp.getConfig().getTimeoutKeepAlive() != 0) {
			    	if (System.currentTimeMillis() > p.getTimeLastKeepAlive() + theApp.getConfig().getTimeoutKeepAlive() * 1000) {			    		
			    		// kill this peer entry			    		
			    		logMessage ("No keep-alive packets received from peer for " + 
			    					(System.currentTimeMillis() - p.getTimeLastKeepAlive()) + 
			    					" ms");
			    					    		
			    		// p stays usable after disconnectPeer deletes it from the list, so its
			    		// callsign can still be logged.
			    		disconnectPeer (p.getControlSockAddress(), "Timeout", true, true);
			    			
			    		QuavoNoApp.getInstance().remoteLogEvent ("keepalive-timeout", null, p.getCallsign());
			    	}
			    }
			}
			
			/* checking for inactivity timeout */
		    if (theApp.isInQSO() && !theApp.isTransmitting()) {		    	
		    	if (theApp.getConfig().getTimeoutRXAudio() != 0) {	    
		    		if (System.currentTimeMillis() > timeLastRXAudio + theApp.getConfig().getTimeoutRXAudio() * 1000) {
		    			logMessage ("No audio packets received from peer for " + 
		                            (System.currentTimeMillis() - timeLastRXAudio) + 
		                            " ms");
		                
		    			// The chat line must precede disconnecting, since sendChatLineToAddress
		    			// sends only while in a QSO.
		    			sendChatLine ("Inactivity timeout");
		    			
		    			disconnectAllPeers ("Inactivity timeout", true, true);		    			
		    			theApp.getUIController().setWarning ("TIMEOUT");		    			
		    			
		    			QuavoNoApp.getInstance().remoteLogEvent ("inactivity-timeout", null, (p == null ? null : p.getCallsign()));		    			
					}
		    		else {
		    			// check if close to timing out -- if so, display a message and play warning signal 		    	    		
		    			int nSecsLeft = theApp.getConfig().getTimeoutRXAudio() -
	    	    	                   (int)(System.currentTimeMillis() - timeLastRXAudio)/1000;
		    	    	    	
		    			// Equality holds on every tick whose truncated value is 20, so the number
		    			// of alarms depends on the tick rate.
		    			if (nSecsLeft == 20) {
		    				theApp.playSignal (Signals.IDR_ALARM); 
		    			}
			    			    	    			    	    			    	    		    	    		    	    	
		    			if (nSecsLeft <= 20) {	    	    		
		    				String warning = String.format (Locale.ENGLISH, "Timeout in %d sec", nSecsLeft);
			    						    				    			
		    				theApp.getUIController().setWarning (warning);			    				    			
		    			}
		    		}
		    	}
		    } 				
	
		    /* checking for too long on TX */
		    if (theApp.isTransmitting()) {
		    	if (theApp.getConfig().getTimeoutTXLen() != 0) {	    	    
		    		if (System.currentTimeMillis() > timeTXBegin + theApp.getConfig().getTimeoutTXLen() * 1000) {
		    			// we've exceeded the max TX length
		    	    	// disable PTT output
		    			theApp.transmitting (false);		    	    							
		    			sendChatLine ("Exceeded TX time limit");			    			
		    			
		    			theApp.setTxTimedOutFlag(true); // flag is cleared when the QSO ends
		    			
		    			theApp.playSignal (Signals.IDR_ALARM);		    	    	    			
		    			theApp.getUIController().setWarning ("TIMEOUT");					    			
		    		}
		    		else {
		    	    // check if close to timing out -- if so, display a message and play warning signal
		    			
		    			int nSecsLeft = theApp.getConfig().getTimeoutTXLen() - 
	    	    	                   (int)(System.currentTimeMillis() - timeTXBegin)/1000; 
		    	    	    	
		    			if (nSecsLeft == 20) {
		    				theApp.playSignal (Signals.IDR_ALARM);
		    			}
			    			    	    			    	    			    	    		    	    
		    			if (nSecsLeft <= 20) { 	    	    		
		    				String warning = String.format (Locale.ENGLISH, "Timeout in %d sec", nSecsLeft);
			    									    				    			
		    				theApp.getUIController().setWarning (warning);			    				    			
		    			}
		    	    }
		    	}
		    }
			    
		    /* checking for RX timeout */
		    if (theApp.isReceiving()) {
		    	if (theApp.getConfig().getTimeoutRXLen() != 0) { 					    		
		    		if (System.currentTimeMillis() > timeRXBegin + theApp.getConfig().getTimeoutRXLen() * 1000) {
		    			// we've exceeded the max RX length, disconnect with special message
		    					    			
		    			Peer peerspeaking = theApp.getPeerList().getPeerSpeaking(); 		    			
		
		    			if (peerspeaking != null) {			    						    			
		    				sendChatLineToAddress ("Extended RX Timeout", peerspeaking.getControlSockAddress());	
		    				disconnectPeer (peerspeaking.getControlSockAddress(), "Extended RX Timeout", true, true);
		    	    
		    				theApp.getUIController().setWarning ("RX TIMEOUT");					    			
		    				QuavoNoApp.getInstance().remoteLogEvent ("extended-rx-timeout", null, peerspeaking.getCallsign());
		    			}
		    		}			    		
		    	}
		    }
	
		} //if (theApp.isInQSO())
	
		// every 5 seconds, send ID message to peer
		// If in the trying state, send every 1 second until connected or until connection times out
		if (!theApp.isIdle() &&		    
		    ((System.currentTimeMillis() > timeLastID + 5 * 1000) || (theApp.getQSOState() == QuavoNoApp.eQSOState.QSO_STATE_TRYING &&
		    System.currentTimeMillis() > timeLastID + 1 * 1000))) {		    
			sendInfo();
			sendID (null);			    				    
		}
		
		
		// inform server of QSO status every 10 minutes (600 sec)		
		if (theApp.getPeerList().getNumPeers() > 0) {
			if (System.currentTimeMillis() - timeLastQSOStatusPacket > 600 * 1000) {				
				// Send the QSO status			
				sendQSOStatusPacket();
			}
		}   
	    
	    // send out PING packet if enabled
		if (theApp.getConfig().pingInterval != 0 &&
			theApp.getConfig().proxyMode == Config.eProxyType.ELPROXY_TYPE_DIRECT &&
			System.currentTimeMillis() - timeLastPing > theApp.getConfig().pingInterval * 1000) {
			RTPControlPacket pkt = new RTPControlPacket();
			pkt.setCNAME (theApp.getConfig().getMyCall());
			pkt.setLoc ("PING");
			pkt.buildSDES();
			
			InetAddress myIP = theApp.getLinkDir().getLoggedInIP();
			if (myIP != null) {
				theApp.getPacketSender().enqueue (pkt, new InetSocketAddress (myIP.getHostAddress(), AddrClient.DEFAULT_CONTROL_PORT), false);
				logDebugMessage ("Sent PING");
			}
			
			timeLastPing = System.currentTimeMillis();
		}
	}
	
	/**
	 * Refreshes the keep-alive time of a known peer; packets from addresses not in the list change
	 * nothing.
	 */
	void onKeepAlive(InetSocketAddress addr, String callsign) {
		// get peer entry based on address
		Peer p = theApp.getPeerList().getPeerByAddress (addr);
		
		if (p != null) {
			p.setTimeLastKeepAlive (System.currentTimeMillis());		
		}
	}
	
	
	
	/**
	 * Starts the clock for the RX length timeout.
	 */
	void onRXStart() {	
		timeRXBegin = System.currentTimeMillis();
		// The last connected peer is the one heard, as for the received text (-1: none).
		theApp.getPeerList().setSpeaker(theApp.getPeerList().getNumPeers() - 1);
	}
	

	void onRXEnd() {	
		
	}
	

	/**
	 * Each received audio packet postpones the inactivity timeout.
	 */
	void onRXAudio() {
		timeLastRXAudio = System.currentTimeMillis();
	}	
	
	void onTXAudio() {
		timeLastTXAudio = System.currentTimeMillis();
	}
	
	/**
	 * Starts the clock for the TX length timeout.
	 */
	void onTXStart() {
		timeTXBegin = System.currentTimeMillis();    	
	}
	
	void onTXEnd() {
		timeLastRXAudio = System.currentTimeMillis();
	}
	
	/**
	 * Resolves the pending unsolicited request. Approval stores the callsign so that caller's next
	 * control packet starts the QSO. Refusal sends a "Request declined" BYE and suppresses new
	 * prompts from that callsign for 45 s. The pending request is cleared in every case, including
	 * for a non-matching callsign.
	 */
	public void approveIncomingConnection(String callsign, boolean bApproved) {
		// a pending request expires after 30 seconds
		if (System.currentTimeMillis() - tTimeWaitingForApproval >= 30000) {
			callsignWaitingForApproval = null;
		}
		
		// After expiry callsignWaitingForApproval is null, so a late answer matches nothing and is
		// ignored.
		if (callsign.equals (callsignWaitingForApproval)) {
			if (bApproved) {
				callsignApproved = callsign;
			}
			else if (addrWaitingForApproval != null) {
				sendBye (addrWaitingForApproval, "Request declined");
				callsignDeclined = callsign;
			}
		}
		
		callsignWaitingForApproval = null;
		addrWaitingForApproval = null;
	}
	
	void sendChatLine(String text) {
		sendChatLineToAddress (text, null);
	}

	/**
	 * Sends a "MYCALL>text\r\n" chat line, only while in a QSO. A null destination sends one
	 * shared packet object to every peer by walking the list from getFirstPeer with getNextPeer.
	 */
	void sendChatLineToAddress(String text, InetSocketAddress addrDestination) {
		Peer p;
		
		if (theApp.isInQSO()) {
			RTPDataPacket pkt = new RTPDataPacket();									
			
			// Long text is cut to 200 characters, e.g. 250 characters keep the first 200.
			if (text.length() > 200) {
				text = text.substring (0, 200); 
			}
			
			String theMessage = String.format ("%s>%s\r\n", theApp.getConfig().getMyCall(), text);
			pkt.buildDataPacket(theMessage, theApp.getAudioHandler().getSSRC());
			
			if (addrDestination == null) {
				// broadcast message to all peers										
				p = theApp.getPeerList().getFirstPeer();			
				while (p != null)
				{
					theApp.getPacketSender().enqueue (pkt, p.getDataSockAddress(), true);
					txDataPackets++;
					p = theApp.getPeerList().getNextPeer();						
				}										
			}
			else {
				// only send to specified client
				theApp.getPacketSender().enqueue (pkt, addrDestination, true);
				txDataPackets++;
			}
		}
	}
	

	/**
	 * Dispatches in a fixed order: LOC "PING" and "OPEN" first, then OVER, then BYE, and
	 * everything else is treated as a station's SDES. A PING or OPEN packet therefore never
	 * reaches peer handling or the keep-alive refresh.
	 */
	void processControlPacket(boolean isBye, boolean isOver, InetSocketAddress addrControl, 
							  String theName, String theVersion,
							  String theBye,
							  String theSSRC, String theLoc, String theEmail) {
		String strCall;
		String strNodeSuffix;
		int ssrc;
		InetSocketAddress addrData;

		if (theLoc != null && theLoc.equals ("PING")) {
			logDebugMessage ("Received PING");					
		}
		else if (theLoc != null && theLoc.equals ("OPEN")) {
		  	logMessage ("Received OPEN");		  	
		  	  
			// Answers an OPEN by sending OVER to the control port and an AD data packet to the
			// data port at the address in the email field; any exception is only logged.
			if (theEmail != null) {
				try {
					// send OVER to the address given in the email field
					RTPControlPacket over_pkt = new RTPControlPacket();
					over_pkt.buildOVER();
					theApp.getPacketSender().enqueue (over_pkt, new InetSocketAddress (theEmail, AddrClient.DEFAULT_CONTROL_PORT), false);			    
				      
					// send AD packet to the same address
					RTPDataPacket AD_pkt = new RTPDataPacket();
					AD_pkt.buildAdPacket();
					theApp.getPacketSender().enqueue (AD_pkt, new InetSocketAddress (theEmail, AddrClient.DEFAULT_DATA_PORT), true);
				}
					  
				catch (Exception e) {
					logMessage (e.toString());
				}	
			}
		}
		else if (isOver) {
		  	logDebugMessage ("Received OVER from " + addrControl.toString());		  
		}
		else if (isBye) {
		  	logMessage ("Received BYE from " + addrControl.toString());		  
		      
			// A BYE with reason "Bye Bye" is ignored and does not disconnect.
			if ("Bye Bye".equals (theBye)) {
				  logMessage ("Ignoring BYE reason: " + theBye); 
			}
			else {		    
				// if this is from attempted peer, abort connect attempt		      			      
				Peer peerAttempted = theApp.getPeerList().getAttemptedPeer();		      		      		      			  
				// A BYE from the attempted peer during TRYING aborts with bAccessDenied true, so a
				// "jan2002" reason becomes "Access denied".
				if (theApp.getQSOState() == QuavoNoApp.eQSOState.QSO_STATE_TRYING && peerAttempted != null && peerAttempted.matchesAddress (addrControl)) {
					abortConnectAttempt (true, theBye);
					theApp.getUIController().onBYEReceived (theBye);		
				}
				else {
					// disconnect from this peer
					Peer p = theApp.getPeerList().getPeerByAddress (addrControl);
					if (p != null) {
						if (p.getControlSockAddress() != null) { 
							// No BYE is sent back to a peer that asked to leave, but the server
							// login is refreshed.
							disconnectPeer (p.getControlSockAddress(), "Peer requested disconnect", false, true);
							theApp.getUIController().onBYEReceived (theBye);
						}
					}
				}
			}
		}
		else {
		    boolean bIsAttemptedPeer = false;
		    boolean bDeny = false;
		    String  strError = null;
		    String  strDeny = null;
		
			// check whether this is from the attempted peer
			Peer peerAttempted = theApp.getPeerList().getAttemptedPeer();
			if (theApp.getQSOState() == QuavoNoApp.eQSOState.QSO_STATE_TRYING && peerAttempted != null && peerAttempted.matchesAddress(addrControl)) {
				bIsAttemptedPeer = true;				
			}
		
			// check if already in peer list
			Peer p = theApp.getPeerList().getPeerByAddress (addrControl);						
			
			if (p == null) {
				// During the moratorium, unknown stations other than the attempted peer are
				// dropped without a reply.
				if (bIsAttemptedPeer || !connectionMoratorium)
		        {
		            // check for show busy whenever idle
		            if (!bIsAttemptedPeer && theApp.isShowBusyWhenIdle()) {					
		                bDeny = true;
		                strError = "Listed as busy";
		                strDeny = "Busy";
		            }
		            
		            // check for conference mode but limit reached
					else if (theApp.getPeerList().getNumPeers() >= theApp.getConfig().getMaxPeers()) {						
		                bDeny = true;
		                strError = "Conference limit reached";
		                strDeny = "Busy";
		            }		            
		            
		            // check for access denied
					else if (!bIsAttemptedPeer && checkAccessControls (false, theName, addrControl, null) == false) {
			    		bDeny = true;
		    			strDeny = "Access denied";
		    		}
					
					if (bDeny == false) {
						String[] splitName = PeerList.splitName (theName);
			    		strCall = splitName[0];			    		
			    		strNodeSuffix = splitName[1];			    		
						
	                    // With direct connects disallowed, a station the directory does not
	                    // validate is handed to verifyNode and logged, and no QSO starts from this
	                    // packet.
	                    if (theApp.getConfig().isAllowDirectConnect() == false && 
	                    	theApp.getLinkDir().isNodeValid (strCall, addrControl) == false)
	                    {			
		                	addrData = new InetSocketAddress (addrControl.getAddress().getHostAddress(), AddrClient.DEFAULT_DATA_PORT); 

		                	theApp.getLinkDir().verifyNode (strCall, addrControl, addrData, theApp);
		                    theApp.getLogger().logUnvalidatedAttempt (strNodeSuffix, addrControl);
		                }
		                else
		                {	                
		                	// reset stats for the first peer
		        			if (theApp.getPeerList().getNumPeers() == 0) {
		        				theApp.getAudioHandler().resetStats();
		        				theApp.getPacketListener().resetStats();
		        				theApp.getPacketSender().resetStats();
		        			}									

		        			ssrc = 0;					
							// The SSRC is taken only from exactly 8 hex digits, parsed as long and
							// cast to int keeping the low 32 bits, e.g. "FFFFFFFF" gives -1;
							// anything else leaves 0.
							if (theSSRC != null && theSSRC.length() == 8) {
								ssrc = (int) Long.parseLong (theSSRC, 16);							
							}												
							
							addrData = new InetSocketAddress (addrControl.getAddress().getHostAddress(), AddrClient.DEFAULT_DATA_PORT);					
							
				    		boolean bCQMode = QuavoNoApp.getInstance().isCallingCQ();
				    		
							// An unsolicited caller (not attempted, not during CQ, not yet
							// approved) raises one approval prompt per callsign while it is
							// pending and not declined. Repeated packets just return.
							if (!bIsAttemptedPeer && !bCQMode && !strCall.equals (callsignApproved)) { 
			                	// incoming connect w/o approval, save info and ask user
			                	if (theApp.getQSOState() != QuavoNoApp.eQSOState.QSO_STATE_TRYING &&
			                	    ((callsignWaitingForApproval == null)  ||
			                	     (callsignWaitingForApproval.equals (strCall) == false)) &&                	    	
			                    	strCall.equals (callsignDeclined) == false) {
			                	        
			                	        callsignWaitingForApproval = strCall;			                	           			    
				                	    addrWaitingForApproval = addrControl;
			                	        tTimeWaitingForApproval = System.currentTimeMillis();
			                	        theApp.getUIController().approveUnsolicitedConnectionRequest (strCall);
			                    }
			                	// This return also skips the keep-alive refresh at the end.
			                	return;
							}
							else { 
				                // The approval is consumed by this QSO, so a later call from the
				                // same station needs a new one.
				                callsignWaitingForApproval = null;
				                callsignApproved = null;
				                addrWaitingForApproval = null;			                				                								
								startQSO (theName, addrControl, addrData, theVersion, ssrc);							
							}
		                }
					}
					else {
						// The address is not a peer, so sendBye keeps the "Busy" or "Access
						// denied" reason; strError stays null for access denial.
						sendBye (addrControl, strDeny);
						theApp.getLogger().logAccessDenied (theName, addrControl, strError);
					}					
				}
			}
			else {
		      // this is an existing peer, handle changes in status
				
				String[] splitName = PeerList.splitName (theName);
	    		strCall = splitName[0];
				
				// A known peer announcing a different base callsign is disconnected; an empty
				// callsign is only logged.
				if (strCall != null && strCall.length() > 0 && p.getCallsign().equals (strCall) == false) {	
					// callsign has changed, disconnect peer
					disconnectPeer (addrControl, String.format ("Callsign changed to %s", strCall), true, true);
				}
				else if (strCall == null || strCall.length() == 0) {
					logDebugMessage ("Control packet received with empty callsign; " +
							                 "theName=\"" + theName + "\", theLoc=\"" + theLoc + "\", thePhone=\"" +
							                 theSSRC + "\", theEmail=\"" + theEmail + "\""); 
				}				
			}
			
			// Refreshes keep-alive for packets reaching this point, including the peer that
			// startQSO just added.
			onKeepAlive (addrControl, theName);			
		}
	}
	
	void onRXStationText(String text) {
		theApp.onStationText(text);
	}
	

	void sendQSOStatusPacket() {
	}
	
	/**
	 * Returns false to refuse. When security is enabled for the direction, it checks the callsign
	 * list, node type and country. In deny mode a listed callsign or address is refused. Otherwise
	 * the list acts as an allow list, and a station with neither its callsign nor its address
	 * listed is refused. Inbound calls then face the conference rules.
	 */
	boolean checkAccessControls (boolean bOutbound, String strInputCall, InetSocketAddress addrPeer, String strIDPrefix) {	
		// split callsign to only base callsign and node type suffix
		String[] splitName = PeerList.splitName (strInputCall);		
		String strCall = splitName [0];
		String strNodeSuffix = splitName[1];
		
	    // if options not turned on to apply call sign filters, or node type isn't filtered, we're okay,
	    // except if in conference mode		    
	    if (!(((bOutbound == false) && (theApp.getConfig().isApplySecurityInbound() == true)) || 
	    	  ((bOutbound == true) && (theApp.getConfig().isApplySecurityOutbound() == true)))) {
	    }
	    else {
	    	if ((theApp.getConfig().isCallsignsDeny() == true) && (theApp.isBannedCallsign(strCall) == true)) {
	    		return false;
	    	}
	    	
	    	else if ((theApp.getConfig().isCallsignsDeny() == true) && (theApp.isBannedAddress (addrPeer) == true)) {
	    		return false;
	    	}
	    	
	    	else if ((theApp.getConfig().isCallsignsDeny() == false) && 
	    			 (theApp.isBannedCallsign(strCall) == false) && 
	    			 (theApp.isBannedAddress (addrPeer) == false)) {
	    		return false;
	    	}
	    	
	    	else if (theApp.isBlockedNodeType (strCall, strNodeSuffix)) {
	    		return false;	    		
	    	}
	    	
	    	else if (theApp.isBlockedCountry (strCall)) {
	    		return false;	    		
	    	}	    			  	    			
	    }
	    
	    // Unless multi-conference is allowed, an inbound call is refused if it is a conference
	    // server while any peer is connected, or if the single connected peer is a conference.
	    if (bOutbound == false) {	     
			if (theApp.getPeerList().getNumPeers() > 0 &&
				theApp.getConfig().isAllowMultiConf() == false &&
				theApp.getPeerList().isConferenceServer (strNodeSuffix)) {			
				// cannot allow incoming connections from conference servers while connected
				return (false);
			}		
			
			// also if there is 1 peer and it is a conference, don't allow anyone else in unless multiconf is allowed
			else if (theApp.getPeerList().getNumPeers() == 1 &&
					 theApp.getConfig().isAllowMultiConf() == false &&						
					 theApp.getPeerList().isConnectedToConference()) {			
				// cannot allow incoming connections when another station is conference server
				return (false);		
			}																		    
		}
		
	    return true;
	}
	
	private void logMessage(String strMessage)
				{
					QuavoNoApp.getInstance().logMessage ("QSOManager: " + strMessage);					
				}

	private void logDebugMessage(String strMessage)
					{
						QuavoNoApp.getInstance().logDebugMessage("QSOManager: " + strMessage);					
					}
	
	public static QSOManager getInstance() {
		return sharedInstance;
	}
	

	// Verifies the callsign's address with the directory server, then connects
	private static class ExtendedVerifyConnectTask extends AsyncTaskExecutorService<Void, Void, Void> {
		String callsign;
		QSOManager qsoManager;
		InetAddress provisionalAddress; 
		InetSocketAddress controlSockAddr;
		InetSocketAddress dataSockAddr;
		InetAddress resolvedAddr = null;
		
		public ExtendedVerifyConnectTask (String callsign, InetAddress addrProvisionalPeerAddr, 
											QSOManager qsoManager) {
			super();	
			
			// the directory server is queried in the background; the provisional
			// address is used if the query returns nothing
			
			this.callsign = callsign;
			this.provisionalAddress = addrProvisionalPeerAddr;
			this.qsoManager = qsoManager;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void v) {
			String strMessage;
			
			strMessage = "V" + callsign + '\r';
			
			// Used both for the connect and, through setSoTimeout, for each read.
			final int timeout = 5000;
			
			InetSocketAddress sockAddr = QuavoNoApp.getInstance().getLinkDir().loggedInSocketAddress;
			// When not logged in to the directory, no query is made and the provisional address is
			// used.
			if (sockAddr != null) {
			
				Socket socket = new Socket();
				InputStream inputStream = null;
				OutputStream outputStream = null;				
				
				try {
					// Connect to the directory server with timeout of 5 seconds
					socket.connect (sockAddr, timeout);					
					socket.setSoTimeout (timeout);						
					inputStream = socket.getInputStream();				    
					outputStream = socket.getOutputStream();				
			
					// Send message
					outputStream.write (strMessage.getBytes());
					outputStream.flush(); // Must flush to send
			
					// Read response until the server closes the connection
					BufferedReader br = new BufferedReader (new InputStreamReader (inputStream));
					
					List<String> responseLines = new ArrayList<String>();					
					String line;
										
					// A server that stops sending without closing triggers a read timeout
					// IOException; parsing happens only after the loop, so resolvedAddr then stays
					// null.
					while ((line = br.readLine()) != null) {				
						if (line.length() > 0) {
							responseLines.add (line);
						}
					}							
					
					if (responseLines.size() >= 4) {
						String strAddr = responseLines.get (3).trim();
						if (strAddr.length() >= 7) {
							resolvedAddr = InetAddress.getByName (strAddr);
							qsoManager.logDebugMessage ("Extended verify for " + callsign + " returned " + resolvedAddr.toString());
						}
					}
					else if (responseLines.size() > 0) {						
						String strNotFound = responseLines.get (0).trim();
						if ("0".equals (strNotFound)) {
							qsoManager.logDebugMessage ("Extended verify for " + callsign + ": Not found");							
						}
					}					
				}
				
				catch (IOException e) {
					qsoManager.logDebugMessage ("Extended verify for " + callsign + " failed: " + e.toString());
				}
				
				finally {
					// Each close is attempted separately and close errors are ignored, so the
					// socket is always closed.
					if (outputStream != null) {
						try {
							outputStream.close();
						}
				        catch (IOException e) {}
					}
					
					if (inputStream != null) {
						try {
							inputStream.close();
						}
				        catch (IOException e) {}
					}			
					
					try {
						socket.close();
					}
					catch (IOException e) {}
				}
			}
			
			if (resolvedAddr == null) {
				resolvedAddr = provisionalAddress;
			}
			
			// create socket addresses
	  		controlSockAddr = new InetSocketAddress (resolvedAddr, AddrClient.DEFAULT_CONTROL_PORT);
	  		dataSockAddr = new InetSocketAddress (resolvedAddr, AddrClient.DEFAULT_DATA_PORT);

			return null;
		} // doInBackground();


		@Override
		protected void onPostExecute (Void param) {
			qsoManager.connectPeer (controlSockAddr, dataSockAddr, callsign);			
		}				
	}
}
