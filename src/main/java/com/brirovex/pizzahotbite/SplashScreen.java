package com.brirovex.pizzahotbite;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.brirovex.pizzahotbite.app.Main;

/**
 * Launcher screen, also opened by a push notification: shows the splash for a moment, then opens
 * Main and closes.
 */
public class SplashScreen extends Activity {

    /**
     * Delay in milliseconds before Main opens.
     */
    private static final int SPLASH_TIME = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_splash_screen);

        try {
            // The version name from the package manager, or the build's own name if the package
            // lookup fails.
            StartMain.version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            StartMain.version = BuildConfig.VERSION_NAME;
        }

        // Runs on the main thread after SPLASH_TIME ms.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashScreen.this, Main.class);
                // Main opens on the tab this extra names, if the caller gave one.
                if (getIntent().hasExtra("selected_tab")) {
                    intent.putExtra("selected_tab", getIntent().getIntExtra("selected_tab", 0));
                }
                startActivity(intent);
                // Closing here keeps Back in Main from returning to the splash.
                finish();
            }
        }, SPLASH_TIME);
    }
}
