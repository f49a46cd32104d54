/*
 * Shows a chat window for the current QSO peer, with a box for sending text. In onCreate the
 * fragment registers an in-app broadcast receiver and restores saved state; onViewCreated then
 * binds the views, and onResume reads the code-page preference before refreshing the peer fields.
 * Broadcasts append or clear text and refresh the callsign and location shown from the service's
 * QSO state. The chatText buffer mirrors the text view, so the transcript survives view
 * re-creation and is saved in instance state. Outgoing and incoming text is re-encoded between the
 * chosen code page and the ISO-8859-1 string form used by the service.
 */
package org.quavono.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import org.quavono.client.QuavoNoApp;
import org.quavono.client.Peer;

public class FragmentText extends Fragment {
	private static final String TAG = "ActivityText";
	public static int LOGLEVEL = QuavoNo.LOGLEVEL;
	public static boolean	WARN = LOGLEVEL > 0;
	public static boolean	DEBUG = LOGLEVEL > 1;

	/**
	 * Set only once the views are bound. updateFields checks it before touching the callsign view,
	 * because updateFields can also run from a broadcast.
	 */
	boolean fInitialized;
	String callsign;
	String location;
	/**
	 * Keeps the transcript apart from the TextView. Text that arrives while no view exists is
	 * kept, and it seeds the view when the view is rebuilt.
	 */
	StringBuffer chatText = new StringBuffer();

	TextView tvCallsign;
	TextView tvLocation;
	TextView tvText;
	ScrollView scrollView;
	EditText etTextToSend;
	QuavoNoBroadcastReceiver broadcastReceiver;
	/**
	 * Null until onResume. While it is null, both reinterpret methods return their input
	 * unchanged.
	 */
	String textCharsetName = null;

	/**
	 * ISO-8859-1 maps each byte value 0–255 to exactly one char, so bytes survive a round trip
	 * through a String in this charset.
	 */
	static final String	SYSTEM_CHARSET_NAME = "ISO-8859-1";

