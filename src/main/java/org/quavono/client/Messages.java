/*
 * Holds the client's fixed English text as public static final String constants, with no behaviour
 * of their own. Some are plain labels. Some start or end with spaces, newlines or punctuation so
 * they can be joined to other text. Others contain java.util.Formatter conversions (%s, %d, %%)
 * meant for String.format, with arguments supplied in the order the text reads. Several constants
 * carry exactly the same text under different names.
 */
package org.quavono.client;

/**
 * Each constant is set from a literal, which makes it a compile-time constant that the Java
 * compiler copies into every class that reads it; after changing a value, recompile those classes
 * as well, or they keep showing the old text.
 */
public class Messages
{

	//STATION MESSAGES
	public final static String IDS_STRING160 = "The selected station is already connected.";
	/**
	 * Same text as IDS_STRING221, so comparing the resulting text with equals() cannot tell which
	 * of the two was used.
	 */
	public final static String IDS_STRING161 = "Manual";
	public final static String IDS_STRING162 = "Callsign or password config changed";
	public final static String IDS_STRING163 = "Peer limit reduced";
	/**
	 * Same text as IDS_STRING252.
	 */
	public final static String IDS_STRING164 = "Shutdown";
	/**
	 * Ends with two newlines, so text appended after it starts after a blank line; for example,
	 * adding "Busy" gives this sentence, an empty line, then "Busy".
	 */
	public final static String IDS_STRING165 = "The following information was returned by the remote server:\n\n";
	public final static String IDS_STRING166 = "Reconnect";
	/**
	 * Takes one %s; String.format(IDS_STRING167, "TEST-L") gives "Reconnect to TEST-L".
	 */
	public final static String IDS_STRING167 = "Reconnect to %s";
	public final static String IDS_STRING168 = "System Log";
	public final static String IDS_STRING169 = "Callsign Log";
	public final static String IDS_STRING170 = "Disable Link";
	public final static String IDS_STRING171 = "Enable Link";
	public final static String IDS_STRING172 = "Please re-start QuavoNo for this option to take effect.";
	/**
	 * The "\n\n" splits the message into two paragraphs; this text, IDS_STRING266 and
	 * IDS_STRING338 differ only in how their second paragraphs word the required audio format.
	 */
	public final static String IDS_STRING175 = "The selected WAV file is not in the correct format.\n\nWAV files for QuavoNo must be 8-bit, 8000-Hz, PCM Mono.";
	public final static String IDS_STRING176 = "The selected file could not be loaded, is not a valid sound file, or is not in a format recognized by QuavoNo.";
	public final static String IDS_STRING177 = "Resume Playback";
	public final static String IDS_STRING178 = "Pause Playback";
	public final static String IDS_STRING179 = "MAIN";
	/**
	 * Two paragraphs separated by a blank line, with no conversions, so it can be shown as is.
	 */
	public final static String IDS_STRING180 = "QuavoNo is already running.\n\nPlease switch to the running instance of QuavoNo, or shut it down.";
	public final static String IDS_STRING181 = "System Reset";
	public final static String IDS_STRING182 = "Profile changed";
	public final static String IDS_STRING184 = "Link Enabled";
	public final static String IDS_STRING185 = "Link Disabled";
	public final static String IDS_STRING186 = "DTMF Disconnect command";
	/**
	 * The two spaces after the colon are kept in the formatted output.
	 */
	public final static String IDS_STRING187 = "Connected to:  %s";
	/**
	 * Same text as IDS_STRING206; %d needs an integral argument such as Integer or Long, and
	 * passing a String or Double throws IllegalFormatConversionException. With 3 it gives "3
	 * stations connected".
	 */
	public final static String IDS_STRING188 = "%d stations connected";
	public final static String IDS_STRING189 = "Peer requested disconnect";
	public final static String IDS_STRING190 = "Listed as busy";
	public final static String IDS_STRING191 = "Link disabled";
	public final static String IDS_STRING192 = "Conference limit reached";
	public final static String IDS_STRING193 = "Callsign changed to %s";
	public final static String IDS_STRING194 = "Callsign on Deny list";
	public final static String IDS_STRING195 = "Address on Deny list";
	public final static String IDS_STRING196 = "Callsign or address not on Accepted list";
	public final static String IDS_STRING197 = "Node type denied";
	public final static String IDS_STRING198 = "Country denied";
	public final static String IDS_STRING199 = "Conference cannot join existing conference";
	public final static String IDS_STRING200 = "Cannot conference with conference server already connected";
	/**
	 * Two %s conversions filled in order, station first and reason second;
	 * String.format(IDS_STRING201, "TEST-R", IDS_STRING194) ends "connect to TEST-R.\n\nReason:
	 * Callsign on Deny list." The template supplies the final period, so reason texts that end
	 * without one fit.
	 */
	public final static String IDS_STRING201 = "Your current Security settings do not allow you to connect to %s.\n\nReason: %s.";
	/**
	 * Starts with a space so it can be appended straight after a name: "TEST-L" + IDS_STRING202
	 * gives "TEST-L (outbound)".
	 */
	public final static String IDS_STRING202 = " (outbound)";
	public final static String IDS_STRING203 = "Connecting to %s ...";
	public final static String IDS_STRING204 = "Connecting ...";
	/**
	 * The singular form for exactly one station has no conversion; IDS_STRING206 holds the %d
	 * plural form.
	 */
	public final static String IDS_STRING205 = "1 station connected";
	public final static String IDS_STRING206 = "%d stations connected";
	public final static String IDS_STRING207 = "[Not in QSO]";
	public final static String IDS_STRING208 = "Last connection: %s";
	public final static String IDS_STRING209 = "Attempt failed";
	/**
	 * Station first, then reason; with IDS_STRING212 as the reason it gives "Cannot connect to
	 * TEST-L - Timed out". IDS_STRING211 is the same message without a station.
	 */
	public final static String IDS_STRING210 = "Cannot connect to %s - %s";
	public final static String IDS_STRING211 = "Cannot connect - %s";
	public final static String IDS_STRING212 = "Timed out";
	/**
	 * With 30 it gives "Timeout in 30 sec"; the argument must be integral, as for any %d.
	 */
	public final static String IDS_STRING213 = "Timeout in %d sec";
	public final static String IDS_STRING214 = "TIMEOUT";
	public final static String IDS_STRING215 = "Extended RX Timeout";
	public final static String IDS_STRING216 = "RX TIMEOUT";
	public final static String IDS_STRING217 = "Exceeded key-down time";
	public final static String IDS_STRING218 = "Dead Carrier Timeout";
	public final static String IDS_STRING219 = "Peer %s has switched to/from CONF";
	public final static String IDS_STRING220 = "Peer became a conference";
	public final static String IDS_STRING221 = "Manual";
	/**
	 * The %s after the semicolon takes the detail text; IDS_STRING223 has the same form for the
	 * input device.
	 */
	public final static String IDS_STRING222 = "Cannot open wave out device; %s";
	public final static String IDS_STRING223 = "Cannot open wave in device; %s";
	public final static String IDS_STRING224 = "version";
	public final static String IDS_STRING225 = "UI-View32 not in TNC mode; check configuration";
	public final static String IDS_STRING226 = "Cannot connect to UI-View32.  Be sure that UI-View32 is the current version, and properly installed.";
	public final static String IDS_STRING227 = "Cannot connect to UI-View32; check configuration";
	public final static String IDS_STRING228 = "The host address you entered is not found or invalid.";
	public final static String IDS_STRING229 = "The node number you entered is not found on the system.";
	public final static String IDS_STRING230 = "The callsign you entered is not found on the system.";
	/**
	 * Pairs with IDS_STRING232; each takes one %s placed before the verb, e.g. "TEST-L found".
	 */
	public final static String IDS_STRING231 = "%s found";
	public final static String IDS_STRING232 = "%s not found";
	public final static String IDS_STRING233 = "Find Next";
	/**
	 * The brackets and ellipses are literal text, not format syntax, so it can be shown without
	 * String.format.
	 */
	public final static String IDS_STRING234 = "[...File too large; earlier entries omitted...]";
	public final static String IDS_STRING235 = "Are you sure you want to erase the entire log?";
	public final static String IDS_STRING238 = "Callsign";
	public final static String IDS_STRING239 = "Code";
	public final static String IDS_STRING240 = "Country";
	public final static String IDS_STRING241 = "Count";
	public final static String IDS_STRING242 = "Login I/O err";
	/**
	 * Takes one %s after "Login err: "; IDS_STRING245 has the same form for logout, and
	 * IDS_STRING242 and IDS_STRING244 carry no detail.
	 */
	public final static String IDS_STRING243 = "Login err: %s";
	public final static String IDS_STRING244 = "Logout I/O err";
	public final static String IDS_STRING245 = "Logout err: %s";
	public final static String IDS_STRING246 = "Check configuration.";
	public final static String IDS_STRING247 = "Fetching data...";
	public final static String IDS_STRING248 = "Trying %s";
	public final static String IDS_STRING249 = "Failed %s";
	public final static String IDS_STRING250 = "Did you know...";
	/**
	 * These labels, running through IDS_STRING259, take the same form as the "Startup" that
	 * LogCollector's body comment gives as an example event name.
	 */
	public final static String IDS_STRING251 = "Startup";
	/**
	 * Same text as IDS_STRING164.
	 */
	public final static String IDS_STRING252 = "Shutdown";
	public final static String IDS_STRING253 = "Connect";
	public final static String IDS_STRING254 = "WebCommand";
	public final static String IDS_STRING255 = "DTMFCommand";
	public final static String IDS_STRING256 = "ConnectAttemptFailed";
	public final static String IDS_STRING257 = "Verifying";
	public final static String IDS_STRING258 = "Access Denied";
	public final static String IDS_STRING259 = "Disconnect";
	/**
	 * Ends with a space so an appended value follows directly, e.g. "Grid Square: " followed by
	 * the value.
	 */
	public final static String IDS_STRING260 = "Grid Square: ";
	public final static String IDS_STRING261 = "[external]";
	public final static String IDS_STRING262 = "[system default]";
	public final static String IDS_STRING263 = "Please provide a Location (or Description), at least 3 characters long.";
	public final static String IDS_STRING264 = "Function";
	public final static String IDS_STRING265 = "Sequence";
	public final static String IDS_STRING266 = "The selected WAV file is not in the correct format.\n\nCustom IDs must be 8-bit, 8000-Hz, PCM Mono.";
	public final static String IDS_STRING267 = "The selected file could not be loaded, or is not a valid WAV file.";
	public final static String IDS_STRING268 = "[none]";
	public final static String IDS_STRING269 = "default";
	public final static String IDS_STRING270 = "The callsign must be at least 3 characters long.";
	/**
	 * Differs from IDS_STRING334 only in that one lacks the final "first".
	 */
	public final static String IDS_STRING271 = "The callsign may not contain punctuation.\n\nIf you are entering a callsign with a -L or -R suffix, please choose Sysop mode.";
	public final static String IDS_STRING272 = "The password must be at least 3 characters long.";
	public final static String IDS_STRING273 = "Please enter your Name, at least 2 characters long.";
	public final static String IDS_STRING274 = "The callsign must end with -L or -R for Sysop mode.";
	public final static String IDS_STRING275 = "The format of the callsign you entered does not appear to be valid.\n\nPlease re-enter.";
	public final static String IDS_STRING276 = "Are you sure you want to change to a different callsign, or set the password?";
	/**
	 * The %s falls after a blank line, so the filled-in value appears on its own line.
	 */
	public final static String IDS_STRING277 = "The password is set to:\n\n%s";
	public final static String IDS_STRING278 = "Connected";
	public final static String IDS_STRING279 = "Disconnected";
	public final static String IDS_STRING280 = "Station Info";
	public final static String IDS_STRING281 = "Link Up";
	public final static String IDS_STRING282 = "Link Down";
	public final static String IDS_STRING283 = "Courtesy Tone";
	public final static String IDS_STRING284 = "Activity Reminder";
	public final static String IDS_STRING285 = "Preferences";
	public final static String IDS_STRING286 = "System Setup";
	public final static String IDS_STRING287 = "Sysop Setup";
	public final static String IDS_STRING288 = "Links";
	public final static String IDS_STRING289 = "Repeaters";
	public final static String IDS_STRING290 = "Users";
	public final static String IDS_STRING291 = "off";
	public final static String IDS_STRING292 = "Station";
	public final static String IDS_STRING293 = "Location/Description";
	public final static String IDS_STRING294 = "Name";
	public final static String IDS_STRING295 = "Conferences";
	public final static String IDS_STRING296 = "New Folder";
	public final static String IDS_STRING297 = "NewCall";
	/**
	 * Differs from IDS_STRING301 only in spelling; IDS_STRING307 and IDS_STRING308 are the same
	 * kind of pair.
	 */
	public final static String IDS_STRING300 = "Add to Favorites";
	public final static String IDS_STRING301 = "Add to Favourites";
	public final static String IDS_STRING302 = "Description";
	public final static String IDS_STRING303 = "Locations";
	public final static String IDS_STRING304 = "Node Types";
	public final static String IDS_STRING305 = "Alarms";
	public final static String IDS_STRING306 = "New";
	public final static String IDS_STRING307 = "Favourites";
	public final static String IDS_STRING308 = "Favorites";
	public final static String IDS_STRING309 = "[unknown]";
	public final static String IDS_STRING310 = "(not logged in)";
	public final static String IDS_STRING311 = "Status";
	public final static String IDS_STRING312 = "Local Time";
	public final static String IDS_STRING313 = "Node";
	/**
	 * The asterisks are literal, since Formatter gives "*" no meaning; with "TEST-L" it gives
	 * "**Doubling with TEST-L**".
	 */
	public final static String IDS_STRING314 = "**Doubling with %s**";
	public final static String IDS_STRING315 = "Host: %s";
	/**
	 * Begins with a comma and a space for appending after a name; with 2 it gives ", 2 other(s)".
	 */
	public final static String IDS_STRING316 = ", %d other(s)";
	public final static String IDS_STRING317 = "Stat";
	public final static String IDS_STRING318 = "Time";
	public final static String IDS_STRING319 = "Location";
	/**
	 * %d comes before %s, so the count is passed first: String.format(IDS_STRING320, 12,
	 * IDS_STRING288) gives "12 stations on Links".
	 */
	public final static String IDS_STRING320 = "%d stations on %s";
	/**
	 * %% is Formatter's escape for a single percent sign, so with 25 this gives "(25% are busy)";
	 * removing one of the pair changes how the rest of the text is parsed.
	 */
	public final static String IDS_STRING321 = "(%d%% are busy)";
	public final static String IDS_STRING322 = "Filtered";
	/**
	 * Same text as IDS_STRING160.
	 */
	public final static String IDS_STRING323 = "The selected station is already connected.";
	public final static String IDS_STRING324 = "[not resolved]";
	public final static String IDS_STRING325 = "Address";
	public final static String IDS_STRING326 = "Hostname";
	public final static String IDS_STRING327 = "Station Information";
	public final static String IDS_STRING328 = "Index View";
	public final static String IDS_STRING329 = "Explorer View";
	public final static String IDS_STRING330 = "Link";
	public final static String IDS_STRING331 = "enabled";
	public final static String IDS_STRING332 = "disabled";
	public final static String IDS_STRING333 = "Setup of QuavoNo is complete.\n\nClick Finish to continue.";
	public final static String IDS_STRING334 = "The callsign may not contain punctuation.\n\nIf you are entering a callsign with a -L or -R suffix, please choose Sysop mode first.";
	public final static String IDS_STRING335 = "Invalid program module - please re-install QuavoNo";
	/**
	 * Written as pairs of a description and a pattern separated by "|" and closed by "||";
	 * IDS_STRING337 follows the same form.
	 */
	public final static String IDS_STRING336 = "Sound Files (.wav)|*.wav||";
	public final static String IDS_STRING337 = "Text Files (.txt)|*.txt||";
	public final static String IDS_STRING338 = "The selected WAV file is not in the correct format.\n\nThe file must be 8-bit, 8000-Hz, PCM Mono.\n\nPlease select a different file, or choose Cancel.";
	public final static String IDS_STRING339 = "The settings on this page apply to Single User Mode only.  To configure Signals for Sysop mode, please use the Signals tab under Tools-->Sysop Settings.";
	/**
	 * The first %s takes the callsign that will be used and the second the one it replaces, in
	 * that order; the second sentence has no conversions.
	 */
	public final static String IDS_STRING340 = "Note: Based on your selections, QuavoNo will be configured to use the callsign %s instead of %s.  If this call has not already been validated, you will need to wait briefly for validation.";
	public final static String IDS_STRING341 = "Please enter the following information about the REPEATER to which you are linking.  If you prefer to skip this step, or want to enter this information later, click Next.";
	public final static String IDS_STRING342 = "Please enter the following information about your link.  If you prefer to skip this step, or want to enter this information later, click Next.";
	/**
	 * The pattern part lists two wildcards joined by ";", so both extensions appear under one
	 * description.
	 */
	public final static String IDS_STRING343 = "Sound Files (.wav;.mp3)|*.wav;*.mp3||";
	public final static String IDS_STRING346 = "A profile name cannot contain spaces.  Please re-enter.";
	public final static String IDS_STRING347 = "Choose the folder that QuavoNo will use for recorded sound files.";
	public final static String IDS_STRING348 = "Please enter your e-mail address accurately.  This is important in case QuavoNo Support needs to contact you about callsign validation.";
	/**
	 * Takes one %s for the callsign, placed just before the closing colon.
	 */
	public final static String IDS_STRING349 = "Please enter the QuavoNo password for %s:";
	public final static String IDS_STRING350 = "Dial-in control operator connected";
	public final static String IDS_STRING351 = "Dial-in control operator disconnected";
	public final static String IDS_STRING352 = "The connection to the QuavoNo Proxy has been lost.\n\nClick OK to re-connect, or Cancel to exit.";
	public final static String IDS_STRING353 = "Incorrect password for QuavoNo Proxy; check configuration.";
	/**
	 * The \" escapes put real quote marks around the filled-in host, e.g. "X" gives: Cannot
	 * connect to QuavoNo proxy at "X".
	 */
	public final static String IDS_STRING354 = "Cannot connect to QuavoNo proxy at \"%s\".\n\nCheck the proxy configuration.  If the configuration is correct, the proxy may be down or already in use.";
	/**
	 * Same quoting as IDS_STRING354; the single %s sits inside the quotes in the first paragraph.
	 */
	public final static String IDS_STRING355 = "Access denied connecting to QuavoNo Proxy at \"%s\".\n\nThe operator of this proxy is not accepting connections from this callsign.  Please choose a different proxy host.\n\nIf you feel this message is in error, please contact the operator of the proxy.";
	public final static String IDS_STRING356 = "The connect to the QuavoNo Proxy has been lost, because the connect time has been exceeded.\n\nClick OK to re-connect, or Cancel to exit.";
	/**
	 * The port numbers here are literal text, not conversions; the string has no %, so passing it
	 * through String.format leaves it unchanged.
	 */
	public final static String IDS_STRING359 = "The test successfully connected to the QuavoNo server on TCP port 5200.  This means that your system's TCP configuration is correct for use with QuavoNo.";
	public final static String IDS_STRING360 = "The test could not connect to the QuavoNo server on TCP port 5200.  This means that there may be a problem with your system's TCP configuration.  Your security software, or your firewall/router, must be configured to allow a connection to TCP port 5200 on the Internet.";
	/**
	 * IDS_STRING361 and IDS_STRING362 differ only in the port number named, as do the failure
	 * texts IDS_STRING363 and IDS_STRING364.
	 */
	public final static String IDS_STRING361 = "The test successfully exchanged data with an QuavoNo server over UDP port 5198.  This means that your system's UDP port 5198 configuration is correct for use with QuavoNo.";
	public final static String IDS_STRING362 = "The test successfully exchanged data with an QuavoNo server over UDP port 5199.  This means that your system's UDP port 5199 configuration is correct for use with QuavoNo.";
	public final static String IDS_STRING363 = "The test could not exchange data with an QuavoNo server over UDP port 5198.  This means that your security software, or your firewall/router, will need to be configured to accept data on UDP port 5198 and to forward it to the PC on which you will be running QuavoNo.";
	public final static String IDS_STRING364 = "The test could not exchange data with an QuavoNo server over UDP port 5199.  This means that your security software, or your firewall/router, will need to be configured to accept data on UDP port 5199 and to forward it to the PC on which you will be running QuavoNo.";
	public final static String IDS_STRING365 = "The test cannot open an Internet connection.  Be sure that you are connected to the Internet before running this program.  If you are using a DSL or dial-up connection, please establish the Internet connection, then re-run this program.";
	public final static String IDS_STRING366 = "The test cannot resolve the name of the QuavoNo server.  If you are not connected to the Internet, please connect before starting this program.  If you are connected, there may be a problem with your system's DNS (Domain Name Server) configuration.";
	/**
	 * IDS_STRING367 and IDS_STRING368 differ only in the port number named, and neither takes an
	 * argument.
	 */
	public final static String IDS_STRING367 = "The test could not bind to UDP port 5198.  This could mean that another copy of QuavoNo is running.";
	public final static String IDS_STRING368 = "The test could not bind to UDP port 5199.  This could mean that another copy of QuavoNo is running.";
}
