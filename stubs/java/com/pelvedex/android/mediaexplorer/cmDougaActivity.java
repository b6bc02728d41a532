/*
 * Stand-in for the cmDouga video-ad SDK's starter (served by no registry here). It is only
 * reached when MediaExplorer.AD_TYPE is Banner, and does nothing.
 */
package com.pelvedex.android.mediaexplorer;

import android.app.Activity;

public class cmDougaActivity {
    public static void a(Activity activity, String mediaId, int bannerViewId) {
    }
}
