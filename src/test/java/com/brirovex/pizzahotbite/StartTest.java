package com.brirovex.pizzahotbite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirovex.pizzahotbite.app.Main;
import com.brirovex.pizzahotbite.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensMainWithFourTabs() {
        Host.signIn();
        Main main = Host.startMain();
        assertEquals(4, main.getTabHost().getTabWidget().getChildCount());
        assertEquals("1.7", StartMain.version);
        Host.waitUntil(() -> Host.texts(main.getWindow().getDecorView()).contains("Menu"));
        System.out.println(Host.texts(main.getWindow().getDecorView()));
    }
}
