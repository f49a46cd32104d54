package org.quavono.web;

import android.content.Context;
import android.os.Build;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads and parses the file of ITU prefixes, for purposes of telling whether
 * a given station's callsign (really, the prefix portion of the callsign) is known,
 * and if so what country it belongs to.
 */
public class ITUPrefix {
	
	/**
	 * The arrays start empty, so every lookup gives -1, "[unresolved]" or a default until a fetch
	 * completes.
	 */
	private static ITUPrefix sharedInstance = new ITUPrefix();
	
	public static final String NO_COUNTRY_CODE = "XX";
	public static final String NO_CONTINENT = "X";
	
	public static final String ASIA = "Asia";
	public static final String EUROPE = "Europe";
	public static final String AFRICA = "Africa";
	public static final String NORTH_AMERICA = "North America";
	public static final String SOUTH_AMERICA = "South America";
	public static final String OCEANIA = "Oceania";

	/**
	 * These are static, so the queue is built only once and the first call picks the cache. If
	 * that call has no Context, NoCache stays even when later calls pass one.
	 */
	private static boolean fInitialized = false;
	private static RequestQueue requestQueue;
	
	public static int COUNTRY_ID_US;
	
	private static BasicNetwork network;

	private CountryItem[] m_aCountries;
	private PrefixDataItem[] m_aTopLevel;	

	public ITUPrefix() {
		// These instance variables must be created in the absence of any
		// other initialization, i.e. no Internet request necessary, so
		// that these can be used as soon as the app is launched.
		m_aCountries = new CountryItem[0];
		m_aTopLevel = new PrefixDataItem[0];
	}
	
	static class RawCountry {
		String sName;
		String sContinent;
		String sCode;
		String sPrefixes;
	}
	public interface FetchStatus {
		public void onFetchComplete();
		public void onFetchError(String s);
	}	
	
	public static ITUPrefix getInstance() {
		// NOTE - The "getInstance(Context)" initializes the Volley stuff if hasn't already 
		//        been done.  For this version we don't care about context; simply set it to null
		//        if not present.
		sharedInstance.init(null);
		return sharedInstance;
	}
	
	public static ITUPrefix getInstance(Context context) {
		sharedInstance.init(context);
		return sharedInstance;
	}
	
	private void init(Context context) {
		if(!fInitialized)
		{
			// For HTTP client/caching
			network = new BasicNetwork(new HurlStack());
			Cache cache = new NoCache();
			if(context != null)cache = new DiskBasedCache(context.getCacheDir(), 1024*1024);
			requestQueue = new RequestQueue(cache, network);
			requestQueue.start();			
			fInitialized = true;
		}
	}
	
