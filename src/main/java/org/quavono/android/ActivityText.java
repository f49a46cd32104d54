/*
 * Runs the chat screen for the current contact: typed lines go out through the QuavoNo service,
 * and text that arrives is appended to a scrolling view. Text is re-encoded in both directions
 * with a charset picked from the device's default language. A broadcast receiver, registered in
 * onCreate and removed in onDestroy, handles five actions: append text, clear the window, contact
 * start and end, and orientation change. The chat is also kept in chatText, so the view can be
 * refilled when the layout is rebuilt. Each layout build calls initializeFields and then
 * updateFields.
 */
package org.quavono.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import org.quavono.client.QuavoNoApp;
import org.quavono.client.Peer;
import org.quavono.client.PeerList;

public class ActivityText extends Activity {
	private static final String TAG = "ActivityText";
    public static int LOGLEVEL = QuavoNo.LOGLEVEL;
    public static boolean WARN  = LOGLEVEL > 0;
    public static boolean DEBUG = LOGLEVEL > 1;

	EditText etTextToSend;
	TextView tvText;
	ScrollView scrollView;

	/** Stores the entire chat text so it can be restored into the text view
	 * when the layout is recreated.
	 */
	StringBuffer chatText = new StringBuffer();
	
	/**
	 * Charset used to re-encode chat text. While it is null, both reinterpret methods return their
	 * input unchanged.
	 */
	String textCharsetName = null;
	QuavoNoBroadcastReceiver receiver;
	
