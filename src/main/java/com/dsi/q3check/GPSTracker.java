/*
 * Starts no updates and reads only the providers' cached last fixes. A device that has never found
 * its position therefore gets null.
 */
package com.dsi.q3check;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/** The device's position, as Android's location service last knew it. */
public class GPSTracker {

	private final LocationManager locationManager;

	public GPSTracker(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** The newest known position of the GPS or the network provider, or null without one. */
	public Location getLocation() {
		Location best = null;
		// Both providers are asked and the newer fix wins. For example, a GPS fix at time 1000 and
		// a network fix at 5000 returns the network fix.
		for (String strProvider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				Location l = locationManager.getLastKnownLocation(strProvider);
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		return best;
	}
}
