/*
 * Keeps one shared instance that registers itself with the system LocationManager for
 * network-provider updates and forwards each Location to a single Callback, wrapped in a
 * one-element LocationResult. startLocationUpdates first unregisters any earlier session, so only
 * the latest callback receives fixes. stopLocationUpdates unregisters and drops the callback, and
 * onLocationChanged ignores anything that arrives afterwards.
 */
package selsatec.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.LocationResult;

import java.util.Collections;

/**
 * Coarse location updates from Android's LocationManager, handed on as LocationResult. Callers
 * hold the location permission before starting.
 */
public class LocationHelper implements LocationListener {

    public interface Callback {
        void onLocationResult(LocationResult locationResult);
    }

    private static LocationHelper instance;
    private LocationManager locationManager;
    private Callback callback;

    public static LocationHelper getInstance() {
        if (instance == null) instance = new LocationHelper();
        return instance;
    }

    @SuppressLint("MissingPermission")
    public void startLocationUpdates(Context context, Callback callback) {
        // Clearing first means that starting twice never leaves two registrations or two
        // callbacks.
        stopLocationUpdates();
        this.callback = callback;
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        Location last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // The cached fix is delivered through the same path, so the callback can run synchronously
        // inside this call, before live updates begin.
        if (last != null)
            onLocationChanged(last);
        // Updates come at most once per 60000 ms and only after a 100 m move, and they are
        // delivered on the main looper, so the callback runs on the UI thread.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, this, Looper.getMainLooper());
    }

    public void stopLocationUpdates() {
        if (locationManager != null)
            locationManager.removeUpdates(this);
        locationManager = null;
        // With the callback null, onLocationChanged becomes a no-op for any late fix.
        callback = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (callback != null)
            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
    }

    /**
     * The remaining listener methods are empty because only location changes are forwarded.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
