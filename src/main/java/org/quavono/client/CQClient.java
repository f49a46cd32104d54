/*
 * Singleton client for a web CQ service that registers this station as calling CQ, polls for a
 * matching station and cancels the call. loadPrefsFromSettings or the setters fill the
 * registration fields, callCQ posts them, and a successful reply sets fCQInProgress and starts a
 * timer that calls findCQ every CQ_FETCH_INTERVAL. A match stops the timer and reaches the
 * CQClientCallback through onCQMatch, while server and network errors go through onCQError;
 * cancelCQ stops polling and tells the server. All HTTP goes through one Volley RequestQueue built
 * by init, which fetchLanguagesList also uses to load the language list.
 */
package org.quavono.client;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.quavono.web.ITUPrefix;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQClient {

    /**
     * Created eagerly, but init must still run through getInstance before any request, because
     * requestQueue is built there.
     */
    private static CQClient sharedInstance = new CQClient();

    private boolean fInitialized = false;

    /**
     * One of the two methods is called for each fetchLanguagesList request, depending on whether
     * the reply parsed.
     */
    public interface JSONFetchStatus {
        public void onFetchComplete();
        public void onFetchError(String error);
    }

    /**
     * onCQNotRegistered is called instead of onCQError when the server reports that the callsign
     * is not registered for CQ.
     */
    public interface CQClientCallback {
        public void onCQNotRegistered();
        public void onCQError(String error);
        public void onCQMatch(String callsign, String ipAddress);
    }

    public static class Language {
        public String code;
        public String name;
    }

    String callsign;
    String password;
    String countryCode;
    /**
     * A null filter array is left out of the registration body, because org.json removes a key
     * whose value is null.
     */
    String[] acceptCountryCodes;
    /**
     * English until loadPrefsFromSettings or setAcceptLanguageCodes replaces it.
     */
    String[] acceptLanguageCodes = new String[] {"en"};
    String[] acceptNodeTypes;
    String internetAddress;
    String[] declineCallsigns;
    boolean fIsReachable;
    /**
     * True from a successful registration reply until a match or cancelCQ; errors leave it
     * unchanged.
     */
    boolean fCQInProgress;

    BasicNetwork network;

    RequestQueue requestQueue;
    List<Language> languageList;
    CQClientCallback clientCallback;
    Timer fetchTimer;

    /**
     * Used as both the delay before the first poll and the period between later polls.
     */
    private final static long CQ_FETCH_INTERVAL = 10000; // 10 seconds

    /**
     * A Context lets the first initialisation use a disk cache; once initialised, later calls
     * reuse the same queue and ignore the Context.
     */
    public static CQClient getInstance(Context context) {
        sharedInstance.init(context);
        return sharedInstance;
    }

    public static CQClient getInstance() {
        sharedInstance.init(null);
        return sharedInstance;
    }

    /**
     * Builds the request queue only once. Without a Context Volley gets a no-op cache; with one it
     * gets a 1 MB disk cache in the app's cache directory. Volley delivers responses on the main
     * thread by default.
     */
    public void init(Context context) {

        if (!fInitialized) {
            // Instantiate the cache
            Cache cache = new NoCache();
            if (context != null) {
                cache = new DiskBasedCache(context.getCacheDir(), 1024 * 1024); // 1MB cap
            }

            // Set up the network to use HttpURLConnection as the HTTP client.
            network = new BasicNetwork(new HurlStack());

            // Instantiate the RequestQueue with the cache and network. Start the queue.
            requestQueue = new RequestQueue(cache, network);
            requestQueue.start();

            fInitialized = true;
        }
    }

    /**
     * Call before callCQ so the registration reflects the current settings and proxy mode.
     */
    public void loadPrefsFromSettings(Config config) {

        callsign = config.myCall;
        password = config.password;
        countryCode = ITUPrefix.getInstance().countryCodeFromCallsign(config.myCall);
        acceptLanguageCodes = config.cqLanguageCodes;
        acceptCountryCodes = config.cqCountryCodes;
        acceptNodeTypes = config.cqNodeTypes;

        // No address from an earlier mode is kept when this one has none yet.
        internetAddress = null;
        // Direct mode is reachable and sends no address; a specific or public proxy is reachable
        // and advertises the selected proxy's address if one is chosen; every other mode is
        // unreachable and advertises the relay server's address if there is one.
        switch (config.configuredProxyMode) {
            case ELPROXY_TYPE_DIRECT:
                fIsReachable = true;
                break;
            case ELPROXY_TYPE_SPECIFIC:
            case ELPROXY_TYPE_PUBLIC:
                fIsReachable = true;
                if (QuavoNoApp.getInstance().proxyClient.selectedProxyAddress != null) {
                    internetAddress = QuavoNoApp.getInstance().proxyClient.selectedProxyAddress.getHostAddress();
                }
                break;
            default:
                fIsReachable = false;
                if (QuavoNoApp.getInstance().relayClient.getRelayServer() != null) {
                    internetAddress = QuavoNoApp.getInstance().relayClient.getRelayServer().getHostAddress();
                }
                break;
        }

        declineCallsigns = null;
        // Reads the recents stack from index 0 upward, skipping entries that start with an
        // asterisk and repeats, and stops at cqNumLastQSOsToSkip names. With a limit of 2 and
        // recents A, *B, A, C, D the list is A, C. A limit of 0 leaves it null, so no decline list
        // is sent.
        if (config.cqNumLastQSOsToSkip != 0) {
            List<String> tempList = new ArrayList<>();
            Stack<StationEntry> uniqueCallsignStack =  config.getRecentsList();
            if (uniqueCallsignStack != null) {
                for (int i = 0; i < uniqueCallsignStack.size() && tempList.size() < config.cqNumLastQSOsToSkip; i++) {
                    // This local variable hides the callsign field, which is not changed here.
                    String callsign = uniqueCallsignStack.get(i).callsign;
                    if (!callsign.startsWith("*")) {
                        if (!tempList.contains(callsign)) {
                            tempList.add(callsign);
                        }
                    }
                }
            }

            declineCallsigns = tempList.toArray(new String[0]);
        }

    }

    /**
     * Stops polling before notifying, so the timer starts no further find requests after a match.
     */
    void onCQMatch(String callsign, String ipAddress) {
        stopFetchTimer();

        fCQInProgress = false;

        if (clientCallback != null) {
            clientCallback.onCQMatch(callsign, ipAddress);
        }
    }

    /**
     * Errors are logged and forwarded only when a callback is set; polling and fCQInProgress are
     * left as they are, so a failed poll does not end the CQ.
     */
    void onCQError(String error) {

        if (clientCallback != null) {
            QuavoNoApp.getInstance().logMessage("onCQError: " + error);

            if ("Callsign not registered for CQ".equals(error)) {
                clientCallback.onCQNotRegistered();
            } else {
                clientCallback.onCQError(error);
            }
        }
    }

    public void fetchLanguagesList(final JSONFetchStatus statusCallback) {

        // Uses plain http on releases before API level 26 (Android 8.0) and https from then on;
        // the address is otherwise the same.
        String url = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? "https://www.cqlist.example/downloads/ISO-639-1-language.json".replace("https", "http") : "https://www.cqlist.example/downloads/ISO-639-1-language.json";

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    // The new list replaces the old one as parsing starts, so after a parse error
                    // it holds only the entries read before the failure.
                    languageList = new ArrayList<>();

                    for (int i=0; i<response.length(); i++) {
                        Language language = new Language();
                        language.code = response.getJSONObject(i).getString("code");
                        language.name = response.getJSONObject(i).getString("name");
                        languageList.add(language);
                    }

                    // Sorted by display name with String.compareTo, which is case-sensitive and
                    // ignores locale.
                    Collections.sort(languageList, new Comparator<Language>() {
                        @Override
                        public int compare(Language o1, Language o2) {
                            return o1.name.compareTo(o2.name);
                        }
                    });

                    statusCallback.onFetchComplete();
                } catch (JSONException e) {
                    statusCallback.onFetchError(e.toString());
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                statusCallback.onFetchError(error.toString());
            }
        });
        requestQueue.add(request);
    }

    /**
     * Only a reply without an error field counts as success: it marks the CQ in progress and
     * starts polling, while an error field, a null reply or a failed request goes to onCQError.
     */
    public void callCQ() {

        String url = "https://www.cqlist.example/cqqserver/cqq/register";

        JSONArray reqAcceptCountryCodes = null;
        if (acceptCountryCodes != null) {
            reqAcceptCountryCodes = new JSONArray();
            for (int i=0; i<acceptCountryCodes.length; i++) reqAcceptCountryCodes.put(acceptCountryCodes[i]);
        }

        JSONArray reqAcceptLanguageCodes = null;
        if (acceptLanguageCodes != null) {
            reqAcceptLanguageCodes = new JSONArray();
            for (int i=0; i<acceptLanguageCodes.length; i++) reqAcceptLanguageCodes.put(acceptLanguageCodes[i]);
        }

        JSONArray reqDeclineCallsigns = null;
        if (declineCallsigns != null) {
            reqDeclineCallsigns = new JSONArray();
            for (int i = 0; i < declineCallsigns.length; i++) reqDeclineCallsigns.put(declineCallsigns[i]);
        }

        JSONArray reqAcceptNodeTypes = null;
        if (acceptNodeTypes != null) {
            reqAcceptNodeTypes = new JSONArray();
            for (int i = 0; i < acceptNodeTypes.length; i++) reqAcceptNodeTypes.put(acceptNodeTypes[i]);
        }
        JSONObject jobj = new JSONObject();

        try {
            jobj.put("callsign", callsign);
            // This client always registers with node type U.
            jobj.put("nodeType", "U");
            jobj.put("internetAddress", internetAddress);
            jobj.put("countryCode", countryCode);
            jobj.put("isReachable", fIsReachable);
            jobj.put("acceptCountryCodes", reqAcceptCountryCodes);
            jobj.put("acceptLanguageCodes", reqAcceptLanguageCodes);
            jobj.put("declineCallsigns", reqDeclineCallsigns);
            jobj.put("acceptNodeTypes", reqAcceptNodeTypes);
        } catch (JSONException e) {
            onCQError(e.toString());
        }



        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jobj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    // With a null fallback, optString returns null when the key is absent, and
                    // that absence is what marks success.
                    String error = response.optString("error", null);

                    if (error != null) {
                        onCQError(error);
                    } else {
                        fCQInProgress = true;
                        startFetchTimer();
                    }

                } else {
                    onCQError("Missing response");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorStr = "CQ error";
                // For HTTP errors the response body, decoded with the platform default charset,
                // becomes the message, so server text such as the not-registered message can reach
                // onCQError; otherwise a generic message is used.
                if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                     errorStr = new String(error.networkResponse.data);
                }
                System.err.println(errorStr);
                onCQError(errorStr);
            }
        }) {
            // Every request to the CQ service carries the JSON content type and an auth header
            // built by getAuthToken.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("X-QuavoNo-Auth", getAuthToken());
                return params;
            }
        };

        requestQueue.add(request);
    }

    /**
     * Called on the timer's thread; it only enqueues a request, and the listener handles the
     * reply.
     */
    void findCQ() {

        String url = "https://www.cqlist.example/cqqserver/cqq/find";

        JSONObject jobj = new JSONObject();

        try {
            jobj.put("callsign", callsign);
        } catch (JSONException e) {
            onCQError(e.toString());
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jobj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String error = response.optString("error",null);
                if (error != null) {
                    // No match is the normal reply while waiting and is ignored so polling
                    // continues; other errors are reported.
                    if (!error.equals("No match")) {
                        onCQError(error);
                    }
                } else {
                    String matchedCallsign = response.optString("matchedCallsign",null);
                    String matchedInternetAddress = response.optString("matchedInternetAddress",null);
                    // Only a reply with both the matched callsign and its address counts as a
                    // match.
                    if (matchedCallsign != null && matchedInternetAddress != null) {
                        onCQMatch(matchedCallsign, matchedInternetAddress);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onCQError(error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("X-QuavoNo-Auth", getAuthToken());
                return params;
            }
        };

        requestQueue.add(request);
    }

    /**
     * Polling and the flag are cleared locally before the server is told, so local state changes
     * even if the cancel request fails; its reply and any error are ignored.
     */
    public void cancelCQ() {

        stopFetchTimer();
        fCQInProgress = false;

        String url = "https://www.cqlist.example/cqqserver/cqq/cancel";

        JSONObject jobj = new JSONObject();

        try {
            jobj.put("callsign", callsign);
        } catch (JSONException e) {
            onCQError(e.toString());
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jobj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("X-QuavoNo-Auth", getAuthToken());
                return params;
            }
        };

        requestQueue.add(request);
    }

    /**
     * Cancels any earlier timer first so at most one poll loop runs. The daemon timer calls findCQ
     * after 10 s and then every 10 s on its own thread.
     */
    private void startFetchTimer() {
        stopFetchTimer();
        fetchTimer = new Timer("CQFetchTimer", true /*isDaemon*/);
        fetchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                findCQ();
           }
        }, CQ_FETCH_INTERVAL, CQ_FETCH_INTERVAL);
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the reference is dropped and startFetchTimer
     * creates a new one.
     */
    private void stopFetchTimer() {
        if (fetchTimer != null) {
            fetchTimer.cancel();
            fetchTimer = null;
        }
    }

    /**
     * Returns the password's UTF-8 bytes in Base64 without line breaks, or an empty string when no
     * password is set.
     */
    private String getAuthToken() {
        String token = "";
        if (password != null) {
            try {
                token = Base64.encodeToString(password.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return token;
    }


    /**
     * Null until the first successful fetchLanguagesList reply.
     */
    public List<Language> getLanguageList() {
        return languageList;
    }

    public boolean isCQInProgress() {
        return fCQInProgress;
    }

    /**
     * This and the setters below override values from loadPrefsFromSettings until it runs again,
     * and take effect on the next request that uses them.
     */
    public void setAcceptCountryCodes(String[] acceptCountryCodes) {
        this.acceptCountryCodes = acceptCountryCodes;
    }

    public void setAcceptLanguageCodes(String[] acceptLanguageCodes) {
        this.acceptLanguageCodes = acceptLanguageCodes;
    }

    public void setCallsign(String callsign) {
        this.callsign = callsign;
    }

    public void setClientCallback(CQClientCallback clientCallback) {
        this.clientCallback = clientCallback;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDeclineCallsigns(String[] declineCallsigns) {
        this.declineCallsigns = declineCallsigns;
    }

    public void setInternetAddress(String internetAddress) {
        this.internetAddress = internetAddress;
    }


    public void setPassword(String password) {
        this.password = password;
    }

    public void setReachable(boolean reachable) {
        fIsReachable = reachable;
    }
}
