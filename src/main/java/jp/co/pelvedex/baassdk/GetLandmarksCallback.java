package jp.co.pelvedex.baassdk;

import java.util.HashSet;

/**
 * Receives the result of NswBaaSManager.getLandmarks (null when no landmark is available).
 */
public interface GetLandmarksCallback {
	/**
	 * Callers must check for null before iterating, since no landmark gives null.
	 */
	void onLandmarkCallback(HashSet<Landmark> landmarks);
}
