/*
 * Shows and edits the app's settings screen. It fills each preference summary from the running
 * service's Config and attaches one change listener per preference to refresh its summary. The
 * activity registers itself as a shared-preferences listener in onResume and unregisters in
 * onPause, so saved changes reach the service only while the screen is in front.
 * onSharedPreferenceChanged copies each changed key into the service's configuration and may set
 * fRestartOnExit; onPause then restarts the service once, after the user leaves the screen.
 */
package org.quavono.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.Set;

import org.quavono.client.Config;

public class ActivityPreferences extends PreferenceActivity implements
		android.content.SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Log gating: WARN is on for LOGLEVEL 1 or more and DEBUG for 2 or more, so LOGLEVEL 2 turns
	 * on both.
	 */
	public static int LOGLEVEL = QuavoNo.LOGLEVEL;
	public static boolean WARN = LOGLEVEL > 0;
	public static boolean DEBUG = LOGLEVEL > 1;

	/**
	 * Accepted range for the proxy port preference; the port listener enforces both bounds
	 * inclusively.
	 */
	static final int MIN_PROXY_PORT = 80;
	static final int MAX_PROXY_PORT = 65535;
    private static final String TAG = "ActivityPreferences";
    
	/**
	 * Set by onSharedPreferenceChanged when a change needs the service restarted, read in onPause,
	 * and cleared in onResume so each visit starts without a pending restart.
	 */
	boolean fRestartOnExit = false;
	
	// Called when the activity is first created.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    addPreferencesFromResource(R.xml.echolinkoptions);
	    
	    // Only applied when an app instance exists; otherwise the activity keeps its default
	    // volume stream.
	    QuavoNoAppAndroid app = QuavoNoAppAndroid.getInstance();
	    if (app != null)
	    	app.setVolumeControlStreamForActivity(this);
	}
	
	public void onResume() {
		super.onResume();
	    if (DEBUG)
	    	Log.d(TAG, "onResume()");
	    
	    fRestartOnExit = false;
	    
	    // The whole setup, including listener registration, is skipped when no service is running,
	    // so onPause must tolerate never having registered.
	    QuavoNoService service = QuavoNo.getService();
	    if (null == service)
	    	// Without the service there is nothing to show or listen to
	    	return;

	    Config config = service.getConfig();
	    final Preference callsignPref = findPreference("myCall");
	    final Preference locationPref = findPreference("location");
	    final Preference namePref = findPreference("name");
	    final Preference networkPref = findPreference("proxy_mode_int");
	    final Preference proxyPref = findPreference("proxySettings");
	    final Preference micGainPref = findPreference("mic_gain_int");
	    final Preference versionPref = findPreference("version");
	    final Preference audioStreamPref = findPreference("audio_stream");
	    final Preference proxyHostPref = findPreference("proxyHost");
	    final Preference proxyPortPref = findPreference("proxyPortNum");
	    final Preference textCodePagePref = findPreference("text_code_page");
	    final Preference cqNodeTypesPref = findPreference("cq_node_types");
	    final Preference cqCountryCodesPref = findPreference("cq_countries");
	    final Preference cqLanguageCodesPref = findPreference("cq_languages");
	    
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);

	    // Summaries are filled only when a Config exists; the change listeners below are attached
	    // either way.
	    if (null != config)
	    {
		    callsignPref.setSummary(config.getMyCall());
		    
		    locationPref.setSummary(config.getLocation());
		    
		    namePref.setSummary(config.getName());
		    
		    micGainPref.setSummary(Config.getNameForMicGainShift(config.getMicGainShift()));
		    
		    audioStreamPref.setSummary(Config.getNameForAudioStream(config.getAudioStream()));

		    if (DEBUG)
		    	Log.d(TAG, "config.getConfiguredProxyMode() == " + config.getConfiguredProxyMode().toString());
		    networkPref.setSummary(Config.getNameForProxyType(config.getConfiguredProxyMode()));
		    
		    // The proxy details screen can only be opened in the specific-proxy mode; the network
		    // listener keeps this in step when the mode changes.
		    proxyPref.setEnabled(config.getConfiguredProxyMode() == Config.eProxyType.ELPROXY_TYPE_SPECIFIC);

		    if (null != config.getProxy())
		    	proxyHostPref.setSummary(config.getProxy());

		    proxyPortPref.setSummary(Integer.toString(config.getProxyPort()));
		    
		    versionPref.setSummary(service.getAppVersion());
		    
		    //Default to ISO-8859-1 encoding
		    textCodePagePref.setSummary(prefs.getString("text_code_page", "ISO-8859-1"));
		    
		    cqNodeTypesPref.setSummary(config.getCqNodeTypes().length + " selected");
		}
	    
	    // Shows the callsign as it will be stored, with any suffix stripped, matching what
	    // onSharedPreferenceChanged writes to the Config.
	    callsignPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				String strValue = QuavoNoAppAndroid.stripCallsignSuffix(newValue.toString());
				
				callsignPref.setSummary(strValue);
				// Each listener invalidates the list so the new summary is redrawn at once.
				ActivityPreferences.this.getListView().invalidate();
				
				return true;
			}    	
	    });
	    
	    locationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				locationPref.setSummary(newValue.toString());
				
				ActivityPreferences.this.getListView().invalidate();
				return true;
			}    	
	    });
	    
	    namePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				namePref.setSummary(newValue.toString());
				ActivityPreferences.this.getListView().invalidate();
				return true;
			}    	
	    });

	    networkPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				// The list value arrives as a string holding the mode number, which is mapped to a
				// proxy type for both the summary and the enabled state.
				int nMode = Integer.parseInt(newValue.toString());
				networkPref.setSummary(Config.getNameForProxyType(Config.getProxyTypeForInt(nMode)));
				
				proxyPref.setEnabled(Config.getProxyTypeForInt(nMode) == Config.eProxyType.ELPROXY_TYPE_SPECIFIC);
				
				ActivityPreferences.this.getListView().invalidate();
				return true;
			}    	
	    });
	    
	    proxyHostPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				proxyHostPref.setSummary(newValue.toString());
				ActivityPreferences.this.getListView().invalidate();
				return true;
			}    	
	    });
	    
	    proxyPortPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				int nPort = 0;
				
				// nPort stays 0 when the value is null or not a number, e.g. "abc", so such input
				// falls outside the range and is refused.
				if (null != newValue)
				{
					try
					{
						nPort = Integer.parseInt(newValue.toString());
					}
					catch (NumberFormatException e)
					{
					}
				}
				
				// Inclusive range: "80" and "8080" pass, "79" and "65536" are refused.
				if ((nPort >= MIN_PROXY_PORT) && (nPort <= MAX_PROXY_PORT))
				{
					proxyPortPref.setSummary(newValue.toString());
					ActivityPreferences.this.getListView().invalidate();
					return true;
				}
				else
				{
					Toast.makeText(getApplicationContext(), "The Port value must be between "
							+ ActivityPreferences.MIN_PROXY_PORT + " and " 
							+ ActivityPreferences.MAX_PROXY_PORT, Toast.LENGTH_LONG).show();
				}
				
				// Returning false rejects the edit, so the stored port and its summary keep their
				// previous value after the toast.
				return false;
			}    	
	    });
	    

	    micGainPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				int nGainShift = Integer.parseInt(newValue.toString());
				micGainPref.setSummary(Config.getNameForMicGainShift(nGainShift));
				ActivityPreferences.this.getListView().invalidate();
				return true;
			}    	
	    });
	    

	    audioStreamPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				audioStreamPref.setSummary(Config.getNameForAudioStream(newValue.toString()));
				ActivityPreferences.this.getListView().invalidate();
				return true;
			}    	
	    });
	    

	    textCodePagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				String strValue = newValue.toString();
				textCodePagePref.setSummary(strValue);
				ActivityPreferences.this.getListView().invalidate();
				
				return true;
			}    	
	    });

	    cqNodeTypesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				Set<String> strSet = (Set<String>)newValue;
				// Both an empty selection and all three types show the same summary, since either
				// means every node type.
				if ((strSet.size() == 0) || (strSet.size() == 3))
					cqNodeTypesPref.setSummary("All node types accepted");
				else
					cqNodeTypesPref.setSummary(strSet.size() + " selected");
				// send in modified types (empty = ALL)
				if (strSet.size() == 0)
				{
					strSet.add("U");
					strSet.add("L");
					strSet.add("R");
				}
				
				ActivityPreferences.this.getListView().invalidate();
				return true;
			}    	
	    });

	    cqCountryCodesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				String strValue = newValue.toString();
				cqCountryCodesPref.setSummary(strValue);
				ActivityPreferences.this.getListView().invalidate();
				
				return true;
			}    	
	    });

	    cqLanguageCodesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				String strValue = newValue.toString();
				cqLanguageCodesPref.setSummary(strValue);
				ActivityPreferences.this.getListView().invalidate();
				
				return true;
			}    	
	    });
		
	    // Paired with the unregister call in onPause; this is what routes saved changes to
	    // onSharedPreferenceChanged.
	    PreferenceManager.getDefaultSharedPreferences(service)
	    	.registerOnSharedPreferenceChangeListener(this);

	}
	
	public void onStart() {
	    super.onStart();
	    if (DEBUG)
	    	Log.d(TAG, "onStart()");
	}
	
	public void onStop() {
	    super.onStop();
	    if (DEBUG)
	    	Log.d(TAG, "onStop()");
	}
	
	public void onPause() {
		super.onPause();
	    if (DEBUG)
	    	Log.d(TAG, "onPause()");
	    
	    // The service's restart only happens while it still exists; a pending restart is otherwise
	    // dropped.
	    QuavoNoService service = QuavoNo.getService();
	    if (service != null)
	    {
		    PreferenceManager.getDefaultSharedPreferences(service)
	    		.unregisterOnSharedPreferenceChangeListener(this);
	
		    if (fRestartOnExit)
		    {
		    	service.restart();
		    }
	    }
	}
	
	/**
	 * Runs after a preference is saved. Most branches push the change into the service and mark a
	 * restart; keys not named here only get refreshConfig, with no restart.
	 */
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		if (DEBUG)
	    	Log.d(TAG, "onSharedPreferenceChanged: " + key);
		final QuavoNoService service = QuavoNo.getService();
		
		final Config config = service.getConfig();
		   
		if (key.equals("myCall"))
		{
			String tempIDS = preferences.getString(key, "");
			String strWithoutSuffix = QuavoNoAppAndroid.stripCallsignSuffix(tempIDS);
			if (DEBUG)
				Log.d(TAG, "Callsign being changed to " + strWithoutSuffix);
			
			//Hang the phone up if we're changing the callsign and we're logged in!
			service.disconnect();
			
			config.setMyCall(strWithoutSuffix);
			
			//Clear the password because it may not be associated with the callsign that was changed
			config.setPassword(null);

		    service.setConfig(config);

			fRestartOnExit = true;
		}
		else if (key.equals("location"))
		{
			fRestartOnExit = true;
			
			config.setlLocationFree(preferences.getString(key, ""));
		    service.setConfig(config);
		}
		else if (key.equals("proxy_mode_int"))
		{
			// The list value is a numeric string, parsed and mapped to a proxy type before the
			// config is refreshed.
			int nTemp = Integer.parseInt(preferences.getString(key, ""));
			
			if (DEBUG)
				Log.d(TAG, "new proxy_mode_int value is " + nTemp);
			
			config.setConfiguredProxyMode(Config.getProxyTypeForInt(nTemp));
			
			service.refreshConfig();
			
			fRestartOnExit = true;
		}
		else if (key.equals("proxyHost") || key.equals("proxyPortNum") || key.equals("proxyPassword"))
		{
			service.refreshConfig();
			
			fRestartOnExit = true;
		}
		else if (key.equals("audio_stream"))
		{
			service.refreshConfig();
			
			fRestartOnExit = true;
		}
		else if (key.equals("text_code_page"))
		{
			//Nothing to do here
		}
		else if (key.equals("pttBluetooth")
			|| key.equals("pttButton"))
		{
			// Button settings change how push-to-talk is handled, so the controls are rebuilt from
			// preferences instead of touching the Config.
			QuavoNo.getSingleton().setUpPTTControlsAccordingToPreferences();
		}
		else
		{
			service.refreshConfig();
		}
	}
}
