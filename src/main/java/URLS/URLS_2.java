/*
 * Holds the build's server addresses and a typeface helper, all as mutable statics. Each group's
 * test, backup and in-use fields start equal to its _MAIN value, so every request, websocket and
 * beacon call goes to one host until something switches them. Nothing here picks between _MAIN and
 * _TEST.
 */
package URLS;

import android.content.Context;
import android.graphics.Typeface;

import com.dsi.q3check.Globals;

/**
 * Server addresses of this build. Each host comes from the system property q3check.server,
 * q3check.websocket or q3check.beacons; without one they point at this machine.
 * Globals.ReInitURLs copies the _MAIN or _TEST address into the one in use.
 */
public class URLS_2 {
	public static Globals.eSystemTypes SystemType = Globals.eSystemTypes.Q3Check;

	public static String SERVER_URL_MAIN = System.getProperty("q3check.server", "http://localhost:8080");
	/**
	 * This is set from SERVER_URL_MAIN as declared above. Static initialisers run in text order,
	 * so moving this line above the _MAIN field would leave it null.
	 */
	public static String SERVER_URL_TEST = SERVER_URL_MAIN;
	public static String SERVER_URL_BACKUP = SERVER_URL_MAIN;
	public static String SERVER_URL_BACKUP_TEST = SERVER_URL_MAIN;
	public static String SERVER_URL = SERVER_URL_MAIN;

	public static String WEB_SOCKET_SERVER_URL_MAIN = System.getProperty("q3check.websocket", "ws://localhost:8081");
	public static String WEB_SOCKET_SERVER_URL_TEST = WEB_SOCKET_SERVER_URL_MAIN;
	public static String WEB_SOCKET_SERVER_URL = WEB_SOCKET_SERVER_URL_MAIN;

	public static String SERVER_BEACONS_URL_MAIN = System.getProperty("q3check.beacons", "http://localhost:8080");
	public static String SERVER_BEACONS_URL_TEST = SERVER_BEACONS_URL_MAIN;
	public static String SERVER_BEACONS_URL = SERVER_BEACONS_URL_MAIN;

	/**
	 * ctx is not read. The typeface is always the platform default family, made bold only when
	 * bBold is set.
	 */
	public static Typeface GetTypeFace(Context ctx, boolean bBold) {
		return Typeface.create(Typeface.DEFAULT, bBold ? Typeface.BOLD : Typeface.NORMAL);
	}
}
