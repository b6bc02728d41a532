/*
 * Pairs a bitmap with a rotation in degrees. From the pair it derives the size the bitmap takes on
 * screen and a matrix that draws it turned about its centre. Rotations of 90 and 270 swap the
 * width and height.
 */
package com.pelvedex.android.mediaexplorer;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class RotatableBitmap {
    private Bitmap bitmap;
    private int rotation;
    public RotatableBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.rotation = 0;
    }
    public RotatableBitmap(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        // Kept below 360 in size, so 450 becomes 90; setRotation stores its value without this
        // step.
        this.rotation = rotation % 360;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getDisplayWidth() {
        if (isSideways()) {
            return bitmap.getHeight();
        } else {
            return bitmap.getWidth();
        }
    }

    /**
     * Moves the bitmap centre to the origin, rotates, then moves to the centre of the display box.
     * For a 100x50 bitmap at 90 degrees, it shifts by (-50, -25), rotates, then shifts by (25,
     * 50), filling a 50x100 area.
     */
    public Matrix createRotationMatrix() {
        Matrix matrix = new Matrix();
        if (rotation != 0) {
            matrix.preTranslate(-(bitmap.getWidth() / 2), -(bitmap.getHeight() / 2));
            matrix.postRotate(rotation);
            matrix.postTranslate(((float) getDisplayWidth()) / 2,
                    ((float) getDisplayHeight()) / 2);
        }
        return matrix;
    }

    public int getRotation() {
        return rotation;
    }

    public int getDisplayHeight() {
        if (isSideways()) {
            return bitmap.getWidth();
        } else {
            return bitmap.getHeight();
        }
    }

    public boolean isSideways() {
        // Counts whole quarter turns: 90 and 270 give true and 180 gives false. 45 counts as zero
        // quarter turns, so it gives false.
        return (rotation / 90) % 2 != 0;
    }

    /**
     * A second call does nothing. Afterwards getDisplayWidth and getDisplayHeight have no bitmap
     * to measure.
     */
    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
