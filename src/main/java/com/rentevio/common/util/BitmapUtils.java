package com.rentevio.common.util;

import android.graphics.Bitmap;

public class BitmapUtils {
    /** Returns the bitmap scaled to width x height, or null when there is no bitmap or the size is not positive. */
    public static Bitmap scale(Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
