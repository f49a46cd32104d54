/*
 * Shows one station's callsign, location and type icon, and lets the user connect to it or add it
 * to favorites through the service from QuavoNo.getService(). The callsign and location arrive as
 * intent extras, and the callsign drives the icon, the favorites state and the connect call.
 * Pressing Connect shows a cancelable progress dialog and asks the service to connect. The outcome
 * comes back as a broadcast to the inner receiver, which closes the screen with result 1 on
 * QSO_START or shows the failure reason on ABORT_CONNECT_ATTEMPT. The receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package org.quavono.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.quavono.client.QuavoNoApp;
import org.quavono.client.StationEntry;

public class ActivityStationDetail extends Activity {
	private static final String TAG = "ActivityStationDetails";
	public static int LOGLEVEL = QuavoNo.LOGLEVEL;
	/**
	 * These flags are read from QuavoNo.LOGLEVEL once, when the class loads: WARN holds for level
	 * 1 and up, DEBUG for level 2 and up.
	 */
	public static boolean WARN = LOGLEVEL > 0;
	public static boolean DEBUG = LOGLEVEL > 1;

	/**
	 * Assigned only when Connect is pressed while idle, so the receiver must check it for null
	 * before dismissing it.
	 */
	ProgressDialog progressDialog;
	String callsign;
	String location;
	
	QuavoNoBroadcastReceiver r;
	
	@Override
	public void onCreate(Bundle savedInstanceState)     {
	    super.onCreate(savedInstanceState);
	    
	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction("org.quavono.android.QSO_START");
	    intentFilter.addAction("org.quavono.android.ABORT_CONNECT_ATTEMPT");
	    
	    r = new QuavoNoBroadcastReceiver();
	    // This registration must be matched by the unregisterReceiver call in onDestroy.
	    registerReceiver(r, intentFilter);
	    
	    setContentView(R.layout.layout_station_detail);
	    // Volume keys on this screen adjust the voice-call stream rather than the ringer.
	    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
	    
	    Intent intent = getIntent();
	    this.callsign = intent.getStringExtra("callsign");
	    location = intent.getStringExtra("location");

	    TextView tvCallsign = (TextView)findViewById(R.id.callsign);
	    TextView tvLocation = (TextView)findViewById(R.id.location);
	    ImageView ivIcon = (ImageView)findViewById(R.id.icon);
	    
	    tvCallsign.setText(callsign);
	    tvLocation.setText(location);
	    
	    // The type comes from the callsign alone; a type with no case below keeps the icon set by
	    // the layout.
	    StationEntry.eNodeType nodeType = StationEntry.getNodeType(callsign);
	    switch (nodeType) {
	    case NODE_TYPE_USER:
	    	ivIcon.setImageResource(R.drawable.usergreen);
	    	break;
	    case NODE_TYPE_SYSOP:
	    	ivIcon.setImageResource(R.drawable.sysop);
	    	break;
	    case NODE_TYPE_REPEATER:
	    	ivIcon.setImageResource(R.drawable.repeater);
	    	break;
	    case NODE_TYPE_CONFERENCE:
	    	ivIcon.setImageResource(R.drawable.group);
	    	break;
	    }
	    
	    Button buttonConnect = (Button)findViewById(R.id.buttonConnect);
	    final Button buttonFavorites = (Button)findViewById(R.id.buttonFavorites);
	    
	    boolean fEnableConnect = false;
	    QuavoNoService service = QuavoNo.getService();
	    // Connect is enabled only when a service exists and no QSO is in progress; this check runs
	    // once, at creation.
	    if (service != null && service.getQSOState() == QuavoNoApp.eQSOState.QSO_STATE_IDLE) {
	    	fEnableConnect = true;
	    }

	    buttonConnect.setEnabled(fEnableConnect);
	    
	    if (service != null) {
	    	// An existing favorite gets a disabled button, so it cannot be added again from here.
	    	buttonFavorites.setEnabled(!service.isFavorite(callsign));
	    }
	    else {
	    	buttonFavorites.setEnabled(false);
	    }
	    
	    buttonConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final QuavoNoService service = QuavoNo.getService();
				// The state is checked again at click time because it may have changed since
				// onCreate.
				if (service.getQSOState() == QuavoNoApp.eQSOState.QSO_STATE_IDLE) {
					// The last two arguments make the dialog indeterminate and cancelable, so Back
					// cancels it and runs the listener below.
					progressDialog = ProgressDialog.show(ActivityStationDetail.this,
							ActivityStationDetail.this.getString(R.string.please_wait),
							ActivityStationDetail.this.getString(R.string.connecting_to_callsign, callsign), true, true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							service.cancelConnectAttempt();
						}
					});
				    // The result arrives later as a QSO_START or ABORT_CONNECT_ATTEMPT broadcast,
				    // not as a return value.
				    service.connectCallsign(callsign);
				}
			}
		});
	    
	    buttonFavorites.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				QuavoNoService service = QuavoNo.getService();
				service.addToFavorites(callsign);
				// Disabled right after adding so a second tap cannot add the same callsign again.
				buttonFavorites.setEnabled(false);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(r);
		super.onDestroy();
	}

	class QuavoNoBroadcastReceiver extends BroadcastReceiver
	{
		public QuavoNoBroadcastReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (DEBUG) Log.d(TAG, "broadcast onReceive(" + intent.getAction() + ")");
			
			if (intent.getAction().equals("org.quavono.android.QSO_START")) {
				// Shown only after Connect was pressed.
				if (progressDialog != null)
					progressDialog.dismiss();
				// Result code 1 marks a connection that started; the screen then closes.
				ActivityStationDetail.this.setResult(1); // to indicate successful connection attempt
				ActivityStationDetail.this.finish();
			}
			else if (intent.getAction().equals("org.quavono.android.ABORT_CONNECT_ATTEMPT")) {
				// The service's "reason" text is shown. The screen closes only after the user
				// presses OK.
				// Shown only after Connect was pressed.
				if (progressDialog != null)
					progressDialog.dismiss();
				// With no "reason" extra this is null and the dialog shows only its title.
				String msg = intent.getStringExtra("reason");
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityStationDetail.this);
				builder.setTitle(R.string.connect_failed);
				builder.setMessage(msg);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						ActivityStationDetail.this.finish();
					}
				});
				AlertDialog ad = builder.create();
				ad.show();
			}
		}
	}	
}
