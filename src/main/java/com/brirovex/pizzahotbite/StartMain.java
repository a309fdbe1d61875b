package com.brirovex.pizzahotbite;

/**
 * Holds the app's version name, set by SplashScreen at start and sent to the backend and shown in
 * the settings.
 */
public class StartMain {

    /**
     * This is null until SplashScreen sets it, so readers must allow for null, as NewUser does.
     */
    public static String version;
}
