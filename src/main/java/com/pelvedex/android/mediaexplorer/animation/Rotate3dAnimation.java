/*
 * Rotates a view about its vertical axis with a 3D Camera, moving linearly from fromDegrees to
 * toDegrees as the animation runs, with (centerX, centerY) as the pivot. The Camera is only
 * created in initialize, so applyTransformation depends on the Animation framework calling
 * initialize before the first frame.
 */
package com.pelvedex.android.mediaexplorer.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Rotate3dAnimation extends Animation {
	private Camera camera;
	private final float fromDegrees;
	private final float toDegrees;
	private final float centerX;
	private final float centerY;

	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX,
			float centerY, float depthZ, boolean isLeftToRight) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		final float fromDegrees = this.fromDegrees;
		// Linear interpolation: from 0 to 90 degrees, an interpolatedTime of 0.5 gives 0 + 90 ×
		// 0.5 = 45 degrees.
		float degrees = fromDegrees + (toDegrees - fromDegrees)
				* interpolatedTime;

		final float centerX = this.centerX;
		final float centerY = this.centerY;
		final Camera camera = this.camera;

		final Matrix matrix = t.getMatrix();

		// save and restore bracket the rotation, so each frame starts from an unrotated camera
		// rather than adding to the last frame's angle.
		camera.save();

		camera.translate(0.0f, 0.0f, 0.0f);
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();

		// Moves the pivot to the origin before the rotation and back after it, so the view turns
		// about (centerX, centerY) rather than its top-left corner.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}
}
