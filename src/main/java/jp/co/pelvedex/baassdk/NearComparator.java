/*
 * Orders landmarks by ascending distance, so sorting with it puts the nearest landmark first.
 */
package jp.co.pelvedex.baassdk;

import java.util.Comparator;

/**
 * compare to landmark distance
 */

class NearComparator implements Comparator<Landmark>{
	@Override
	public int compare(Landmark a, Landmark b){
		if(a.distance > b.distance){
			return 1;
		}else if(a.distance == b.distance){
			return 0;
		}else {
			return -1;
		}
	}
}
