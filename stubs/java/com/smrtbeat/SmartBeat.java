/*
 * Stand-in for the SmartBeat crash-report SDK, which no registry here serves. It reports nothing.
 */
package com.smrtbeat;

import android.app.Activity;
import android.app.Application;

public class SmartBeat {
    public static void initAndStartSession(Application application, String apiKey) {
    }

    public static void disableAutoScreenCapture() {
    }

    public static void notifyOnPause(Activity activity) {
    }

    public static void notifyOnResume(Activity activity) {
    }
}
