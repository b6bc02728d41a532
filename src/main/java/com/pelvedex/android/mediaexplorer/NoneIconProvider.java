/*
 * Picks the list icon for entries of the none kind for a color scheme. The constructor accepts
 * only scheme ids 0, 1 and 5, and throws IllegalStateException for any other id. getIconResId then
 * returns the plain, black or pastel drawable from MediaKind.NONE.
 */
package com.pelvedex.android.mediaexplorer;

public class NoneIconProvider implements IconProvider {
    private int colorScheme;

    NoneIconProvider(int colorSchemeId) {
        switch (colorSchemeId) {
        case 0:
        case 1:
        case 5:
            this.colorScheme = colorSchemeId;
            break;

        default:
            throw new IllegalStateException("The color scheme does not exist.");
        }
    }

    @Override
    public int getIconResId() {
        switch(colorScheme) {
        case 0:
            return MediaKind.NONE.getIconRes();

        case 1:
            return MediaKind.NONE.getBlackIconRes();

        case 5:
            return MediaKind.NONE.getPastelIconRes();

        // The field is private and set only by the constructor, so this branch cannot be reached.
        default:
            return -1;
        }
    }

}
