package org.quavono.client;

import java.net.InetSocketAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Simple auxiliary class for logging events.
 */
public class Logger
{
	/**
	 * Date-and-time formatter
	 */
	DateFormat df = new SimpleDateFormat("yyyy-MMM-dd-HH:mm:ss", Locale.US);

	/**
	 * Create and return a date-and-time string for the current time.
	 * 
	 * @return the current date-and-time in string form
	 */
	synchronized String getDateString()
	{
		// SimpleDateFormat is not thread-safe. The synchronized methods keep df used by one thread
		// at a time.
		return df.format(new Date());
	}

	/**
	 * Create and return a date-and-time string based on the given long time.
	 * 
	 * @param time the time to put in string format
	 * @return the date-and-time in string form
	 */
	synchronized String getDateString(long time)
	{
		// time is read as milliseconds since the epoch. A duration passed in prints as an instant
		// near the epoch in the default zone.
		return df.format(new Date(time));
	}
	
	/**
	 * Writes a timestamped message to standard output.
	 * 
	 * @param s
	 *            message to log
	 */
	protected synchronized void log(String s)
	{
		// log and getDateString lock the same object. The nested call re-enters the lock, and
		// concurrent log lines do not interleave.
		System.out.println(getDateString() + ": " + s);
	}

	/**
	 * Logs a disconnect of a specified peer.
	 * 
	 * @param s the peer
	 * @param s2 additional information to log
	 */
	public void logDisconnect(String s, String s2)
	{
		// String concatenation prints a null argument as "null".
		log("Disconnect " + s + " " + s2);
	}

	/**
	 * Log a QSO entry.
	 * 
	 * @param callSign the other station callsign and SSID
	 * @param timeMillis the time in milliseconds, logged as a date
	 * @param s2 additional information to log
	 */
	public void logQSO(String callSign, long timeMillis, String s2)
	{
		log("QSO        " + callSign + " " + getDateString(timeMillis) + " " + s2);
	}

	/**
	 * Log a message about a failed connection attempt.
	 * 
	 * @param callSign the other station's callsign and SSID
	 * @param remoteSocketAddress the other station's address as an InetSocketAddress object
	 * @param additionalInfo additional information to log such as why the attempt was unsuccessful
	 */
	public void logConnectAttemptFail(String callSign, InetSocketAddress remoteSocketAddress, String additionalInfo)
	{
		// remoteSocketAddress must not be null, or toString throws before anything is logged. The
		// same holds for logConnect, logAccessDenied and logUnvalidatedAttempt.
		log("ConnFail   " + callSign + " " + remoteSocketAddress.toString() + " " + additionalInfo);
	}

	/**
	 * Log a message about a connection.
	 * 
	 * @param callSign the other station's call sign and SSID
	 * @param remoteSocketAddress the other station's address as an InetSocketAddress object
	 * @param connectMode the connect mode value to log
	 */
	public void logConnect(String callSign, InetSocketAddress remoteSocketAddress, int connectMode)
	{
		log("Connect    " + callSign + " " + remoteSocketAddress.toString() + " " + connectMode);
	}

	/**
	 * Log a message for an access denied connection attempt.
	 * 
	 * @param callSign the other station's call sign and SSID
	 * @param remoteSocketAddress the other station's address as an InetSocketAddress object
	 * @param denyReason the reason for denial
	 */
	public void logAccessDenied(String callSign, InetSocketAddress remoteSocketAddress, String denyReason)
	{
		log("AccDenied  " + callSign + " " + remoteSocketAddress.toString() + " " + denyReason);
	}

	/**
	 * Log a message for an attempted connection that is not validated.
	 * 
	 * @param callSign the other station's call sign and SSID
	 * @param remoteSocketAddress the other station's address as an InetSocketAddress object
	 */
	public void logUnvalidatedAttempt(String callSign, InetSocketAddress remoteSocketAddress)
	{
		log("NotValid   " + callSign + " " + remoteSocketAddress.toString());
	}
}
