package jp.co.pelvedex.baassdk;

import java.util.List;

/**********************************************************
 * get landmark data container class
 **********************************************************/
class ModelLandmarkList {
	/**
	 * Landmarks with distance fields filled in later by LocationIntentService.
	 */
	public List<Landmark> lm;
}
