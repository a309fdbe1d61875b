package com.brirovex.pizzahotbite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brirovex.pizzahotbite.app.Main;
import com.brirovex.pizzahotbite.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): the backend stand-in and the app from its launcher SplashScreen on to Main,
 * printing the texts on screen and writing target/screen.png. Run on its own, not by `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        Main main = Host.startMain();
        View root = main.getWindow().getDecorView();
        try {
            // Waits for the tab host to show a screen and more than eight lines of text; on a
            // timeout it goes on and shows what is there.
            Host.waitUntil(() -> APP.mTabHost.getCurrentView() != null && Host.texts(root).split("\n").length > 8);
        } catch (AssertionError ignored) {
            // Shows whatever the screen holds by then.
        }
        // Three more seconds for late replies and images to arrive before printing.
        long settled = System.currentTimeMillis() + 3000;
        Host.waitUntil(() -> System.currentTimeMillis() > settled);
        System.out.println("---- on screen ----\n" + Host.texts(root) + "-------------------");
        // Draws the decor view as it is laid out; the NATIVE graphics mode gives real pixels.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // FileOutputStream creates no directories, so target has to exist.
        try (FileOutputStream o = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("picture: target/screen.png");
    }
}
