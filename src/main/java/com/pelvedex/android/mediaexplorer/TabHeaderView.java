/*
 * Builds and themes the custom view for one tab of a TabActivity. The constructor inflates
 * layout_custom_tab against the tab widget, then sets the background indicator and the icon for
 * the theme id. Theme ids 0, 1 and 5 select blue, black and pastel, and any other id keeps the
 * blue defaults. The context passed in must be the TabActivity itself, because it is cast to reach
 * the tab host.
 */
package com.pelvedex.android.mediaexplorer;

import android.app.TabActivity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

public class TabHeaderView implements TabViewProvider {

    protected final Context context;
    protected View view;

    public TabHeaderView(Context context, int thema) {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With attachToRoot false, the tab widget supplies layout params but the view is not added
        // to it.
        this.view = layoutInflater.inflate(R.layout.layout_custom_tab,
                ((TabActivity)context).getTabHost().getTabWidget(), false);
        // Must be set before setTabIcon, which reads resources through it.
        this.context = context;
        setTabBackground(thema);
        setTabIcon(thema);
    }

    @Override
    public View getView(Context context) {
        return view;
    }

    public void setTabIcon(int thema) {
        // Default for theme ids outside 0, 1 and 5.
        int iconId = R.drawable.tab_icon_video_blue;

        // 0: blue, 1: black, 5: pastel
        switch (thema) {
        case 0:
            iconId = R.drawable.tab_icon_video_blue;
            break;

        case 5:
            iconId = R.drawable.tab_icon_video_pastel;
            break;

        case 1:
            iconId = R.drawable.tab_icon_video_black;
            break;

        default:
            break;
        }
        ImageView tabIcon = (ImageView) view.findViewById(R.id.ic_tab);
        tabIcon.setImageDrawable(context.getResources().getDrawable(iconId));
    }

    public void setTabBackground(int thema) {
        // Default for theme ids outside 0, 1 and 5.
        int backId = R.drawable.tab_indicator_video_blue;

        switch (thema) {
        case 0:
            backId = R.drawable.tab_indicator_video_blue;
            break;

        case 5:
            backId = R.drawable.tab_indicator_video_pastel;
            break;

        case 1:
            backId = R.drawable.black_tab_indicator_video;
            break;

        default:
            break;
        }

        view.setBackgroundResource(backId);
    }
}