	/**
	 * Fetches the list of prefix-to-country info from the server via
	 * an HTTP request and parses it into the data structure used internally.
	 * The callback is notified once the list has been built or the fetch fails.
	 */
	public void fetchCountriesList(final FetchStatus callback) {
		
		// On older OS versions the request is performed using http (port 80) instead
		// of https (port 443).
		String sURL = "https://www.quavono.org/downloads/intl_prefix.json";
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			sURL = sURL.replace("https", "http");
		}
		
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
				sURL, null, new Response.Listener<JSONObject>() {
			
			@Override
			public void onResponse(final JSONObject jsonObject) {				
				
				// Parse the JSON object by reading each of the JSON objects given
				// in the "prefixes" key.  Each row is a separate country.
				try {
					
					// A missing key or a wrong type throws JSONException, which is reported
					// through onFetchError. The existing lists stay in place because buildList is
					// not reached.
					JSONArray jsonArray = jsonObject.getJSONArray("prefixes");
					List<RawCountry> aTempList = new ArrayList<RawCountry>();
					
					// Go through the listed prefix items
					for(int x = 0; x < jsonArray.length(); x++) {
						RawCountry z = new RawCountry();
						z.sCode = jsonArray.getJSONObject(x).getString("code");
						z.sContinent = jsonArray.getJSONObject(x).getString("continent");
						z.sPrefixes = jsonArray.getJSONObject(x).getString("prefixes");
						z.sName = jsonArray.getJSONObject(x).getString("country");					
						aTempList.add(z);					
					}
					
					// Sort the array in alphabetical order so we have the countries in order of name
					Collections.sort(aTempList, new Comparator<RawCountry>() {
						@Override
						public int compare(final RawCountry z1, final RawCountry z2) {
							return z1.sName.compareTo(z2.sName);
						}
					});				
					
					// Post-fetch processing: build the lookup structures.
					buildList(aTempList);
					
					if(callback != null)callback.onFetchComplete();

				} catch (JSONException e) {
					if(callback != null)callback.onFetchError(e.toString());
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(callback != null)callback.onFetchError(error.toString());
			}
		});
		requestQueue.add(req);
	}
	
	private void buildList(List<RawCountry> aEntries) {
		// The list of countries must already be sorted in ascending alphabetical order
		// by the caller.

		final int nLevels = 3;  // The # of levels in the multi-tiered tree structure 
		final int nChildLevels = 2; // The # of levels that have children
		
		int nEntries = aEntries.size();
		// Both arrays are replaced, not merged, so a repeated fetch discards the previous tree.
		m_aCountries = new CountryItem[nEntries];
		// There are 36 slots because Character.getNumericValue gives 0..9 for digits and 10..35
		// for the letters A..Z in either case.
		m_aTopLevel = new PrefixDataItem[36];
		int nCountryID = 0;
		
		// Build up the list in memory for quick access later.
		for(int i=0; i<nEntries; i++) {
			
			RawCountry z = aEntries.get(i);
			String sCountry = z.sName;
			String sPrefixes = z.sPrefixes;			
			String sContinent = z.sContinent;
			String sCountryCode = z.sCode;
			
			// Parse the set of prefixes
			StringTokenizer st = new StringTokenizer(sPrefixes, ",");			
			
			// The prefixes text is read as "start,end" pairs. A trailing unpaired token is
			// dropped.
			while(st.hasMoreElements()) {
				
				String s1 = st.nextToken();
				if(!st.hasMoreElements())break;
				String s2 = st.nextToken();
				
				// Skip any prefix range that doesn't fit the tree
				if(!isPrefixInRange(s1, nLevels) || !isPrefixInRange(s2, nLevels))continue;
				
				// Construct the tree
				PrefixDataItem[] aNextLevel = m_aTopLevel;
				
				// At each level, the first empty slot from s1's character to s2's character gets a
				// node, and that same node is stored in every other empty slot up to s2's character.
				// A slot that is already filled is kept unchanged, so where ranges overlap the
				// country that sorts first keeps them; if all are filled, s1's node is reused.
				// Example: "AB0,AD9" gives one node in top slot 10 (A), one node shared by slots
				// 11..13 (B..D) below it, and one leaf shared by slots 0..9 beneath that.
				for(int y=0; y<nLevels; y++) {
					int nVal1 = Character.getNumericValue(s1.charAt(y));
					int nVal2 = Character.getNumericValue(s2.charAt(y));
					PrefixDataItem pd = aNextLevel[nVal1];
					while(nVal1 < nVal2 && aNextLevel[nVal1] != null)nVal1++;
					if(aNextLevel[nVal1] == null) {
						pd = new PrefixDataItem();
						aNextLevel[nVal1] = pd;
						while(++nVal1 <= nVal2)if(aNextLevel[nVal1] == null)aNextLevel[nVal1] = pd;
						
						if(y < nChildLevels) {
							pd.nCountryID = nCountryID;
							pd.aChildren = new PrefixDataItem[36];
						}
						else {
							pd.nCountryID = nCountryID;
							pd.aChildren = null;
						}
					}
					aNextLevel = pd.aChildren;
				}
			}
			
			// Add to the list
			CountryItem country = new CountryItem();
			country.sName = sCountry;
			country.sContinent = sContinent;
			country.sCode = sCountryCode;
			
			m_aCountries[nCountryID] = country;
			
			// Remember the ID assigned to the United States.
			if(sCountry.equals("United States")) { COUNTRY_ID_US = nCountryID; }
			
			nCountryID ++;
		}
	}
	
	/**
	 * Attempts to make a determination of country from a given callsign.
	 * Returns -1 if we can't find a match.  Okay to pass null
	 */
	public int countryIDFromCallsign(final String callsign) {
		// If the callsign starts with "*" ...
		if(callsign == null || callsign.length() == 0 || callsign.charAt(0) == '*')return -1;
		
		// Isolate the portion of the callsign which we are going to
		// try to resolve with.
		String sPrefix = null;
		// The prefix is everything before the first digit at index 1..3 that is followed by a
		// non-digit, so it is one to three characters long. "VK2ABC" gives "VK" and "9A1AA" gives
		// "9A". A digit at index 0 never splits.
		for(int i=1; i<callsign.length()-1 && i<4; i++) {
			if(isDigit(callsign.charAt(i)) && ! isDigit(callsign.charAt(i+1))) {
				// A numeric character followed by any character which is *not* a numeric
				// character represents a split point.
				sPrefix = callsign.substring(0, i);
				break;
			}
		}
		if(sPrefix == null)return -1;
		
		int nCountryID = -1;
		
		// Using the prefix string, try to resolve it to a known callsign
		// prefix.  If we can't, return -1.
		PrefixDataItem[] aNextLvl = m_aTopLevel;
		PrefixDataItem pd = null;
		// With at most three characters the walk never goes below the leaf level, where aChildren
		// is null. A shorter prefix stops at an upper node and returns the ID of the country that
		// created it.
		for(int i=0; i<sPrefix.length(); i++) {
			char c = sPrefix.charAt(i);
			int n = Character.getNumericValue(c);
			if(n < 0 || n >= aNextLvl.length)return -1;
			pd = aNextLvl[n];
			if(pd == null) return -1;
			aNextLvl = pd.aChildren;
		}
		if(pd != null)nCountryID = pd.nCountryID;
		
		return nCountryID;
	}
	
	/**
	 * Returns the name of the country corresponding to the given id.
	 */
	public String countryName(int nID) {
		if(nID < 0 || nID >= m_aCountries.length) {
			return "[unresolved]";
		}
		return m_aCountries[nID].sName;
	}
	
	/**
	 * Returns the continent name of the country corresponding to the given id.
	 */
	public String continent(int nID) {
		if(nID < 0 || nID >= m_aCountries.length) {
			return NO_CONTINENT;
		}
		return continentNameFromCode(m_aCountries[nID].sContinent);
	}
	
	/**
	 * Unknown codes give "Unknown", unlike the NO_CONTINENT result for an unknown ID.
	 */
	private String continentNameFromCode(String sCode) {
		if(sCode.equals("A"))return ASIA;
		if(sCode.equals("F"))return AFRICA;
		if(sCode.equals("N"))return NORTH_AMERICA;
		if(sCode.equals("S"))return SOUTH_AMERICA;
		if(sCode.equals("E"))return EUROPE;
		if(sCode.equals("O"))return OCEANIA;
		return "Unknown";
	}	
	
	/**
	 * Returns the country code for the given country ID.
	 */
	public String countryCode(int nID) {
		if(nID < 0 || nID >= m_aCountries.length) {
			return NO_COUNTRY_CODE;
		}
		return m_aCountries[nID].sCode;
	}	
	
	public int callAreaFromCallsign(final String sCallsign) {
		// Returns the value of the last digit in the callsign (the call area),
		// ignoring the first character.  Returns -1 if there is none.

		int nRet = -1;
		
		// The loop stops before index 0, so a leading digit is ignored. n - 48 turns '0'..'9' into
		// 0..9.
		for(int i=sCallsign.length()-1; i>0; i--) {
			int n = sCallsign.charAt(i);
			if(Character.isDigit((char)n)) {
				nRet = n - 48;
				break;
			}
		}
		
		return nRet;
	}
	
	public String resolveContinentName(final String sName) {
		if(sName.equals(ASIA))return ASIA;
		if(sName.equals(EUROPE))return EUROPE;
		if(sName.equals(AFRICA))return AFRICA;
		if(sName.equals(NORTH_AMERICA))return NORTH_AMERICA;
		if(sName.equals(SOUTH_AMERICA))return SOUTH_AMERICA;
		if(sName.equals(OCEANIA))return OCEANIA;
		return NO_CONTINENT;
	}
	
	public String countryNameFromCallsign(String sCallsign) {
		int nID = countryIDFromCallsign(sCallsign);
		return countryName(nID);
	}	
	
	public String continentFromCallsign(final String sCallsign) {
		int nID = countryIDFromCallsign(sCallsign);
		return continent(nID);
	}
	
	public String countryCodeFromCallsign(final String sCallsign) {
		int nID = countryIDFromCallsign(sCallsign);
		return countryCode(nID);
	}	
	
	/**
	 * Accepts upper case only. The forms are one or two letters, a digit, then 1-4 letters
	 * ("W1AW"); a letter and two digits before the letters; or a digit, letter, digit before the
	 * letters. Each may end in "-L" or "-R". Also accepted are 2-8 letters, digits, '-' or '_'
	 * between asterisks.
	 */
	public static boolean testCallsign(String sCallsign) {
		// Test the callsign with a regular expression
		boolean isValidCallsign = false;
		String sCallsignExp1 = "^[A-Z]{1,2}\\d[A-Z]{1,4}(-L|-R)?$";
		isValidCallsign = sCallsign.matches(sCallsignExp1);
		
		if(!isValidCallsign) {
			String sCallsignExp2 = "^[A-Z]\\d\\d[A-Z]{1,4}(-L|-R)?$";
			isValidCallsign = sCallsign.matches(sCallsignExp2);
		}
		
		if(!isValidCallsign) {
			String sCallsignExp3 = "^\\d[A-Z]\\d[A-Z]{1,4}(-L|-R)?$";
			isValidCallsign = sCallsign.matches(sCallsignExp3);
		}
		
		if(!isValidCallsign) {
			String sCallsignExp4 = "^\\*[A-Z0-9\\-\\_]{2,8}\\*$";
			isValidCallsign = sCallsign.matches(sCallsignExp4);
		}
		
		return isValidCallsign;		
	}
	
	public String textCharsetForCallsign(final String sCallsign) {
		return textCharsetForCountry(countryIDFromCallsign(sCallsign));
	}
	
	/**
	 * An unknown ID yields "[unresolved]", which matches no name, so ISO-8859-1 is returned.
	 */
	public String textCharsetForCountry(int nID) {
		String sCountryName = countryName(nID);
		
		if(sCountryName != null) {
			if(sCountryName.equals("China") || sCountryName.equals("Singapore")) {
				return "HZ-GB-2312";
			}
			if(sCountryName.equals("Taiwan") || sCountryName.equals("Hong Kong")) {
				return "Big5";
			}
			if(sCountryName.equals("South Korea")) {
				return "EUC-KR";
			}
			if(sCountryName.equals("Japan")) {
				return "Shift_JIS";
			}
			if(sCountryName.equals("Thailand")) {
				return "TIS-620";
			}
			if(sCountryName.equals("Saudi Arabia")) {
				return "windows-1256";
			}
			if(sCountryName.equals("Russian Fed.")) {
				return "KOI8-R";
			}
		}
		return "ISO-8859-1";
	}
	
	/**
	 * Shorter strings are rejected, so charAt in buildList cannot run past the end.
	 */
	private static boolean isPrefixInRange(String s, int nLevels) {
		if(s.length() < nLevels)return false;
		for(int i=0; i<nLevels; i++) {
			int n = Character.getNumericValue(s.charAt(i));
			if(n < 0 || n >= 36)return false;
		}
		return true;
	}
	
	/**
	 * Only ASCII '0'..'9' count, unlike Character.isDigit.
	 */
	private static boolean isDigit(char c) {
		return (c == '0' || c == '1' || c == '2' || c == '3' || c == '4' ||
			c == '5' || c == '6' || c == '7' || c == '8' || c == '9');
	}
	
	/**
	 * Retrieves the stored array of all country items.
	 */
	public CountryItem[] getAllCountryItems() {
		// This is the live array, not a copy.
		return m_aCountries;
	}
	
	public static class CountryItem {
		public String sName;
		public String sContinent;
		public String sCode;
	}
	static class PrefixDataItem {
		char cStart;
		int nCountryID;
		PrefixDataItem[] aChildren;
	}
}
