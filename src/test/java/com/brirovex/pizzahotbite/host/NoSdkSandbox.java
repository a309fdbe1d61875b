/*
 * A Robolectric shadow whose isSdkSandboxActivityIntent returns false, so no intent the tests
 * start is taken as an SDK sandbox activity intent.
 */
package com.brirovex.pizzahotbite.host;
import org.robolectric.annotation.Implements; import org.robolectric.annotation.Implementation; import android.content.Context; import android.content.Intent;
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class NoSdkSandbox { @Implementation protected static boolean isSdkSandboxActivityIntent(Context c, Intent i) { return false; } }
