package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Play services' availability check: the stand-in services are always there, so the
 * app's GCM code runs.
 */
public class GooglePlayServicesUtil {

	/**
	 * Never inspects the device, unlike the real check.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
