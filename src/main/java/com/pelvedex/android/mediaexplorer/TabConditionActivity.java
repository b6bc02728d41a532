/*
 * A TabActivity base that, each time its content changes, rebuilds the TabWidget's parent in a
 * fixed order: an optional ad banner first, then the tabs inside a 55 dp wrapper, then the
 * parent's other children in their earlier order. Whether a banner layout is built depends on
 * MediaExplorer.AD_TYPE and on MediaExplorerUtils.isJapanCarrier. The banner is a Google Mobile
 * Ads AdView kept in adView, which onDestroy destroys while also clearing the logo view.
 */
package com.pelvedex.android.mediaexplorer;

import android.app.TabActivity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabWidget;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorer;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;


import java.util.ArrayList;
import java.util.Iterator;

/**
  *  タブを構成するクラス
  */
public class TabConditionActivity extends TabActivity {
    //広告用
    public final static int bannerHeightDp = AdSize.BANNER.getHeight();
    /**
     * Standard banner size in dp, taken from the ads library.
     */
    public final static int bannerWidthDp = AdSize.BANNER.getWidth();

	protected ImageView logoImage;
	protected AdView adView;

	private LinearLayout contentLayout;

	/**
	 * Also records the new layout as the one getContentLayout returns, so the last layout created
	 * is the one reported.
	 */
	private LinearLayout createLayout(int width, int height, int color){

		LinearLayout linearLayout=new LinearLayout(getApplicationContext());
		linearLayout.setVisibility(View.VISIBLE);
		linearLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		linearLayout.setBackgroundColor(color);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, height);
		linearLayout.setLayoutParams(lp);
		linearLayout.removeAllViews();
		setContentLayout(linearLayout);

		return linearLayout;
	}

	private LinearLayout createWrapper(ViewGroup layout, int dp){
		LinearLayout newLayout=new LinearLayout(layout.getContext());
		// The width fills the parent and the height is the given dp converted to pixels.
		ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, MediaExplorerUtils.dpToPixels(this.getApplicationContext(), dp));
		newLayout.setLayoutParams(params);
		newLayout.setOrientation(LinearLayout.VERTICAL);
		// The negative top padding lifts the contents by 5 pixels.
		newLayout.setPadding(0, -5, 0, 0);

		return newLayout;
	}

	private ArrayList<View> detachChildren(ViewGroup view) {

		ArrayList<View> views=new ArrayList<View>();
		// 残りの View を一旦外して追加し直す
		int childCount=view.getChildCount();
		for(int i=0; i<childCount; i++) {
			views.add(view.getChildAt(i));
		}
		view.removeAllViews();

		return views;
	}

	private void setContentLayout(LinearLayout view){
		this.contentLayout=view;
	}

	private void addAdBanner(ViewGroup layout) {
		LinearLayout linearLayout = null;
		
		// IMobile when the carrier check is false builds and loads one layout, then falls through
		// into Nend and AdMob, which build and load a second one. That second layout and its
		// AdView are what linearLayout and adView end up holding. IMobile and Nend add nothing
		// when the check is true. Nend when it is false builds one layout, AdMob always builds
		// one, and other types build none.
		switch (MediaExplorer.AD_TYPE)
		{
			case IMobile:
				if (!MediaExplorerUtils.isJapanCarrier(getApplicationContext())){
					linearLayout=createLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.BLACK);
					loadAd(linearLayout);
				}
				// falls through
            case Nend:
                if (MediaExplorerUtils.isJapanCarrier(getApplicationContext())){
                    break;
                }
				// falls through
			case AdMob:
				linearLayout=createLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.BLACK);
				loadAd(linearLayout);
				break;
			default:
				break;
		}
		
		// Only a layout that actually holds an ad view is attached to the parent.
		if(linearLayout!=null && linearLayout.getChildCount()>0) {
			layout.addView(linearLayout);

		}
	}

	/**
	 * Builds a standard banner AdView, starts one ad request and adds the view at full width. The
	 * view is kept in adView so onDestroy can destroy it.
	 */
	private void loadAd(LinearLayout linearLayout){

		AdSize adSize = AdSize.BANNER;

		// Google AdMob SDK
		adView = new AdView(this);
		// バナーの大きさを設定する
		adView.setAdSize(adSize);
		// 広告ユニットID
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		AdRequest adRequest = new AdRequest.Builder().build();

		// AdViewにAdRequestを読み込む
		adView.loadAd(adRequest);

		linearLayout.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	protected LinearLayout getContentLayout()
	{
		return contentLayout;
	}

	@Override
	public void onContentChanged(){
		super.onContentChanged();

		TabWidget tabWidget = getTabWidget();
		ViewParent parent=tabWidget.getParent();
		// When the TabWidget's parent is not a ViewGroup, the layout is left as it is.
		if(parent instanceof ViewGroup)

		{
			ViewGroup viewParent=(ViewGroup)parent;			
			
			LinearLayout layout=createWrapper(viewParent, 55);

			// TabWidgetをラッパーに移し、広告バナーの下に並べ直す
			viewParent.removeView(tabWidget);

			layout.addView(tabWidget);

			// Once the TabWidget has been removed, the rest of the children are detached so the
			// banner and the wrapper can be placed ahead of them.
			ArrayList<View> children=detachChildren(viewParent);

			addAdBanner(viewParent);

			viewParent.addView(layout);

			Iterator<View> iterator = children.iterator();
			while (iterator.hasNext()) {
				View child=iterator.next();
				viewParent.addView(child);
			}
		}

	}

	/**
	 * Clears the logo's bitmap, background and listener so the destroyed activity no longer holds
	 * them through the view, and destroys the ad banner so its web view and timers stop.
	 */
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (adView != null)
    	{
    		adView.destroy();
    	}
    	if (logoImage != null)
    	{
    		logoImage.setImageBitmap(null);
    		logoImage.setBackgroundDrawable(null);
        	logoImage.setOnClickListener(null);
    	}
    }
}
