/*
 * Keeps an ordered list of peers, each identified by a callsign, and answers lookups by callsign
 * or socket address. add inserts a new peer, or refreshes the entry that already has that
 * callsign, so a callsign appears at most once when entries come only through add. iSpeaker and
 * iPeer are positions in peerList, so they depend on list order: deletePeer shifts iSpeaker, and
 * iteration starts with getFirstPeer before getNextPeer. Most lookups treat a null list as empty.
 */
package org.quavono.client;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

public class PeerList {

	List<Peer> peerList = new ArrayList<>();
	Peer attemptedPeer;
	
	int displayOffset;
	int maxOnScreen;
	/**
	 * Position of the current speaker in peerList, or -1 when there is none.
	 */
	int iSpeaker = -1;
	/**
	 * Iteration cursor used by getFirstPeer and getNextPeer; -1 means no iteration is running.
	 */
	int iPeer;

	int getNumPeers() {
		return (peerList == null) ? 0 : peerList.size();
	}
	
	
	/**
	 * The first word of name becomes the callsign and the rest the display name, e.g. "K1ABC John
	 * Smith" gives "K1ABC" and "John Smith". An existing peer keeps its stored name, but its
	 * addresses, timestamps and capability flags are reset.
	 */
	Peer add(String name, InetSocketAddress controlSockAddr, InetSocketAddress dataSockAddr, String hostname) {
		String nameSplit[] = splitName(name);
		String callsign = nameSplit[0];
		String nameRegular = nameSplit[1];		

		Peer peer = getPeerByCallsign(callsign);
		if (peer == null) {
			peer = new Peer();
			peer.callsign = callsign;
			peer.name = nameRegular;
			peer.hostname = hostname;
			peer.controlSockAddress = controlSockAddr;
			peer.dataSockAddress = dataSockAddr;
			peer.timeLastKeepAlive = System.currentTimeMillis();
			peer.timeConnect       = System.currentTimeMillis();
			peer.supportsSSRC = false;
			peer.supportsBYE = false;
			
			peerList.add(peer);
		} else {
			peer.hostname = hostname;
			peer.controlSockAddress = controlSockAddr;
			peer.dataSockAddress = dataSockAddr;
			peer.timeLastKeepAlive = System.currentTimeMillis();
			peer.timeConnect       = System.currentTimeMillis();
			peer.supportsSSRC = false;
			peer.supportsBYE = false;
		}

		return peer;
	}

