/*
 * Stand-in for the ad SDK's start-up call that the Application makes (an obfuscated class of a
 * library served by no registry here). It does nothing.
 */
package c.a.a;

import android.content.Context;

public class a_2 {
    public static void a(Context context, String appId, boolean enabled) {
    }
}
