package com.pelvedex.android.mediaexplorer;

import android.content.Context;
import android.widget.ImageView;

/**
 * Header of the image tab: the video tab's header with the image icon of the colour theme.
 */
public class VideoTabView extends TabHeaderView {

    /**
     * The theme id goes to the parent header; setTabIcon maps the same id to the matching image
     * icon.
     */
    public VideoTabView(Context context, int thema) {
        super(context, thema);
    }

    @Override
    public void setTabIcon(int thema) {
        // 0: blue, 1: black, 5: pastel; any other theme id keeps the blue icon.
        int iconId = R.drawable.tab_icon_image_blue;
        if (thema == 5) {
            iconId = R.drawable.tab_icon_image_pastel;
        } else if (thema == 1) {
            iconId = R.drawable.tab_icon_image_black;
        }
        // The header layout must hold an ImageView with id ic_tab, or this line throws.
        ImageView tabIcon = (ImageView) view.findViewById(R.id.ic_tab);
        tabIcon.setImageDrawable(context.getResources().getDrawable(iconId));
    }
}