	/**
	 * Looks up the views in the layout that is currently set, so it must run after setContentView.
	 * It refills the text view from chatText and wires the send action on the input field.
	 */
	private void initializeFields() {
		tvText = (TextView) findViewById(R.id.textArea);
		etTextToSend = (EditText) findViewById(R.id.textToSend);
		scrollView = (ScrollView) findViewById(R.id.scrollview);

		tvText.setMovementMethod(new ScrollingMovementMethod());
		tvText.setText(chatText.toString());
		// Scrolls down by the text view's height so the newest lines are shown.
		scrollView.scrollTo(0, tvText.getHeight());

		etTextToSend.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL is the action Android reports for the Enter key, so Enter, Done and
				// Send all send the line.
				if ((actionId == EditorInfo.IME_NULL) || 
						(actionId == EditorInfo.IME_ACTION_DONE) ||
						(actionId == EditorInfo.IME_ACTION_SEND)) {
					if (v == etTextToSend) {
						String text = etTextToSend.getText().toString().trim();
						QuavoNoService quavoNoService = QuavoNo.getService();
						// With no service the trimmed text is not sent, but the input field is
						// still cleared.
						if (quavoNoService != null) {
							text = reinterpretOutgoingText(text);
							quavoNoService.sendChatText(text);
						}
						etTextToSend.setText("");
					}
				}
				// Returning false leaves the event unconsumed, so the default editor handling
				// still runs.
				return false;
			}
		});
	}
	
	/** Initialize widgets.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_text);

		// Redirect volume keypress to VOICE_CALL stream.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		// updateFields enables or disables etTextToSend, so the views must be looked up first.
		initializeFields();
		updateFields();

		// Guess the intended charset from the user's default language,
		// assuming this will be appropriate for the remote node.
		textCharsetName = QuavoNoApp.getCharsetNameByDefaultLanguage();
		if (DEBUG) Log.d(TAG, "Using charset \"" + textCharsetName + "\"");
		
		// Register receiver for QuavoNo broadcasts
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("org.quavono.android.APPEND_CHAT_TEXT");
		intentFilter.addAction("org.quavono.android.CLEAR_CHAT_WINDOW");
		intentFilter.addAction("org.quavono.android.QSO_START");
		intentFilter.addAction("org.quavono.android.QSO_END");
        intentFilter.addAction("org.quavono.android.CHANGE_ORIENTATION");
		// An inner-class receiver can reach this activity's views and chatText directly.
		receiver = new QuavoNoBroadcastReceiver();
		registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate. Without it the receiver would outlive the
		// activity.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	class QuavoNoBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (DEBUG) Log.d(TAG, "broadcast onReceive(" + intent.getAction() + ")");

			if (intent.getAction().equals("org.quavono.android.QSO_START")) {
				updateFields();		// Contact info
			} else if (intent.getAction().equals("org.quavono.android.QSO_END")) {
				updateFields();
			} else if (intent.getAction().equals("org.quavono.android.APPEND_CHAT_TEXT")) {
				String text = intent.getStringExtra("message");
				// A trailing newline puts each message on its own line. It is added before
				// reinterpreting because '\n' is the same single byte in ISO-8859-1.
				if (!text.endsWith("\n"))
					text = text + "\n";
				text = reinterpretIncomingText(text);
				tvText.append(text);
				// Mirrored into chatText so the orientation handler can restore it.
				chatText.append(text);
				scrollView.scrollTo(0, tvText.getHeight());
			} else if (intent.getAction().equals("org.quavono.android.CLEAR_CHAT_WINDOW")) {
				tvText.setText("");
				chatText = new StringBuffer("");
			} else if (intent.getAction().equals("org.quavono.android.CHANGE_ORIENTATION")) {
				// Reloading the layout creates new views, so every view reference must be looked
				// up again.
				setContentView(R.layout.layout_text);
				// Initialization flow should match onCreate().
				initializeFields();
				updateFields();
			}
					
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		tvText.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		tvText.setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval = false;
		
		// API level 5+: method onBackPressed() handles back button
		if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			QuavoNo.handleBackButton(this);
			retval = true;
		} else {
			retval = super.onKeyDown(keyCode, event);
		}
		
		return retval;
	}
	
	// API level 5+
	/**
	 * Delegates the back button to QuavoNo.handleBackButton().
	 */
	@Override
	public void onBackPressed() {
		QuavoNo.handleBackButton(this);
	}

	/** Override with {@code return false} to avoid showing menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Encodes the text in the chosen charset, then reads each byte back as one ISO-8859-1
	 * character. For example, with UTF-8 "é" becomes bytes C3 A9, which becomes the two characters
	 * "Ã©". On any encoding error it logs and returns the input unchanged.
	 */
	private String reinterpretOutgoingText(String txt) {
		if (textCharsetName != null && txt != null) {
			try {
				byte[] bytes = txt.getBytes(textCharsetName);
				txt = new String(bytes, "ISO-8859-1");
			} catch (Exception e) {
				if (DEBUG) Log.d(TAG, e.toString());
			}
		}
		return txt;
	}
	
	/**
	 * Reverse of reinterpretOutgoingText: ISO-8859-1 turns each character back into one byte, and
	 * those bytes are then decoded with the chosen charset.
	 */
	private String reinterpretIncomingText(String txt) {
		if (textCharsetName != null && txt != null) {
			try {
				byte[] bytes = txt.getBytes("ISO-8859-1");
				txt = new String(bytes, textCharsetName);
			} catch (Exception e) {
				if (DEBUG) Log.d(TAG, e.toString());
			}
		}
		return txt;
	}
		
	/**
	 * Shows the first peer's callsign and location and enables input only while the contact state
	 * is BUSY. When the service is missing or the state is anything else, it clears the fields and
	 * disables input. The layout may lack a location view, hence the null checks.
	 */
	private void updateFields() {
		String callsign = "";
		String location = "";
		TextView tvCallsign = (TextView) findViewById(R.id.callsign);
		TextView tvLocation = (TextView) findViewById(R.id.location);

		QuavoNoService quavoNoService = QuavoNo.getService();
		if (quavoNoService != null){
			QuavoNoApp.eQSOState qsoState = quavoNoService.getQSOState();
			if (qsoState == QuavoNoApp.eQSOState.QSO_STATE_BUSY) {
				PeerList peerListObj = quavoNoService.getPeerList();
				List<Peer> peerList = peerListObj.getPeerList();
				// With an empty peer list, the labels and the input's enabled state are left as
				// they were.
				if (peerList.size() > 0) {
					Peer peer = peerList.get(0);
					callsign = peer.getCallsign();
					tvCallsign.setText(callsign);

					location = peer.getLocation();
					if (tvLocation != null)
						tvLocation.setText(location);
					etTextToSend.setEnabled(true);
				} else {
					Log.w(TAG, "peerList is empty");
				}
			} else {
				// QSO state IDLE (or unknown).
				tvCallsign.setText("");
				if (tvLocation != null)
					tvLocation.setText(R.string.not_in_qso);
				etTextToSend.setEnabled(false);
			}
		} else {
			if (DEBUG) Log.d(TAG, "updateFields(): service is null");
			tvCallsign.setText("");
			if (tvLocation != null)
				tvLocation.setText(R.string.not_in_qso);
			etTextToSend.setEnabled(false);
		}
	}
	
}
