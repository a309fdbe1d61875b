package com.brirovex.pizzahotbite.host;

import com.brirovex.pizzahotbite.APP;

import server.Backend;

/**
 * The application as the tests host it: before the app's own start it starts a fresh backend
 * stand-in and points the app's "server" setting at it.
 */
public class HostApp extends APP {

    public static Backend backend;

    @Override
    public void onCreate() {
        try {
            // The backend field outlives each application, so the previous test's backend is
            // stopped first.
            if (backend != null) backend.stop();
            backend = Backend.start(0);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        // Set before super.onCreate so the app reads this server when it starts.
        System.setProperty("server", backend.base());
        super.onCreate();
    }
}
