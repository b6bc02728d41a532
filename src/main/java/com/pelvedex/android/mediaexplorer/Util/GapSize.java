/*
 * Two constant pixel gaps, 0 and 10, read through getGap.
 */
package com.pelvedex.android.mediaexplorer.Util;

enum GapSize {
	GAP_LAND(0),
	GAP_PORT(10);
	
	private final int	gap;
	
	GapSize(int size) {
		gap = size;
	}
	public int getGap() { return gap; }
}