	/**
	 * Uses getView(), so it must only run once the view exists, which is why onViewCreated calls
	 * it.
	 */
	private void initializeFields() {
		tvText = getView().findViewById(R.id.textArea);
		etTextToSend = getView().findViewById(R.id.textToSend);
		scrollView = getView().findViewById(R.id.scrollview);
		tvCallsign = getView().findViewById(R.id.callsign);
		tvLocation = getView().findViewById(R.id.location);
		tvText.setMovementMethod(new ScrollingMovementMethod());
		tvText.setText(chatText.toString());
		// Scroll to the end so the newest restored line is visible, once laid out.
		scrollView.post(() -> scrollView.scrollTo(0, tvText.getHeight()));

		etTextToSend.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// A hardware Enter arrives as IME_NULL with both a down and an up event. Accepting
				// only ACTION_DOWN, or a null event, sends once per press. Returning false still
				// lets the default editor handling run.
				if ((actionId == EditorInfo.IME_NULL && (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN))
				 || actionId == EditorInfo.IME_ACTION_DONE
				 || actionId == EditorInfo.IME_ACTION_SEND) {
					if (textView == etTextToSend) {
						String s = etTextToSend.getText().toString().trim();
						QuavoNoService service = QuavoNo.getService();
						if (service != null) {
							service.sendChatText(reinterpretOutgoingText(s));
						}
						// Cleared even when no service is available, in which case the typed text
						// is dropped.
						etTextToSend.setText("");
					}
				}
				return false;
			}
		});
		fInitialized = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered in onCreate and removed in onDestroy, so broadcasts also arrive while the
		// fragment is paused or has no view. The handlers therefore null-check the views.
		IntentFilter filter = new IntentFilter();
		filter.addAction("org.quavono.android.APPEND_CHAT_TEXT");
		filter.addAction("org.quavono.android.CLEAR_CHAT_WINDOW");
		filter.addAction("org.quavono.android.QSO_START");
		filter.addAction("org.quavono.android.QSO_END");
		filter.addAction("org.quavono.android.CHANGE_ORIENTATION");
		broadcastReceiver = new QuavoNoBroadcastReceiver();
		ContextCompat.registerReceiver(this.getActivity(),
									broadcastReceiver,
									filter,
								ContextCompat.RECEIVER_NOT_EXPORTED);
		// Only the fields are restored here. They reach the views later, through initializeFields
		// and updateFields.
		if (savedInstanceState != null) {
				String t = savedInstanceState.getString("chatText");
				if (t != null) {
					chatText = new StringBuffer(t);
				}
				callsign = savedInstanceState.getString("callsign");
				location = savedInstanceState.getString("location");

			}
		}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
			super.onSaveInstanceState(outState);
			if (chatText != null) {
					outState.putString("chatText", chatText.toString());
				}
			outState.putString("callsign", callsign);
			outState.putString("location", location);
		}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_text, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initializeFields();
		updateFields();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onPause() {
		super.onPause();
		// Hidden while paused; onResume shows it again after refreshing the fields.
		tvText.setVisibility(View.INVISIBLE);
	}

	public void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// The default is ISO-8859-1, under which both reinterpret methods leave text unchanged.
		textCharsetName = prefs.getString("text_code_page", SYSTEM_CHARSET_NAME);
		// In a QSO the peer's own code page applies when none is chosen.
		updateFields();
		tvText.setVisibility(View.VISIBLE);
	}

	public void onDestroy() {
		super.onDestroy();
		FragmentActivity activity = getActivity();
		if (activity != null) {
			if (broadcastReceiver != null) {
				activity.unregisterReceiver(broadcastReceiver);
				broadcastReceiver = null;
			}
		}
	}

	/**
	 * Example with the name "UTF-8": "é" encodes to bytes C3 A9, which read back as ISO-8859-1
	 * give the two-char string "Ã©". Converting that string to ISO-8859-1 bytes yields C3 A9
	 * again. An unknown charset name is caught, and the input is then returned as is.
	 */
	private String reinterpretOutgoingText(String inputText) {
		// Apply code page conversion and return a string that will be ISO-8859-1 once converted back to bytes
		if (textCharsetName != null && inputText != null) {
			try {
					byte[] encodedBytes = inputText.getBytes(textCharsetName);
					// Create a string that will be sent back out by service
					return new String(encodedBytes, SYSTEM_CHARSET_NAME);
				} catch (Exception e) {
					if (DEBUG) {
						Log.d(TAG, e.toString());
					}
				}
			}
		return inputText;
	}

	/**
	 * This is the inverse of reinterpretOutgoingText. Each char's value is one received byte, so
	 * decoding those bytes with the chosen code page restores the text; for UTF-8, "Ã©" becomes
	 * "é".
	 */
	private String reinterpretIncomingText(String inputText) {
		// Incoming strings have already been decoded as ISO-8859-1
		if (textCharsetName != null && inputText != null) {
			try {
					byte[] bytes = inputText.getBytes(SYSTEM_CHARSET_NAME);
					return new String(bytes, textCharsetName);
				} catch (Exception e) {
					if (DEBUG) {
						Log.d(TAG, e.toString());
					}
				}
			}
		return inputText;
	}

	/**
	 * Uses only the first peer in the list. With no service, or no busy QSO, it clears the
	 * callsign, shows "not in QSO" and disables sending.
	 */
	private void updateFields() {
		QuavoNoService service = QuavoNo.getService();
		if (getActivity() == null) {
			return;
		}
		if (service != null) {
			if (service.getQSOState() == QuavoNoApp.eQSOState.QSO_STATE_BUSY) {
				List<Peer> peerList = service.getPeerList().getPeerList();
				if (peerList.size() > 0) {
					Peer peer = peerList.get(0);
					// This overrides the preference read in onResume with the code page set for
					// this peer.
					textCharsetName = QuavoNo.getTextCharsetName(getActivity(), peer.getCallsign());
					callsign = peer.getCallsign();
					location = peer.getLocation();
					if (etTextToSend != null) {
						etTextToSend.setEnabled(true);
					}
				} else {
					// In this case the previous callsign, location and code page are kept.
					Log.w(TAG, "peerList is empty");
				}
			} else {
				callsign = "";
				location = getActivity().getString(R.string.not_in_qso);
				if (etTextToSend != null) {
					etTextToSend.setEnabled(false);
				}
			}
		} else {
			if (DEBUG) {
				Log.d(TAG, "updateFields(): service is null");
			}
			callsign = "";
			location = getActivity().getString(R.string.not_in_qso);
			if (etTextToSend != null) {
				etTextToSend.setEnabled(false);
			}
		}
		// Before the views are bound, the values are only stored. onViewCreated calls this method
		// again to display them.
		if (fInitialized) {
			tvCallsign.setText(callsign);
			if (tvLocation != null) {
				tvLocation.setText(location);
			}
		}
	}

	class QuavoNoBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (DEBUG) {
				Log.d(TAG, "broadcast onReceive(" + intent.getAction() + ")");
			}
			if (intent.getAction().equals("org.quavono.android.QSO_START")) {
				updateFields();
			} else if (intent.getAction().equals("org.quavono.android.QSO_END")) {
				updateFields();
			} else if (intent.getAction().equals("org.quavono.android.APPEND_CHAT_TEXT")) {
				String s = intent.getStringExtra("message");
				// Appends LF to the string if it doesn't have it.
				if (!s.endsWith("\n")) {
					s += "\n";
				}
				s = reinterpretIncomingText(s);
				// The text goes into the buffer even when no view exists, so it appears once the
				// view is rebuilt.
				chatText.append(s);
				if (tvText != null) {
					tvText.append(s);
					// Keeps the newest line in sight.
					scrollView.scrollTo(0, tvText.getHeight());
				}
			} else if (intent.getAction().equals("org.quavono.android.CLEAR_CHAT_WINDOW")) {
				if (tvText != null) {
					tvText.setText("");
				}
				chatText = new StringBuffer("");
			}
		}
	}
}
