/*
 * Holds the client's user-facing English texts as public, non-final String fields, so an instance
 * can have any text replaced one field at a time after construction.
 */
package org.quavono.client;

public class LocalizedStrings
{
	public String LOCATIONS = "Locations";
	public String NODE_TYPES = "Node Types";
	public String RECENT_QSOS = "Recent QSOs";
	
	public String REPEATERS = "Repeaters";
	public String LINKS = "Links";
	public String CONFERENCES = "Conferences";
	public String USERS = "Users";
	
	public String NOT_LOGGED_IN = "not logged in";
	public String ALL_AREAS = "All Areas";
	public String AREA = "Area";
	
	public String ECHO_TEST_SERVER = "Echo Test Server";
	
	public String UNITED_STATES = "United States";
	
	/**
	 * A format pattern with one %s slot that must be filled before display.
	 */
	public String NETWORK_ERROR_MESSAGE = "There was a problem communicating with the QuavoNo server: %s.\n\nPlease check your Internet connection.";
	public String NO_PROXY_MESSAGE = "Cannot connect to any available proxy.\n\nPlease be sure you have an active Internet connection.";
	/**
	 * Takes two arguments in order, a string for %s and then an integer for %d; String.format
	 * throws IllegalFormatConversionException if the second is not an integer type.
	 */
	public String PROXY_CONNECT_FAILED = "QuavoNo cannot connect to the proxy at %s on port %d. Please check your settings and your Internet connection.";
	public String PROXY_DISCONNECT = "The QuavoNo Proxy disconnected unexpectedly.\n\nThere might be a problem with the Internet connection.";
	
	public String NOTIFICATION_TICKER_TEXT = "QuavoNo is logged in";
	/**
	 * Each notification content text takes one %s argument.
	 */
	public String NOTIFICATION_CONTENT_TEXT = "Logged in as %s";
    public String NOTIFICATION_CONTENT_TEXT_CONNECTED = "Connected to %s";
    
    public String NO_ROUTE_AVAILABLE = "No route is available to the station you selected. Please try again later.";
	public String CALL_CQ = "Call CQ";
}
