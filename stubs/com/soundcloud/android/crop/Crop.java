/** Stand-in for the soundcloud crop library's Crop: starts the crop stand-in activity for a result. */
package com.soundcloud.android.crop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

public class Crop {
    public static final int REQUEST_CROP = 6709;

    private final Uri source;
    private final Uri destination;

    private Crop(Uri source, Uri destination) {
        this.source = source;
        this.destination = destination;
    }

    public static Crop of(Uri source, Uri destination) {
        return new Crop(source, destination);
    }

    /**
     * The result reaches the fragment's onActivityResult with request code 6709 and the extra "output".
     */
    public void start(Context context, Fragment fragment) {
        final Intent intent = new Intent(context, CropImageActivity.class);
        intent.setData(source);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, destination);
        fragment.startActivityForResult(intent, REQUEST_CROP);
    }
}
