package com.pelvedex.android.mediaexplorer;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class IconLoader {
    private IconProvider provider;
    private Context context;

    /**
     * Kinds 0, 1, 2, 8 and 9 select a provider. Any other kind leaves it null, so getIconDrawable
     * throws.
     */
    IconLoader(Context context, int colorSchemeId, int kind) {
        IconProvider provider = null;
        this.context = context;
        switch (kind) {
        case 0:
            provider = new AudioIconProvider(colorSchemeId);
            break;
        case 2:
            provider = new ImageIconProvider(colorSchemeId);
            break;
        case 1:
            provider = new VideoIconProvider(colorSchemeId);
            break;
        case 8:
            provider = new DirectoryIconProvider(colorSchemeId);
            break;
        case 9:
            provider = new NoneIconProvider(colorSchemeId);
            break;
        default:
            break;
        }
        this.provider = provider;
    }

    public Drawable getIconDrawable() {
        int iconId = provider.getIconResId();
        return context.getResources().getDrawable(iconId);
    }
}
