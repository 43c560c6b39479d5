/*
 * One shared LocationListener is registered with each enabled provider. It forwards every fix to
 * whichever callback the latest requestLocation call stored, until stop unregisters it.
 */
package com.mivinex.dthapp4v;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

/**
 * Asks LocationManager for updates from its enabled GPS and network providers and hands each fix
 * to the callback until stop() is called.
 */
public class LocationRequester {

    public interface LocationCallback {
        void onLocationChanged(Location location);
    }

    private LocationManager locationManager;
    private LocationCallback callback;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (callback != null) {
                callback.onLocationChanged(location);
            }
        }
    };

    public void requestLocation(Activity activity, LocationCallback callback) {
        this.callback = callback;
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    // Asks for a fix at most every 1000 ms with a minimum distance of 0 m, so the
                    // phone need not move. A disabled provider is skipped, and with neither
                    // enabled no fix ever arrives.
                    locationManager.requestLocationUpdates(provider, 1000, 0, listener);
                }
            }
        } catch (SecurityException e) {
            // Thrown without location permission; it is only logged, so the callback is never
            // called.
            Log.d("LocationRequester", "requestLocation error ! " + e.getMessage());
        }
    }

    /**
     * removeUpdates takes the single listener object, so one call clears its registrations with
     * both providers. Before any requestLocation call locationManager is null, and nothing
     * happens.
     */
    public void stop() {
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
