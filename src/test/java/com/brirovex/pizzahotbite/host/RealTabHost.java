/*
 * Marks this class as the Robolectric shadow of TabHost; it inherits the view-group shadow and
 * adds nothing.
 */
package com.brirovex.pizzahotbite.host;
import org.robolectric.annotation.Implements; import org.robolectric.shadows.ShadowViewGroup; import android.widget.TabHost;
@Implements(TabHost.class) public class RealTabHost extends ShadowViewGroup {}
