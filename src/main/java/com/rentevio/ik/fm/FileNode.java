/*
 * Holds a file's Uri and a folder flag; the name is the Uri's last path segment. FileComparator
 * orders nodes folders first, then by that name ignoring case, which is how setItems sorts the
 * rows.
 */
package com.rentevio.ik.fm;

import android.net.Uri;

import java.util.Comparator;

/** A file or folder, local (file://) or on the PC (ftp://). */
public class FileNode {
    private final Uri uri;
    private final boolean directory;

    public FileNode(Uri uri, boolean directory) {
        this.uri = uri;
        this.directory = directory;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isDirectory() {
        return directory;
    }

    public String getName() {
        String name = uri.getLastPathSegment();
        // A Uri with no path segments gets "", so sorting and row names never see null.
        return name != null ? name : "";
    }

    /** Folders first, then by name, ignoring case. */
    public static class FileComparator implements Comparator<FileNode> {
        @Override
        public int compare(FileNode lhs, FileNode rhs) {
            if (lhs.isDirectory() != rhs.isDirectory()) {
                // Example: folder "b" sorts before file "a"; files "B.txt" and "a.txt" give
                // "a.txt" first.
                return lhs.isDirectory() ? -1 : 1;
            }
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    }
}
