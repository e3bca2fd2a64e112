/** Stand-in for Glide's media-store signature under its obfuscated name: a cache key, which the Glide stand-in doesn't use. */
package com.bumptech.glide.h;

public final class b_2 {

    public b_2(String mimeType, long dateModified, int orientation) {
    }
}
