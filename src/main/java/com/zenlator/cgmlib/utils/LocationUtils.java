/*
 * Reports whether location is on by asking LocationManager about the GPS and network providers;
 * either one enabled is enough.
 */
package com.zenlator.cgmlib.utils;

import android.content.Context;
import android.location.LocationManager;

public class LocationUtils {

    /**
     * True when GPS or network location is on.
     */
    public static boolean isLocServiceEnable(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
