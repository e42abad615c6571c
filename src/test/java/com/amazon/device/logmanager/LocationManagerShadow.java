package com.amazon.device.logmanager;

import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Android refuses a location request for a provider the device lacks, where Robolectric's
 * LocationManager makes the provider up: this gives the host Android's answer. Its device has the
 * gps and network providers, and passive as every device does, but no fused one.
 */
@Implements(LocationManager.class)
public class LocationManagerShadow extends ShadowLocationManager {
    @Implementation
    protected void requestLocationUpdates(String provider, long minTime, float minDistance,
            LocationListener listener, Looper looper) {
        if (!LocationManager.PASSIVE_PROVIDER.equals(provider) && !hasProvider(provider)) {
            throw new IllegalArgumentException("provider \"" + provider + "\" does not exist");
        }
        super.requestLocationUpdates(provider, minTime, minDistance, listener, looper);
    }
}
