/** Stand-in for Glide's media-store signature under its obfuscated name: a cache key, nothing more. */
package com.bumptech.glide.h;

public final class b_2 {
    private final String mimeType;
    private final long dateModified;
    private final int orientation;

    public b_2(String mimeType, long dateModified, int orientation) {
        this.mimeType = mimeType;
        this.dateModified = dateModified;
        this.orientation = orientation;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof b_2)) {
            return false;
        }
        final b_2 other = (b_2) o;
        return dateModified == other.dateModified && orientation == other.orientation
                && (mimeType == null ? other.mimeType == null : mimeType.equals(other.mimeType));
    }

    @Override
    public int hashCode() {
        int result = mimeType != null ? mimeType.hashCode() : 0;
        result = 31 * result + (int) (dateModified ^ (dateModified >>> 32));
        return 31 * result + orientation;
    }
}