	/**
	 * Removes at most one peer, the first whose control or data address equals addr. Its index is
	 * read before removal so iSpeaker can be shifted, e.g. speaker 3 with index 1 removed becomes
	 * 2.
	 */
	void deletePeer(InetSocketAddress addr) {
		
		if (peerList != null) {
			for (Iterator <Peer> it = peerList.iterator(); it.hasNext(); ) {
				Peer p = it.next();
				if (p.controlSockAddress.equals(addr) || p.dataSockAddress.equals(addr))  {
					int i = peerList.indexOf(p);
					try {
						it.remove();
						// The speaker index follows its peer; it is -1 once that peer is gone.
						iSpeaker = (i == iSpeaker) ? -1 : (i < iSpeaker ? iSpeaker - 1 : iSpeaker);
					} catch (ConcurrentModificationException e) {
						// ignored: the list was changed concurrently
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Returns the first peer that matches, in list order.
	 */
	Peer  getPeerByAddress(InetSocketAddress addr) {
		if (peerList != null) {
			for (Peer p : peerList) {
				if (p.matchesAddress(addr)) {
					return p;
				}
			}
		}
		return null;
	}

	Peer getPeerByCallsign(String callsign) {
		if (peerList != null) {
			for (Peer peer : peerList) {
				if (peer.callsign.equals(callsign)) {
					return peer;
				}
			}
		}
		return null;
	}

	boolean isPeerByAddress(InetSocketAddress addr) {
		return (getPeerByAddress(addr) != null);
	}

	boolean isPeerByCallsign(String callsign) {
		return (getPeerByCallsign(callsign) != null);
	}

	
	boolean isConferenceServerByAddress(InetSocketAddress addr) {
		return false;
	}
	
	boolean isConferenceServerByName(String name) {
		return false;
	}

	boolean isConferenceServer(String name) {
		return false;
	}
	
	Peer getPeerSpeaking() {
		if (peerList != null && iSpeaker != -1) {
			return peerList.get(iSpeaker);
		}
		return null;
	}
	
	/**
	 * Compares only control addresses, and clears the speaker when no peer matches.
	 */
	void setPeerSpeaking(InetSocketAddress addr) {

		iSpeaker = -1;
		for (int i = 0; i < peerList.size(); i++) {
			Peer p = peerList.get(i);
			if (p.controlSockAddress.equals(addr)) {
				iSpeaker = i;
				break;
			}
		}
	}
	

	
	/**
	 * Starts an iteration; call getNextPeer repeatedly until it returns null.
	 */
	Peer getFirstPeer() {

		iPeer = -1;
		if (peerList != null && peerList.size() > 0) {
			iPeer = 0;
			return peerList.get(iPeer);
		}
		return null;
	}

	/**
	 * Does nothing unless getFirstPeer found a peer. Past the end the cursor keeps growing, so
	 * later calls also return null.
	 */
	Peer getNextPeer() {
		if (peerList != null) {
			if (iPeer >= 0) {
				iPeer++;
				if (iPeer < peerList.size()) {
					return peerList.get(iPeer);
				}
			}
		}
		return null;
	}

	Peer getLastPeer() {
		if (peerList != null) {
			int end = peerList.size() - 1;
			if  (end >= 0) {
				return peerList.get(end);
			}
		}
		return null;
	}



	void updateKeepAlive(InetSocketAddress addr) {

		Peer p = getPeerByAddress(addr);
		if (p != null) {
			p.timeLastKeepAlive = System.currentTimeMillis();
		}
	}

	boolean isConnectedToConference() {

		if (peerList != null) {
			for (Peer p : peerList) {
				if (isConferenceServerByAddress(p.controlSockAddress)) {
					return true;
				}
			}
		}
		return false;
	}

	String getStationListDisplay() {
		return "StationListDisplay";
	}

	/**
	 * Joins callsigns with ", ", e.g. A, B, C gives "A, B, C"; an empty list gives "".
	 */
	String getPeerListAsString()  {
		int len  = peerList.size();
		
		if (len > 0) {
			StringBuffer sb = new StringBuffer();
		
			sb.append(peerList.get(0).callsign);
			for (int i = 1; i < len; i++) {
				sb.append(", ").append(peerList.get(i).callsign);
			}
			return sb.toString();
		}
		return "";
	}
	
	
    /**
     * Splits at the first space and trims both parts, so "K1ABC  Bob" gives "K1ABC" and "Bob";
     * without a space the whole string is the callsign, untrimmed, with an empty name.
     */
    public static String[]      splitName(String combinedName) {

    	int pos = combinedName.indexOf(" ");
    	if (pos == -1) {
    		return new String[] { combinedName, "" };
    	}
    	
    	return new String[] { combinedName.substring(0,  pos).trim(), combinedName.substring(pos + 1).trim() };
	}


	public Peer getAttemptedPeer() {
		return attemptedPeer;
	}
	public int getDisplayOffset() {
		return displayOffset;
	}
	public int getMaxOnScreen() {
		return maxOnScreen;
	}
	public List<Peer> getPeerList() {
		return peerList;
	}
	public int getSpeaker() {
		return iSpeaker;
	}
	public void setAttemptedPeer(Peer attemptedPeer) {
		this.attemptedPeer = attemptedPeer;
	}
	public void setDisplayOffset(int displayOffset) {
		this.displayOffset = displayOffset;
	}
	public void setMaxOnScreen(int maxOnScreen) {
		this.maxOnScreen = maxOnScreen;
	}
	/**
	 * iSpeaker and iPeer are left as they are, so they now index into the new list.
	 */
	public void setPeerList(List<Peer> peerList) {
		this.peerList = peerList;
	}
	public void setSpeaker(int speaker) {
		this.iSpeaker = speaker;
	}
}
