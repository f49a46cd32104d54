/*
 * Shows a dialog for calling CQ: the Call CQ button runs cqClient.callCQ, the Cancel button runs
 * cancelCQ, only one of the two is visible at a time, and switchViewToCallingCQ swaps the texts to
 * match. The buttons rely on onCreate having run first, because onCreate fetches the CQClient,
 * loads its preferences from the app config and registers this fragment as its callback. When the
 * client reports a match, onCQMatch asks QuavoNoApp to connect to that peer. A QSO_START broadcast
 * then closes the dialog, while ABORT_CONNECT_ATTEMPT first shows the failure reason in an alert.
 */
package org.quavono.android;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.net.InetSocketAddress;

import org.quavono.client.AddrClient;
import org.quavono.client.CQClient;
import org.quavono.client.Config;
import org.quavono.client.QuavoNoApp;

public class FragmentCallCQ extends DialogFragment implements CQClient.CQClientCallback 
{
	private static final String TAG = "ActivityCallCQ";

	public static int LOGLEVEL = QuavoNo.LOGLEVEL;
	public static boolean WARN = LOGLEVEL > 0;
	public static boolean DEBUG = LOGLEVEL > 1;

	/**
	 * Obtained in onCreate and used by both button listeners and by onDestroy. Because this
	 * fragment is set as its callback, the client calls onCQMatch, onCQError and onCQNotRegistered
	 * here.
	 */
	CQClient cqClient;
	/**
	 * Only type-checked in onAttach, since the interface declares no methods.
	 */
	FragmentCallCQListener mCallback;
	QuavoNoBroadcastReceiver receiver;

	/**
	 * Empty marker interface: onAttach throws unless the host activity implements it.
	 */
	public interface FragmentCallCQListener {
	}

