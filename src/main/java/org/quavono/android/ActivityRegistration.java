/*
 * Lets a user register a new callsign with a password and an email address. The button handler
 * validates and normalizes the input, saves it to the service's Config and asks the service to
 * register. The outcome arrives as a broadcast, handled by the inner receiver, which sets
 * fRegistrationDone and changes the screen. The receiver is registered in onCreate and
 * unregistered in onDestroy, so results only reach the activity while it exists.
 */
package org.quavono.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import org.quavono.client.AddrClient;
import org.quavono.client.Config;
import org.quavono.client.QuavoNoApp;
import org.quavono.web.ITUPrefix;

public class ActivityRegistration extends Activity
{
	public static int LOGLEVEL = QuavoNo.LOGLEVEL;
	public static boolean WARN = LOGLEVEL > 0;
	public static boolean DEBUG = LOGLEVEL > 1;

	QuavoNoBroadcastReceiver receiver;  
    	EditText callsign;
    	Button btnRegisterNow;
    	EditText email;
    	EditText newPassword;
	private static final String TAG = "ActivityRegistration";
    	/**
    	 * Once true, the button no longer registers and instead closes the activity.
    	 */
    	boolean fRegistrationDone;
    	TextView messageView;
    	TextView messageView2;

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_registration);
        if (DEBUG)
        	Log.d(TAG, "onCreate()");
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("org.quavono.android.REGISTRATION_COMPLETE");
        this.receiver = new QuavoNoBroadcastReceiver();
        
		// Not exported, so only broadcasts sent from inside the app reach the receiver.
		ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        
        callsign = (EditText)findViewById(R.id.reg_callsign);
        btnRegisterNow = (Button)findViewById(R.id.btnRegisterNow);
        email = (EditText)findViewById(R.id.emailAddress);
        newPassword = (EditText)findViewById(R.id.newPassword);
        messageView = (TextView)findViewById(R.id.messageView);
        messageView2 = (TextView)findViewById(R.id.messageView2);
        
        QuavoNoService service = QuavoNo.getService();
	    if (service != null)
	    {
		    Config config = service.getConfig();
		    if (config != null)
		    {
		    	//Copy in the callsign from the getConfig if present
		    	String strCallsign = config.getMyCall();
		    	if (strCallsign != null)
		    	{
		    		callsign.setText(strCallsign);
			    }
			}
		}
	    
        btnRegisterNow.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v)
        	{
        		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        	    imm.hideSoftInputFromWindow(newPassword.getWindowToken(), 0);

        	    if (fRegistrationDone == true)
        	    {
        	    	ActivityRegistration.this.finish();
        	    }
        	    else //Registration not done yet
        	    {
	        	    // Case is mapped with a fixed English locale so the result does not depend on
	        	    // the device language; the password and callsign are uppercased, the email
	        	    // lowercased.
	        	    String strPW = newPassword.getEditableText().toString().trim().toUpperCase(Locale.ENGLISH);
	        	    String strEmail = email.getEditableText().toString().trim().toLowerCase(Locale.ENGLISH);
	        	    String strCallsign = callsign.getEditableText().toString().trim().toUpperCase(Locale.ENGLISH);
	        	    
	        	    // Callsigns must be 4 to 7 characters after trimming: "K1AB" (4) passes, "K1A"
	        	    // (3) fails. The email needs at least 4 characters and the password 5 up to
	        	    // MAX_PASSWORD.
	        	    if ((strEmail.length() >= 4) && (strPW.length() >= 5) && (strPW.length() <= AddrClient.MAX_PASSWORD) &&
	        	    		(strCallsign.length() > 3) && (strCallsign.length() <= 7))
	        	    {
	        	    	//Make sure the password doesn't have any high order characters...
	        	    	boolean fHighBits = false;
	        	    	for (int i=0; i<strPW.length(); i++)
	        	    	{
	        	    		char c = strPW.charAt(i);
	        	    		// Masking with 127 keeps only the low seven bits, so any character
	        	    		// above 127 differs from its masked value, e.g. 233 becomes 105.
	        	    		if ((c & 127) != c)
	        	    			fHighBits = true;
	        	    	}
	        	    	if (fHighBits == true)
	        	    	{
	        	    		messageView.setText(R.string.registrationPasswordInvalid);
	        	    	}
	        	    	else if (ITUPrefix.testCallsign(QuavoNoAppAndroid.stripCallsignSuffix(strCallsign)) == false)
	    				{
	        	    		messageView.setText(R.string.reenter_callsign);
					}
	        	    	else
	        	    	{
		        	    	QuavoNoService service = QuavoNo.getService();
		        		    if (service != null)
		        		    {
		        		    	Config config = service.getConfig();
		        		    	
		        		    	config.setPassword(strPW);
		        		    	config.setMyCall(strCallsign);
		        		    	String name = QuavoNoAppAndroid.getInstance().getDeviceName() + " User";
		        		    	String strVersion = QuavoNoAppAndroid.getInstance().getSoftwareTag();
		        		    	
		        		    	// The password and callsign are saved before the request, so the
		        		    	// Config already holds them when the result broadcast arrives.
		        		    	service.saveConfig(config);
		        		    	
		        		    	service.registerNewCallsign(config.getMyCall(), strPW, name, strVersion, strEmail);
				        	}
	        	    	}
	        	    }
	        	    else
	        	    {
	        	    	messageView.setText(R.string.registrationValidationFailed);
	        	    }
        	    }
			}
        });
            
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		
		unregisterReceiver(this.receiver);
	}
	
	class QuavoNoBroadcastReceiver extends BroadcastReceiver
	{
        public void onReceive (Context context, Intent intent)
		{
			if (DEBUG)
				Log.d(TAG, "broadcast onReceive(" + intent.getAction() + ")");
			
			// Result handling: "OK" and an already-registered message both mark registration done
			// and hide the input fields; any other non-null text except "Validated" shows the
			// failure text; a null result or "Validated" closes the screen and starts the initial
			// login sequence.
			if (intent.getAction().equals("org.quavono.android.REGISTRATION_COMPLETE"))
			{
				String strMessage = intent.getStringExtra("result");
				if ("OK".equals(strMessage))
				{
					fRegistrationDone = true;
					messageView.setText(R.string.emailSentAdvisory);
					if (messageView2 != null)
					{
						messageView2.setVisibility(View.GONE);
					}
					btnRegisterNow.setText(R.string.ok);
					
					//Hide the fields, they're not needed anymore
					callsign.setVisibility(View.GONE);
					email.setVisibility(View.GONE);
					newPassword.setVisibility(View.GONE);
				}
				else if ((strMessage != null) && (strMessage.startsWith("Callsign already registered")))
				{
					fRegistrationDone = true;
					messageView.setText(getString(R.string.registeredAlready, callsign.getText()));
					if (messageView2 != null)
					{
						messageView2.setVisibility(View.GONE);
					}
					btnRegisterNow.setText(R.string.ok);
					
					//Hide the fields, they're not needed anymore
					callsign.setVisibility(View.GONE);
					email.setVisibility(View.GONE);
					newPassword.setVisibility(View.GONE);
				}
				else if ((strMessage != null) && (!strMessage.equals("Validated")))
				{
					messageView.setText(getString(R.string.registrationFailed, strMessage));
					if (messageView2 != null)
					{
						messageView2.setVisibility(View.GONE);
					}
				}
				else
				{
					finish();
					QuavoNoApp.getInstance().startInitialLoginSequence(true);
				}
			}
		}
	}

}
