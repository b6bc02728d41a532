/*
 * Stand-in for Google Mobile Ads' AdView (Play services are served by no registry here, and the ad
 * service is not rebuilt). It takes the banner's size and unit id and stays an empty view of that
 * size; loadAd fetches nothing and destroy only empties the view.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * The listener is ignored, so no ad event ever fires, unlike the real AdView.
     */
    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
        if (adSize != null) {
            setMinimumHeight((int) (adSize.getHeight() * getResources().getDisplayMetrics().density));
        }
    }

    public void destroy() {
        removeAllViews();
    }
}
