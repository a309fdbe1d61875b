/*
 * Marks this empty class as the Robolectric shadow of TabHost.TabSpec, with no behaviour of its
 * own.
 */
package com.brirovex.pizzahotbite.host;
import org.robolectric.annotation.Implements; import android.widget.TabHost;
@Implements(TabHost.TabSpec.class) public class RealTabSpec {}
