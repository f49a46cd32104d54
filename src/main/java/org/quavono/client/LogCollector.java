/*
 * Sends usage events as JSON POSTs through a Volley request queue that is created and started only
 * once. logEvent calls init first. It then records how the client reaches the network (direct,
 * proxy or relay, plus the selected address when there is one) and hands the rest to a daemon
 * thread. In direct mode that thread asks AddrClient for the external address and queues a GET for
 * its traits, and sendLogCollect runs later from that request's response or error listener. In the
 * other modes sendLogCollect runs at once. sendLogCollect builds application, event, device, time,
 * network and platform objects into one body and queues the POST; a failure is only printed to
 * standard error.
 */
package org.quavono.client;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LogCollector
{

	/**
	 * Set once init has built and started the queue, so later init calls do nothing and every
	 * request shares one queue.
	 */
	boolean fInitialized;
	/**
	 * Shared by the traits GET and the log POST; init must have run before either add call.
	 */
	RequestQueue requestQueue;
	BasicNetwork network;

	public LogCollector()
	{
		fInitialized = false;
	}
	
	/**
	 * Builds the queue over HttpURLConnection (HurlStack) with NoCache, so no response is stored
	 * or reused; start() launches the dispatcher threads, without which queued requests would
	 * never run.
	 */
	public void init()
	{
		if (!fInitialized)
		{
			network = new BasicNetwork(new HurlStack());
			requestQueue = new RequestQueue(new NoCache(), network);
			requestQueue.start();
			
			fInitialized = true;
		}
	}
	
	/**
	 * Returns as soon as the worker thread is started, so the caller never learns whether the post
	 * succeeded; a null peerCallsign or eventInfo is simply left out of the event object.
	 */
	public void logEvent(Config config, final String eventType, final String eventInfo, final String peerCallsign)
	{
		init();
		
		// Gather and send information as a JSON POST to the log collector
		final String callsign = config.myCall;
		final String proxyMode;
		String proxyAddress = null;
		
		// Every mode besides the three named here falls to the default branch and is reported as
		// "relay".
		switch (config.configuredProxyMode)
		{
		case ELPROXY_TYPE_DIRECT:
			proxyMode = "direct";
			break;
		case ELPROXY_TYPE_SPECIFIC:
		case ELPROXY_TYPE_PUBLIC:
			proxyMode = "proxy";
			// login-addr is set only when a proxy address has been selected; getHostAddress gives
			// the IP as text.
			if (QuavoNoApp.getInstance().proxyClient.selectedProxyAddress != null)
			{
				proxyAddress = QuavoNoApp.getInstance().proxyClient.selectedProxyAddress.getHostAddress();
			}
			break;
		default:
			proxyMode = "relay";
			if (QuavoNoApp.getInstance().relayClient.getRelayServer() != null)
			{
				proxyAddress = QuavoNoApp.getInstance().relayClient.getRelayServer().getHostAddress();
			}
			break;
		}

		// Captured by the worker and by the GET listeners, which may add external-addr, carrier
		// and type before sendLogCollect nests it in the body.
		final JSONObject network = new JSONObject();
		
		try
		{
			network.put("mode", proxyMode);
			if (proxyAddress != null)
			{
				network.put("login-addr", proxyAddress);
			}
		}
		
		catch (JSONException e)
		{
		}
			
		// Via proxy or relay, post right away. In direct mode, resolve the external (WAN) IP address
		// using AddrClient and look up its traits on the server first.

		final Runnable task = new Runnable()
		{
			public void run()
			{
				try
				{
					String uri;
					switch (proxyMode)
					{
					case "direct":
						// Runs on the worker thread, so the address lookup does not hold up the
						// caller of logEvent.
						String extAddr = AddrClient.requestExternalAddress();
						network.put("external-addr", extAddr);
						
						// Get ISP and connection type of the external address
						uri = "https://www.netlog.example/NetworkTest?fn=info&ip=" + extAddr;

						// replace changes every "https" in the string, which here is only the
						// scheme, so the request goes out over plain http.
						if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
						{
							// Prior to API 26, fall back to http.
							uri = uri.replace("https", "http");
						}
				        
						// Response is a JSON object
						JsonObjectRequest json1req = new JsonObjectRequest(Request.Method.GET, uri, null, new Response.Listener<JSONObject>()
						{
						    @Override
						    public void onResponse(JSONObject response)
						    {
						    	// A null response skips the post altogether, while an error
						    	// response (below) still posts.
						    	if (response != null)
						    	{
							        JSONObject addressInfo = response.optJSONObject("address_info");
							        
							        if (addressInfo != null)
							        {
							        	JSONObject traits = addressInfo.optJSONObject("traits");
							        	if (traits != null)
							        	{
									        String connectionType = traits.optString("connection_type");
									        String userType = traits.optString("user_type");
									        String isp = traits.optString("isp");
									        // optString returns "" for a missing key, so user_type
									        // "business" with connection_type "Cable/DSL" gives
									        // "business Cable/DSL", and if both are missing the
									        // result is a single space.
									        String type = userType + " " + connectionType;
									        
									        try
									        {
									        	network.put("carrier", isp);
									        	network.put("type", type);
									        }
									        
									        catch (JSONException e)
									        {
									        }
							        	}
							        }
							        
							        // Do the real log post.
						            sendLogCollect(callsign, eventType, eventInfo, peerCallsign, network);
						    	}
						    }
						},
						new Response.ErrorListener()
						{
						    // A failed lookup still posts the event, with network holding only
						    // mode and external-addr.
						    @Override
						    public void onErrorResponse(VolleyError error)
						    {
						    	// Do the real log post.
					            sendLogCollect(callsign, eventType, eventInfo, peerCallsign, network);
						    }
						});
						
						// The worker thread ends right after queueing; sendLogCollect then runs
						// from whichever listener Volley calls.
						requestQueue.add(json1req);
						break;
					
					default:
				        // Proxy and relay modes post at once, with mode and any login-addr.
				        sendLogCollect(callsign, eventType, eventInfo, peerCallsign, network);
						break;
					}
				}
				
				catch (JSONException e)
				{
				}
			}
		};
		
		Thread t = new Thread(task, "logcollect");
		// A daemon thread, so a pending log thread does not keep the process from exiting.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Builds the request body and queues the POST; requestQueue must already be started, which
	 * logEvent ensures by calling init first.
	 */
	private void sendLogCollect(final String callsign, final String eventType, final String eventInfo, final String peerCallsign, final JSONObject network)
	{
		try
		{
			final JSONObject body = new JSONObject();
			final JSONObject jsonApplication = new JSONObject();
			jsonApplication.put("name", "QuavoNo");
			jsonApplication.put("version", "1.87");
				
			final JSONObject jsonEvent = new JSONObject();
			jsonEvent.put("type", eventType);
			jsonEvent.put("mode", "normal");
			
			if (peerCallsign != null)
				jsonEvent.put("peer-callsign", peerCallsign);

			if (eventInfo != null)
				jsonEvent.put("result", eventInfo.trim());
			
			final JSONObject jsonDevice = new JSONObject();
			
			String manufacturer = android.os.Build.MANUFACTURER;
			String model = android.os.Build.MODEL;
			
			// The model is sent only when both values are present, e.g. "Acme" and "X1" give "Acme
			// X1"; otherwise device stays an empty object.
			if ((manufacturer != null) && (model != null))
			{				
				jsonDevice.put("model", manufacturer + " " + model);
			}
			
			// The event time is sent in GMT.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			// A new formatter on each call means no SimpleDateFormat is shared across threads;
			// with GMT set, 14:05:09 on a device at UTC+2 is sent as 12:05:09.
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			String eventDateTime = sdf.format(new Date(System.currentTimeMillis()));

			// Platform version: release name from API 30 on, SDK level before that
			final JSONObject jsonPlatform = new JSONObject();
			jsonPlatform.put("type", "Android");
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
			{
				jsonPlatform.put("version", android.os.Build.VERSION.RELEASE_OR_CODENAME);
			}
			
			else
			{
				// On API 29, for example, this gives "SDK level 29".
				jsonPlatform.put("version", "SDK level " + android.os.Build.VERSION.SDK_INT);
			}
			
			body.put("application", jsonApplication);
			body.put("callsign", callsign);
			body.put("device", jsonDevice);
			body.put("event", jsonEvent);  // Event name like "Startup"
			body.put("event_date_time", eventDateTime);  // Event time in yyyy-MM-dd HH:mm:ss format, GMT
			body.put("network", network);
			body.put("platform", jsonPlatform);
			
			String uri;

			uri = "https://www.netlog.example/logcollect";
			
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
			{
				// Prior to API 26, fall back to http.
				uri = uri.replace("https", "http");
			}
			
			// The success listener is empty, so any reply from the collector is ignored.
			JsonObjectRequest jsonObjectReq = new JsonObjectRequest(Request.Method.POST, uri, body, new Response.Listener<JSONObject>()
			{
			    @Override
			    public void onResponse(JSONObject response)
			    {
			    }
			}, new Response.ErrorListener()
			{
			    @Override
			    public void onErrorResponse(VolleyError error)
			    {
			    	String responseError;
			    	
			    	// When there is no response body, for example on a timeout or with no
			    	// connection, only this fixed text is printed.
			    	if ((error == null) || (error.networkResponse == null) || (error.networkResponse.data == null))
			    	{
			    		responseError = "LogCollector error";
			    	}
			    	
			    	else
			    	{
			    		// The raw body bytes are decoded with the platform's default charset.
			    		responseError = new String(error.networkResponse.data);
			    	}
			    	
			    	System.err.println(responseError);
			    	
				}
			})
			{
			    // Returns a new map on each call, holding only the Content-Type entry.
			    @Override
			    public Map<String, String> getHeaders() throws AuthFailureError
			    {
			        Map<String, String> headers = new HashMap<>();
			        headers.put("Content-Type", "application/json");
			        return headers;
			    }
			};

			// add the request object to the queue to be executed
			requestQueue.add(jsonObjectReq);
		}
		
		catch (JSONException e)
		{
		}		
	}

}
