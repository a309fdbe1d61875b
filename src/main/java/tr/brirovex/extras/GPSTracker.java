package tr.brirovex.extras;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the device's last known position once, when it is built. It registers for no updates, so
 * it needs no Looper and may be built on a background thread.
 */
public class GPSTracker {

    private Location location;
    private boolean canGetLocation = false;

    public GPSTracker(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        // All enabled providers are asked. Because the test is a strict "newer than", on equal
        // times the provider earlier in this list keeps its position.
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
        for (String provider : providers) {
            try {
                if (!locationManager.isProviderEnabled(provider)) {
                    continue;
                }
                Location last = locationManager.getLastKnownLocation(provider);
                // The newest fix of all enabled providers wins.
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            } catch (SecurityException e) {
                // Location permission not granted: this provider gives nothing.
            } catch (IllegalArgumentException e) {
                // The provider does not exist on this device.
            }
        }
        // Set once here and never changed: true only when some provider had a last known position.
        canGetLocation = location != null;
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    /**
     * 0 when there is no position. Check canGetLocation first, since 0, 0 is also a real place.
     */
    public double getLatitude() {
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }
}
