package org.quavono.client;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds information about a station on the Quavono network.
 */
public class StationEntry {
	public enum eNodeType {NODE_TYPE_USER, NODE_TYPE_SYSOP, NODE_TYPE_REPEATER, NODE_TYPE_CONFERENCE};
	
	/**
	 * Equality uses callsign alone. Other fields, such as status or location, are ignored.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof StationEntry))
			return false;
		return callsign.equals(((StationEntry)other).callsign);
	}

	@Override
	public int hashCode() {
		return callsign.hashCode();
	}

	/** Callsign, with -L or -R if sysop or repeater */
	public String callsign;
	/** Node number */
	public int nodeNum;
	/** Socket for RTP control packets */
	public InetSocketAddress controlSockAddress;
	/** Socket for RTP data packets */
	public InetSocketAddress dataSockAddress;
	/** Time string */
	public String timeString;
	/** Timestamp of last update */
	public long lastUpdate;
	/** Location text */
	public String location;
	/** Text status */
	public String status; 
	/** Call area */
	public int callArea;
	/** Continent Name */
	public String continentName;
	/** Country ID */
	public int countryID;
	/** Country name */
	public String countryName;
	// text character set of location
	public String textCharset;
	
	/**
	 * "-L" is tested before "-R" and before the "*...*" check. A lone "*" counts as a conference,
	 * since it both starts and ends with "*". A null callsign is a user.
	 */
	public static eNodeType getNodeType(String callsign) {
		if (callsign == null)
			return eNodeType.NODE_TYPE_USER;
		if (callsign.endsWith("-L")) {
			return eNodeType.NODE_TYPE_SYSOP;
		} else if (callsign.endsWith("-R")) {
			return eNodeType.NODE_TYPE_REPEATER;
		} else if (callsign.startsWith("*") && callsign.endsWith("*")) {
			return eNodeType.NODE_TYPE_CONFERENCE;
		} else {
			return eNodeType.NODE_TYPE_USER;
		}
	}
	
	/**
	 * Entries with a null callsign or location are skipped, so the result can be shorter than the
	 * input, or empty. Each map holds just "callsign" and "location".
	 */
	public static Map<String, String>[] toArrayOfDicts(StationEntry[] list) {
		ArrayList<HashMap<String, String>> filteredList = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < list.length; i++) {
			StationEntry se = list[i];
			if (se.callsign == null || se.location == null)
				continue;
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("callsign", se.callsign);
			map.put("location", se.location);
			filteredList.add(map);
		}
		return (HashMap<String, String>[])filteredList.toArray(new HashMap[filteredList.size()]);
	}
	
	public boolean isBusy() {
		// Exact, case-sensitive match. A null status is not busy.
		return "BUSY".equals(status);
	}
}
