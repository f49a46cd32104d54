/*
 * Shows a dialog with one station's callsign, location, optional node number and type icon, and
 * lets the user connect to that station or add it to favorites through the service returned by
 * QuavoNo.getService(). onAttach binds the host activity as the listener, and onCreate reads the
 * arguments and registers an inner receiver before the view is built. A connect click shows a
 * cancellable progress dialog and asks the service to connect. The result arrives later as a
 * broadcast: QSO_START reports 1 to the host and closes the dialog, while ABORT_CONNECT_ATTEMPT
 * shows an alert whose buttons report -1. The receiver is unregistered in onDestroy.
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
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import org.quavono.client.Config;
import org.quavono.client.QuavoNoApp;
import org.quavono.client.StationEntry;

public class FragmentStationDetail extends DialogFragment {
	
	/**
	 * Host activity, set in onAttach. It receives 1 when a QSO starts and -1 once a failed-attempt
	 * alert is acknowledged.
	 */
	FragmentStationDetailListener mCallback;
	
	QuavoNoBroadcastReceiver receiver;

	/**
	 * Set by the connect click and cleared by the receiver, which dismisses it when either
	 * broadcast arrives.
	 */
	ProgressDialog progressDialog;
	
    public static int LOGLEVEL = QuavoNo.LOGLEVEL;
    /**
     * WARN needs LOGLEVEL above 0 and DEBUG above 1, both taken from QuavoNo.LOGLEVEL.
     */
    public static boolean WARN = LOGLEVEL > 0;
    public static boolean DEBUG = LOGLEVEL > 1;
	
	private static final String TAG = "ActivityStationDetails";
	
 // Container Activity must implement this interface
    public interface FragmentStationDetailListener {
        public void onStationDetailComplete(int result);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Passing false for attach leaves adding the view to the fragment machinery.
        return inflater.inflate(R.layout.layout_station_detail, container,
                false);
    }

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // callsign is already set here because onCreate, which reads the arguments, runs before
        // onViewCreated.
        getDialog().setTitle("Station " + callsign);
        TextView callsignView = (TextView)view.findViewById(R.id.callsign);
        TextView locationView = (TextView)view.findViewById(R.id.location);
        TextView nodeNumView = (TextView)view.findViewById(R.id.node_num);
        ImageView iconView = (ImageView)view.findViewById(R.id.icon);
        
        callsignView.setText(callsign);
        locationView.setText(location);
        // A layout without a node_num view skips this block. A null nodeNum hides the row instead
        // of showing "Node null".
        if (nodeNumView != null) {
        	if (nodeNum != null) {
        		nodeNumView.setText("Node " + nodeNum);
        	} else {
        		nodeNumView.setVisibility(View.GONE);
        	}
        }
        
        if (iconView != null) {
        	StationEntry.eNodeType nodeType = StationEntry.getNodeType(callsign);
        	// Any type not listed here keeps whatever image the layout sets.
        	switch (nodeType) {
        	case NODE_TYPE_USER:
        		iconView.setImageResource(R.drawable.usergreen);
        		break;
        	case NODE_TYPE_SYSOP:
        		iconView.setImageResource(R.drawable.sysop);
        		break;
        	case NODE_TYPE_REPEATER:
        		iconView.setImageResource(R.drawable.repeater2);
        		break;
        	case NODE_TYPE_CONFERENCE:
        		iconView.setImageResource(R.drawable.group);
        		break;
        	default:
        		break;
        	}
        }

        Button button = (Button)view.findViewById(R.id.buttonConnect);
        Button buttonFavorites = (Button)view.findViewById(R.id.buttonFavorites);
        
        QuavoNoService service = QuavoNo.getService();
		// Connect is enabled only when a service exists and is idle. For example, a QSO already in
		// progress leaves it disabled.
		button.setEnabled(service != null && service.getQSOState() == QuavoNoApp.eQSOState.QSO_STATE_IDLE);
		if (service != null) {
			// An existing favorite or a missing service leaves this button disabled.
			buttonFavorites.setEnabled(!service.isFavorite(callsign));
		} else {
			buttonFavorites.setEnabled(false);
		}
		
        button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				QuavoNoService service = QuavoNo.getService();
				// The state is checked again at click time because it can change after the view
				// was built.
				if (service.getQSOState() == QuavoNoApp.eQSOState.QSO_STATE_IDLE) {
			        // The trailing true arguments make the dialog indeterminate and cancelable, so
			        // backing out runs the cancel listener below.
			        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.please_wait),
			              getString(R.string.connecting_to_callsign, callsign), true, true);
			        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							service.cancelConnectAttempt();
						}
			        });
					// The outcome is not returned here. It arrives as one of the two broadcasts
					// handled by QuavoNoBroadcastReceiver.
					service.connectCallsign(callsign);
				}
			}
        });
        
        buttonFavorites.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				QuavoNoService service = QuavoNo.getService();

				service.addToFavorites(callsign);
				// Disabling the button at once stops repeated taps from adding the same callsign
				// again.
				buttonFavorites.setEnabled(false);
			}


        });

	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		IntentFilter filter = new IntentFilter();
        filter.addAction("org.quavono.android.QSO_START");
        filter.addAction("org.quavono.android.ABORT_CONNECT_ATTEMPT");

		receiver = new QuavoNoBroadcastReceiver();
		// RECEIVER_NOT_EXPORTED accepts only broadcasts from this app. The receiver is registered
		// on the activity, so onDestroy must unregister it on that same activity.
		ContextCompat.registerReceiver(getActivity(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		
        // nodeNum may be absent from the arguments, which leaves it null and hides the node row.
        callsign = getArguments().getString("callsign");
        location = getArguments().getString("location");
        nodeNum = getArguments().getString("nodeNum");
    }

    @Override
    // Called when a fragment is first attached to its activity.
    // onCreate(Bundle) will be called after this
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        try {
            // A host that does not implement the interface fails here with a clearer message than
            // a later cast would give.
            mCallback = (FragmentStationDetailListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentStationDetailListener");
        }
    }
	
	@Override
	public void onDestroy() {
		Activity activity = getActivity();
		// This matches the registration in onCreate. Without it the receiver would outlive the
		// fragment.
		activity.unregisterReceiver(receiver);
		
		super.onDestroy();
	}

	/**
	 * All three are filled from the fragment arguments in onCreate.
	 */
	String callsign;
	String nodeNum;
	String location;
	
	class QuavoNoBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (DEBUG) Log.d(TAG, "broadcast onReceive(" + intent.getAction() + ")");

			if (intent.getAction().equals("org.quavono.android.QSO_START")) {
		    	// Both branches close the progress dialog first and then null it, so a later
		    	// broadcast does not dismiss it again.
		    	if (progressDialog != null) {
		    		try {
		    			progressDialog.dismiss();
		    		} catch (Throwable ignore) {
		    			// ignore (could get exception outside of GUI context)
		    		}
		    		progressDialog = null;
		    	}
		    	
		        // Call back into the main activity to continue processing
		        mCallback.onStationDetailComplete(1);

		        // Allowing state loss lets the dialog close even when the broadcast arrives after
		        // the activity has saved its state.
		        dismissAllowingStateLoss();
			} else if (intent.getAction().equals("org.quavono.android.ABORT_CONNECT_ATTEMPT")) {
		    	if (progressDialog != null) {
		    		try {
		    			progressDialog.dismiss();
		    		} catch (Throwable ignore) {
		    			// ignore (could get exception outside of GUI context)
		    		}
		    		progressDialog = null;
		    	}
		    	// The service's reason text becomes the alert message in the general branch below.
		    	String s = intent.getStringExtra("reason");
		    	
		    	// A missing extra counts as no timeout.
		    	boolean timedOut = intent.getBooleanExtra("timedOut", false);
		    	
		    	// Only a timeout in direct proxy mode gets the advice to change network mode.
		    	// Every other failure shows the supplied reason.
		    	if (timedOut && (QuavoNoApp.getProxyMode() == Config.eProxyType.ELPROXY_TYPE_DIRECT)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Connect Failed");
					builder.setMessage("The attempt to connect timed out.\n\nThe Network mode is set to Direct in your app settings. Consider choosing Relay or Public Proxy instead.");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Each button closes the alert and this fragment, then reports -1
								// so the host knows no QSO started.
								dismiss();
						        mCallback.onStationDetailComplete(-1);
							}
			        });
					builder.setNeutralButton("Settings", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								dismiss();
								mCallback.onStationDetailComplete(-1);

								// Settings opens only after this dialog is dismissed and -1 has
								// been reported.
								QuavoNo.getSingleton().openSettings();
							}
			        });
				    AlertDialog alert = builder.create();
				    alert.show();
		    	} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.connect_failed);
					builder.setMessage(s);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								dismiss();
						        mCallback.onStationDetailComplete(-1);
							}
			        });
				    AlertDialog alert = builder.create();
				    alert.show();
		    	}
			}
		}
	}
    
}
