// Stand-in for Google Maps' UiSettings: keeps the map's zoom-controls setting.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean zoomControlsEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        // Only stored; the real map shows or hides its zoom buttons.
        zoomControlsEnabled = enabled;
    }
}
