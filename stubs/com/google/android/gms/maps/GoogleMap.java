// Stand-in for Google Maps' GoogleMap (its renderer is absent here): keeps its markers and camera
// and writes them as text into the plain view SupportMapFragment shows.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GoogleMap {
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final TextView view;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2;

    GoogleMap(TextView view) {
        this.view = view;
        show();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        show();
        return marker;
    }

    /**
     * The camera jumps to the target at once, unlike Google Maps, which animates the move.
     */
    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
        show();
    }

    private void show() {
        StringBuilder text = new StringBuilder();
        text.append(String.format(Locale.ENGLISH, "Map %.5f, %.5f zoom %.0f",
                cameraTarget.latitude, cameraTarget.longitude, cameraZoom));
        for (Marker marker : markers) {
            LatLng position = marker.getPosition();
            text.append(String.format(Locale.ENGLISH, "\n%s %s (%.5f, %.5f)",
                    marker.getTitle(), marker.getSnippet(), position.latitude, position.longitude));
        }
        view.setText(text);
    }
}
