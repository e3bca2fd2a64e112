/*
 * Lists either a real folder or, for the four type keys, every file of one kind known to the media
 * store; both end in setItems, which sorts them. The key arrives as the path given to load(), so
 * type lists are flat, and the path bar stays hidden because the current path equals the root.
 * onCreate swaps an unreadable "/sdcard" or "/storage" root for the external storage folder or its
 * parent.
 */
package com.rentevio.ik.fm;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Files of this device: the folders below root_path ("/", "/sdcard", "/storage"), or the files of
 * one kind from the media store when root_path is "image/*", "video/*", "audio/*" or "document/*".
 */
public class LocalFileFragment extends FileListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File storage = Environment.getExternalStorageDirectory();
        // An unreadable "/sdcard" becomes the external storage directory's absolute path.
        if ("/sdcard".equals(rootPath) && !new File(rootPath).canRead()) {
            rootPath = storage.getAbsolutePath();
        } else if ("/storage".equals(rootPath) && !new File(rootPath).canRead() && storage.getParent() != null) {
            rootPath = storage.getParent();
        }
    }

    @Override
    protected void load(String path) {
        List<FileItem> items = new ArrayList<>();
        if ("image/*".equals(path)) {
            queryMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MimeHelper.IMAGE_TYPES, items);
        } else if ("video/*".equals(path)) {
            queryMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MimeHelper.VIDEO_TYPES, items);
        } else if ("audio/*".equals(path)) {
            queryMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MimeHelper.AUDIO_TYPES, items);
        } else if ("document/*".equals(path)) {
            queryMedia(MediaStore.Files.getContentUri("external"), MimeHelper.DOCUMENT_TYPES, items);
        } else {
            // listFiles() gives null for a path that is unreadable or not a folder, which leaves
            // the list empty; isHidden() skips names starting with a dot.
            File[] files = new File(path).listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.isHidden()) {
                        items.add(newItem(file));
                    }
                }
            }
        }
        setItems(items);
    }

    private void queryMedia(Uri uri, String[] types, List<FileItem> items) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        // Only the DATA column, the file path, is read; each row is then checked again against the
        // disk and the type list.
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            while (cursor.moveToNext()) {
                String path = cursor.getString(idx);
                if (path != null) {
                    File file = new File(path);
                    if (file.isFile() && MimeHelper.isTypeOf(types, MimeHelper.getMimeType(file.getName()))) {
                        items.add(newItem(file));
                    }
                }
            }
            cursor.close();
        }
    }

    private static FileItem newItem(File file) {
        // File.lastModified() is 0 when the file can't be read.
        FileItem item = new FileItem(Uri.fromFile(file), file.isDirectory());
        item.modifiedTime = file.lastModified();
        return item;
    }
}
