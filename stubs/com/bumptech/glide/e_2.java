/** Stand-in for Glide's entry point and request manager under their obfuscated names, as the app calls them. */
package com.bumptech.glide;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

public final class e_2 {
    private final Context context;

    private e_2(Context context) {
        this.context = context;
    }

    /**
     * with(activity).
     */
    public static e_2 a(Activity activity) {
        return new e_2(activity);
    }

    /**
     * load(uri).
     */
    public ImageRequest a(Uri uri) {
        return new ImageRequest(context, uri);
    }
}
