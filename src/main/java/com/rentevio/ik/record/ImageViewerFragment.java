package com.rentevio.ik.record;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shows the image file given as "data_uri", fitted into the view.
 */
public class ImageViewerFragment extends Fragment {
    private static final int MAX_SIZE = 2048;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView view = new ImageView(inflater.getContext());
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Uri uri = getArguments() != null ? (Uri) getArguments().getParcelable("data_uri") : null;
        if (uri != null && uri.getPath() != null) {
            view.setImageBitmap(decode(uri.getPath()));
        }
        return view;
    }

    /**
     * Sampled down by powers of two until neither side exceeds MAX_SIZE; null when unreadable.
     */
    private static Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / sampleSize > MAX_SIZE || options.outHeight / sampleSize > MAX_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