	/**
	 * onCreate registers this receiver for exactly the two actions it handles.
	 */
	class QuavoNoBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			if (DEBUG) Log.d(TAG, "broadcast onReceive(" + i.getAction() + ")");
			if (i.getAction().equals("org.quavono.android.QSO_START")) {
				// The state-loss variant lets the dialog close even when the broadcast arrives
				// after the host has saved its state, where plain dismiss would throw.
				dismissAllowingStateLoss();
			}
			else if (i.getAction().equals("org.quavono.android.ABORT_CONNECT_ATTEMPT")) {
				// The reason extra goes straight into the alert message. The CQ dialog stays open
				// until OK is pressed, and OK closes both the alert and this fragment.
				String reason = i.getStringExtra("reason");
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.connect_failed);
				builder.setMessage(reason);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.quavono.client.CQClient.CQClientCallback#onCQMatch(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public void onCQMatch(String callSign, String adr) {
		// Both endpoints use the same address, with port 5199 for control and 5198 for data.
		InetSocketAddress controlAddr = new InetSocketAddress(adr, AddrClient.DEFAULT_CONTROL_PORT);
		// The InetSocketAddress constructor resolves adr on the calling thread when it is a
		// hostname.
		InetSocketAddress dataAddr = new InetSocketAddress(adr, AddrClient.DEFAULT_DATA_PORT);
		QuavoNoApp theApp = QuavoNoApp.getInstance();
		// The connection is handed to the app singleton. This dialog closes only later, when
		// QSO_START is broadcast.
		theApp.connectPeer(controlAddr, dataAddr, callSign);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.quavono.client.CQClient.CQClientCallback#onCQError(java.lang.String)
	 */
	@Override
	public void onCQError(String msg) {
		// Any failure while building or showing the alert is only printed, not rethrown.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("CQ Failed");
			builder.setMessage(msg);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK closes only the alert, and the CQ dialog keeps its buttons in their
					// current state.
					dialog.dismiss();
				}
			});
			AlertDialog okDlg = builder.create();
			okDlg.show();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.quavono.client.CQClient.CQClientCallback#onCQNotRegistered()
	 */
	@Override
	public void onCQNotRegistered() {
	}

	// This is called when the fragment is actually showing the UI either for
	// the
	// first time or again after having been "paused" (i.e. not visible on the display)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Inflate the view representing the call CQ UI
		return inflater.inflate(R.layout.layout_call_cq,container, false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Register receiver to receive local broadcast messages
		IntentFilter filter = new IntentFilter();
		filter.addAction("org.quavono.android.QSO_START");
		filter.addAction("org.quavono.android.ABORT_CONNECT_ATTEMPT");
		receiver = new QuavoNoBroadcastReceiver();
		// RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching the receiver. It
		// is registered on the activity, and onDestroy unregisters it from getActivity, so both
		// calls must reach the same host.
		ContextCompat.registerReceiver(getActivity(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		cqClient = CQClient.getInstance(getContext());
		QuavoNoApp theApp = QuavoNoApp.getInstance();
		// Without an app instance, the client keeps whatever preferences it already holds.
		if(theApp != null)
		{
			Config config = theApp.getConfig();
			cqClient.loadPrefsFromSettings( config );
		}
		cqClient.setClientCallback(this);
		return;
	}

	//should implement FragmentCallCQListener
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast failure is rethrown naming the activity, so attaching to a host that lacks
			// FragmentCallCQListener fails at once.
			mCallback = (FragmentCallCQListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FragmentCallCQListener");
		}
		return;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Set a title for the dialog
		getDialog().setTitle("Call CQ");
		// Get references to the two buttons
		final Button button_callcq = ((Button) view.findViewById(R.id.button_callcq));
		final Button button_cancel = ((Button) view.findViewById(R.id.button_cancel));
		// Start state: only Call CQ is shown. Each listener hides its own button and shows the
		// other, so exactly one is ever visible.
		button_callcq.setVisibility(View.VISIBLE);
		button_cancel.setVisibility(View.INVISIBLE);
		// Add listener to callCQ button clicks
		button_callcq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				button_callcq.setVisibility(View.INVISIBLE);
				// The Call CQ button is hidden before callCQ runs and Cancel appears only
				// afterwards, so the two are never clickable together.
				cqClient.callCQ();
				button_cancel.setVisibility(View.VISIBLE);
				switchViewToCallingCQ(true);
			}
		});
		// Add listener to cancel button 
		button_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				button_cancel.setVisibility(View.INVISIBLE);
				cqClient.cancelCQ();
				button_callcq.setVisibility(View.VISIBLE);
				switchViewToCallingCQ(false);
			}
		});
		return;
	}
	
	void switchViewToCallingCQ(boolean fCallCQ)
	{
		// Looks up the three text views through getView each time, so this only works while the
		// fragment's view exists, as it does when called from the button listeners.
		TextView callCQTitle = (TextView)this.getView().findViewById(R.id.callCQTitle);
		TextView cqDescription = (TextView)this.getView().findViewById(R.id.cqDescription);
		TextView cqDescription2 = (TextView)this.getView().findViewById(R.id.cqDescription2);
		
		if (fCallCQ) {
			// Change the display to signal "Calling CQ"
			callCQTitle.setText("Calling CQ...");
			cqDescription.setVisibility(View.INVISIBLE);
			cqDescription2.setVisibility(View.INVISIBLE);
		}
		else {
			// Change the display to signal "Call CQ"		
			callCQTitle.setText("Call CQ");
			cqDescription.setVisibility(View.VISIBLE);
			cqDescription2.setVisibility(View.VISIBLE);
		}
		return;
	}

	// Called when this fragment is being shut down: unregister our receiver
	// and cancel any CQ call still in progress.
	@Override
	public void onDestroy() 
	{
		QuavoNoApp theApp = QuavoNoApp.getInstance();
		theApp.logDebugMessage("FragmentCallCQ: onDestroy()");
		Activity host = getActivity();
		host.unregisterReceiver(receiver);
		if (cqClient != null)
			cqClient.cancelCQ();
		
		super.onDestroy();
	}

}
