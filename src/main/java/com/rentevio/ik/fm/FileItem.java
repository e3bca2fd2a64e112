package com.rentevio.ik.fm;

import android.net.Uri;

/** A row of a file list. */
public class FileItem extends FileNode {
    public long modifiedTime;

    public FileItem(Uri uri, boolean directory) {
        super(uri, directory);
    }

    /** The Uri the content is read from (for thumbnails). */
    public Uri getSource() {
        return getUri();
    }
}
