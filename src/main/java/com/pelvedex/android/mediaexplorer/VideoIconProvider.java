/*
 * Maps a video color scheme to the matching video icon resource.
 */
package com.pelvedex.android.mediaexplorer;

public class VideoIconProvider implements IconProvider {

	private int colorScheme;
	
    /**
     * Only schemes 0, 1 and 5 are accepted and any other throws. The field is set nowhere else, so
     * getIconResId never returns its -1 default.
     */
    VideoIconProvider(int colorScheme) {
    	if(colorScheme == 0 || 
    	   colorScheme == 1 ||
    	   colorScheme == 5) {
    		this.colorScheme = colorScheme;
    	} else {
    		throw new IllegalStateException("The color scheme does not exist.");
    	}
    }
    
	@Override
	public int getIconResId() {
		int iconRes = -1;
		switch (colorScheme) {
		case 0:
			iconRes = MediaKind.VIDEO.getBlackIconRes();
			break;
		case 1:
			iconRes = MediaKind.VIDEO.getIconRes();
			break;
		case 5:
			iconRes = MediaKind.VIDEO.getPastelIconRes();
			break;
		}
		return iconRes;
	}
}
