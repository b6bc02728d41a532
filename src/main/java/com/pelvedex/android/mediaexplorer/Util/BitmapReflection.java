/*
 * Builds a faded mirror image of a bitmap, choosing the shape from the current screen orientation.
 * When no bitmap is given, both builders decode a placeholder drawable picked by the coloration
 * preference. In landscape the image is mirrored left to right, narrowed and skewed into a
 * trapezoid; in portrait it is flipped upside down over a black fill. Either way the result has
 * the source's width and height and is masked by a gradient so it fades from partly visible to
 * transparent.
 */
package com.pelvedex.android.mediaexplorer.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.preference.PreferenceManager;

import com.pelvedex.android.mediaexplorer.R;

public class BitmapReflection {
    public static Bitmap createReflection(Context context, Bitmap bitmap) {
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return createLandscapeReflection(context, bitmap);
        } else {
            return createPortraitReflection(context, bitmap);
        }
    }

    private static Bitmap createLandscapeReflection(Context context, Bitmap bitmap) {
        Bitmap reflectionImage;
        if (bitmap != null) {
            reflectionImage = bitmap;
        }
        else {
            // The preference is stored as a string, and a value that is not an integer makes
            // Integer.valueOf throw NumberFormatException; 1 and 5 pick their own placeholders,
            // any other value the default one.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int colorationValue = Integer.valueOf(prefs.getString("key_preference_coloration",
                    "0"));
            switch (colorationValue) {
                case 1:
                    reflectionImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.black_musicplayer_noimage);
                    break;
                case 5:
                    reflectionImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.pastel_musicplayer_noimage);
                    break;
                default:
                    reflectionImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.musicplayer_noimage);
                    break;
            }

        }

        // Get height and width of your image
        final int width = reflectionImage.getWidth();
        final int height = reflectionImage.getHeight();

        Matrix matrix = new Matrix();
        // 横方向に縮小して左右反転
        matrix.setScale(0.85f, 1.0f);
        // preScale applies before the 0.85 scale, so each point is mirrored first and then
        // narrowed (x becomes -0.85x); createBitmap moves the result back into positive
        // coordinates, leaving flippedBitmap about 0.85 times the source width.
        matrix.preScale(-1, 1);

        Bitmap flippedBitmap = Bitmap.createBitmap(reflectionImage, 0, 0, width, height, matrix, true);

        // 台形に変形する
        float[] srcPoints = { 0, 0, width, 0, width, height, 0, height };
        // Moves the right edge in by 30 pixels and shortens it by 30 at top and bottom, giving a
        // trapezoid that recedes to the right; a 200x200 source maps its right corners to (170,30)
        // and (170,170).
        float[] dstPoints = { 0, 0, width - 30, 30, width - 30, height - 30, 0, height };

        // srcPoints.length >> 1 is 4 point pairs, the most setPolyToPoly accepts.
        matrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, srcPoints.length >> 1);
        Bitmap perspectiveBitmap = Bitmap.createBitmap(flippedBitmap, 0, 0, flippedBitmap.getWidth(), flippedBitmap.getHeight(), matrix, true);

        // The output keeps the source's dimensions, so parts of the perspective image that fall
        // outside it are clipped.
        final Bitmap bitmapWithReflection = Bitmap.createBitmap(width,
                (height), Bitmap.Config.ARGB_8888);

        Canvas rendererCanvas = new Canvas(bitmapWithReflection);
        // Draw the original stuff
        rendererCanvas.drawBitmap(perspectiveBitmap, 0 + GapSize.GAP_LAND.getGap(), 0, null);

        Paint paint = new Paint();
        // With GAP_LAND at 0 the gradient runs horizontally from (0,0) to (width,0): alpha 0x40,
        // about 25 percent, at the left edge down to 0 at the right, clamped beyond.
        LinearGradient shader = new LinearGradient(0, 0, width, 0 + GapSize.GAP_LAND.getGap(), 0x40ffffff, 0xffffff, Shader.TileMode.CLAMP);
        // Under DST_IN the rectangle's own colour is ignored and each pixel already drawn keeps
        // its colour with its alpha multiplied by the gradient's alpha, which produces the fade.
        paint.setShader(shader);
        // Set the Transfer mode to be porter duff and destination in
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // Draw a rectangle using the paint with our linear gradient
        rendererCanvas.drawRect(0, 0, width, bitmapWithReflection.getHeight() + GapSize.GAP_LAND.getGap(), paint);

        return bitmapWithReflection;
    }

    private static Bitmap createPortraitReflection(Context context, Bitmap bitmap) {
        Bitmap reflectionImage;
        if (bitmap != null) {
            reflectionImage = bitmap;
        }
        else {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int colorationValue = Integer.valueOf(prefs.getString("key_preference_coloration",
                    "0"));
            switch (colorationValue) {
                case 1:
                    reflectionImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.black_musicplayer_noimage);
                    break;
                case 5:
                    reflectionImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.pastel_musicplayer_noimage);
                    break;
                default:
                    reflectionImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.musicplayer_noimage);
                    break;
            }
        }
        // Get height and width of your image
        final int width = reflectionImage.getWidth();
        final int height = reflectionImage.getHeight();

        Matrix matrix = new Matrix();
        matrix.preScale(1.0f, -1.0f);
        Bitmap flippedBitmap = Bitmap.createBitmap(reflectionImage, 0, 0, width, height, matrix, true);

        final Bitmap bitmapWithReflection = Bitmap.createBitmap(width,
                (height), Bitmap.Config.ARGB_8888);

        Canvas rendererCanvas = new Canvas(bitmapWithReflection);
        // Draw the original stuff
        Paint p = new Paint();
        // The default Paint is opaque black, so this fills the whole bitmap before the flipped
        // image is drawn, and transparent parts of the image show black.
        rendererCanvas.drawRect(0, 0, width, height + GapSize.GAP_LAND.getGap(), p);
        rendererCanvas.drawBitmap(flippedBitmap, 0, 0 + GapSize.GAP_LAND.getGap(), null);

        Paint paint = new Paint();
        // The gradient runs vertically over the full height, from about 25 percent alpha at the
        // top row to transparent at the bottom; the top row is the original image's bottom edge.
        LinearGradient shader = new LinearGradient(0, 0, 0, 0 + height + GapSize.GAP_LAND.getGap(), 0x40ffffff, 0xffffff, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        // Set the Transfer mode to be porter duff and destination in
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // Draw a rectangle using the paint with our linear gradient
        rendererCanvas.drawRect(0, 0, width, height + GapSize.GAP_LAND.getGap(), paint);

        return bitmapWithReflection;
    }
}
