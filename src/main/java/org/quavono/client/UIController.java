/*
 * Stands in for the client's UI callbacks by logging them. Each public method only writes one line
 * to standard output through logDefault, naming itself and usually its arguments. No method keeps
 * or changes any state. The only call between methods is onQSOStart invoking dismissConnectAlert,
 * so a QSO start logs two lines in that order. Because each call builds its own line, the methods
 * can be called in any order and from any thread.
 */
package org.quavono.client;

import java.net.InetAddress;
import java.util.Stack;

public class UIController {
	
	/**
	 * Builds lines of the form "[thread-name] UIController: message". For example, a call to
	 * onQSOEnd on the main thread prints "[main] UIController: onQSOEnd", so the output shows
	 * which thread delivered each callback.
	 */
	private void logDefault(String message) {
		StringBuilder log = new StringBuilder();
		
		log.append("[");
		log.append(Thread.currentThread().getName());
		log.append("] ");
		log.append("UIController: ");
		log.append(message);
		
		System.out.println(log.toString());
	}

	public void showQSOStatus(String name, String callsign, String status) 
	{ 
		// Null arguments are not rejected: string concatenation prints each of them as "null".
		logDefault("showQSOStatus: " + name + "; " + callsign + "; " + status);
	}
	public void clearChatWindow()
	{ 
		logDefault("clearChatWindow");
	}

	public void setWarning(String message)
	{ 
		logDefault("setWarning: " + message);
	}

	public void showPleaseWait(String message)
	{ 
		logDefault("showPleaseWait");
	}

	public void setPleaseWaitTitle(String title) 
	{ 
		logDefault("setPleaseWaitTitle: " + title);
	}
	
	public void promptForPassword()
	{ 
		logDefault("promptForPassword");
	}
		
	public void dismissPleaseWait()
	{ 
		logDefault("dismissPleaseWait");
	}

	public void enableTransmitButton(boolean enable)
	{ 
		logDefault("enableTransmitButton: " + enable);
	}
	
	public void refreshSettingsView()
	{ 
		logDefault("refreshSettingsView");
	}
	
	public void dismissConnectAlert()
	{ 
		logDefault("dismissConnectAlert");
	}
	
	public void onRegistrationComplete(String message) 
	{ 
		logDefault("onRegistrationComplete");
	}

	public void onQSOStart(String callsign, String location, String hostname) 
	{ 
		logDefault("onQSOStart: " + callsign + "; " + location + "; " + hostname);
		// Logged after the onQSOStart line, so the output always reads onQSOStart, then
		// dismissConnectAlert.
		dismissConnectAlert();
	}
	
	public void updateRecentQSOsView(Stack<StationEntry> entries)
	{ 
		logDefault("updateRecentQSOsView");
	}
	
	public void dismissTransmitView()
	{ 
		logDefault("dismissTransmitView");
	}

	public void onQSOEnd() 
	{ 
		logDefault("onQSOEnd");
	}

	public void onConnectAttempt(String name) 
	{ 
		logDefault("onConnectAttempt: " + name);
	}

	public void abortConnectAttempt( String message, boolean timeoutAttempt)
	{ 
		logDefault("abortConnectAttempt: " + message);
	}

	public void refreshFavoritesView()
	{ 
		logDefault("refreshFavoritesView");
	}
	
	public void appendIncomingChatText(String msg)
	{ 
		logDefault("appendIncomingChatText: " + msg);	
	}
	
	public void dismissNetworkAlert()
	{ 
		logDefault("dismissNetworkAlert");	
	}
	
	public void showNetworkAlert(String message)
	{ 
		logDefault("showNetworkAlert: " + message);	
	}
	
	public void playSound(int id) 
	{
		logDefault("playSound: " + id);	
	}
	
	public void onReceive(boolean active)
	{	
		logDefault("onReceive: " + active);	
	}
		
	public void onTransmit(boolean active) 
	{ 
		logDefault("onTransmit: " + active);	
	}

	public void onBYEReceived(String causeString) 
	{ 
		logDefault("onBYEReceived: " + causeString);	
	}
	
	public void presentWelcomeDialog()
	{ 
		logDefault("presentWelcomeDialog");
	}

	public void onInitialLogin() 
	{ 
		logDefault("onInitialLogin");
	}

	public void showLoginFailedMessage(String msg)
	{ 
		logDefault("showLoginFailedMessage: " + msg);
	}
	
	public void switchToStationListView()
	{ 
		logDefault("switchToStationListView");
	}
	
	public void switchToQSOView()
	{ 
		logDefault("switchToQSOView");
	}
	
	public void onStationText(String msg)
	{ 
		logDefault("onStationText: " + msg);
	}
		
	public void showNetworkActivityIndicator(boolean show)
	{ 
		logDefault("showNetworkActivityIndicator: " + show);
	}
		
	public void showProxyError(String msg)
	{ 
		logDefault("showProxyError: " + msg);
	}
	
	public void onRelayPing(InetAddress relay, boolean status)
	{ 
		logDefault("onRelayPing: " + status);
	}
	
	public void onProxyConnected(InetAddress proxy, String serverlist)
	{ 
		// proxy must not be null, because toString() is called on it directly and would throw
		// NullPointerException. A null serverlist is only concatenated, so it prints as "null".
		logDefault("onProxyConnected: " + proxy.toString() + " " + serverlist);
	}
	
	public void approveUnsolicitedConnectionRequest(String message)
	{ 
		logDefault("approveUnsolicitedConnectionRequest: " + message);
	}
	
	public void appExit()
	{ 
		logDefault("appExit");
	}
}
