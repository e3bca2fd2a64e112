/** Stand-in for Glide's image request: decodes the image behind a Uri with BitmapFactory into an ImageView. */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.h.b_2;

import java.io.IOException;
import java.io.InputStream;

public final class ImageRequest {
    /** Decoded size when the view has none yet. */
    private static final int DEFAULT_SIZE = 256;

    private final Context context;
    private final Uri uri;
    private boolean centerCrop;
    private boolean crossFade;
    private int placeholderRes;

    ImageRequest(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    /**
     * centerCrop.
     */
    public ImageRequest a() {
        centerCrop = true;
        return this;
    }

    /**
     * placeholder.
     */
    public ImageRequest a(int placeholderRes) {
        this.placeholderRes = placeholderRes;
        return this;
    }

    /**
     * crossFade.
     */
    public ImageRequest c() {
        crossFade = true;
        return this;
    }

    /**
     * signature: it keys Glide's cache, which this stand-in doesn't keep.
     */
    public ImageRequest a(b_2 signature) {
        return this;
    }

    /**
     * into: shows the placeholder, then the decoded image (the placeholder stays if it can't be read).
     */
    public void a(ImageView view) {
        if (placeholderRes != 0) {
            view.setImageResource(placeholderRes);
        }
        if (uri == null) {
            return;
        }
        Bitmap bitmap = decode(view.getWidth() > 0 ? view.getWidth() : DEFAULT_SIZE,
                view.getHeight() > 0 ? view.getHeight() : DEFAULT_SIZE);
        if (bitmap == null) {
            return;
        }
        if (centerCrop) {
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        final Drawable image = new BitmapDrawable(context.getResources(), bitmap);
        if (crossFade) {
            final Drawable from = view.getDrawable() != null ? view.getDrawable() : new ColorDrawable(Color.TRANSPARENT);
            final TransitionDrawable fade = new TransitionDrawable(new Drawable[]{from, image});
            fade.setCrossFadeEnabled(true);
            view.setImageDrawable(fade);
            fade.startTransition(300);
        } else {
            view.setImageDrawable(image);
        }
    }

    /**
     * Reads the file (file: or content:) sampled down by powers of two to about the given size.
     */
    private Bitmap decode(int width, int height) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= width
                    && options.outHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
