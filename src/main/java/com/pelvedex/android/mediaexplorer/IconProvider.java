package com.pelvedex.android.mediaexplorer;

/**
 * @brief supplies the icon shown for an entry in a list
 *
 */
public interface IconProvider {

    /**
     * @brief get icon resource id in R class
     * @return drawable resource id of the icon
     */
    public int getIconResId();
}
