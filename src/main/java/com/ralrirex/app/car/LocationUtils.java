/*
 * Keeps one shared instance that finds the phone's position. It first tries each enabled
 * provider's last known fix, and if none is found it registers one listener on every enabled
 * provider. That listener keeps overwriting the cached location until
 * removeLocationUpdatesListener is called.
 */
package com.ralrirex.app.car;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * The phone's location, from the last known fix or, until one comes, from location updates.
 */
public class LocationUtils {
    private static LocationUtils instance;
    private final LocationManager locationManager;
    private Location location;
    private boolean listening = false;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location newLocation) {
            location = newLocation;
        }
    };

    private LocationUtils(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Keeps the application context rather than the caller's, so the shared instance does not hold
     * on to an activity.
     */
    public static synchronized LocationUtils getInstance(Context context) {
        if (instance == null) {
            instance = new LocationUtils(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns null while no location is known, and then listens on every enabled provider.
     */
    public Location showLocation() {
        if (location == null) {
            for (String provider : locationManager.getProviders(true)) {
                // Takes the first provider that has any fix at all, whatever its age or accuracy.
                location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    break;
                }
            }
        }
        if (location == null && !listening) {
            for (String provider : locationManager.getProviders(true)) {
                // Asks for updates every 1000 ms with no minimum distance, so every new fix
                // replaces the cached one.
                locationManager.requestLocationUpdates(provider, 1000L, 0f, listener);
            }
            // The flag stops later calls from registering the listener again while it is already
            // registered.
            listening = true;
        }
        return location;
    }

    public void removeLocationUpdatesListener() {
        locationManager.removeUpdates(listener);
        // Once this is cleared, the next call to showLocation that still finds no location
        // registers the listener again.
        listening = false;
    }
}
