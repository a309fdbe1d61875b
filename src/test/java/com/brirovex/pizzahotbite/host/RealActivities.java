/*
 * Robolectric shadows that make Activity.getParent return the activity's real mParent field.
 * ActivityGroup and TabActivity get shadows that extend this one, so the app's group and tab
 * screens report the parent activity they were embedded in.
 */
package com.brirovex.pizzahotbite.host;
import android.app.Activity; import android.app.ActivityGroup; import android.app.TabActivity;
import org.robolectric.annotation.Implementation; import org.robolectric.annotation.Implements; import org.robolectric.annotation.RealObject; import org.robolectric.shadows.ShadowActivity; import org.robolectric.util.ReflectionHelpers;
public class RealActivities {
  @Implements(Activity.class) public static class ParentActivity extends ShadowActivity {
    @RealObject Activity real;
    /**
     * The field is null for an activity that was not started inside a parent.
     */
    @Implementation protected Activity getParent() { return ReflectionHelpers.getField(real, "mParent"); }
  }
  @Implements(ActivityGroup.class) public static class Group extends ParentActivity {}
  @Implements(TabActivity.class) public static class Tab extends Group {}
}
