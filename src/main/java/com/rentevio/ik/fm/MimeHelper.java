/*
 * Finds a file name's MIME type from its extension through Android's MimeTypeMap, and matches
 * types against lists in which a trailing "*" makes a prefix match. Icons and the local media
 * lists are picked this way. openFile sends a view intent for a local path, and prepareTempFile
 * returns a file in a folder, creating it empty when missing.
 */
package com.rentevio.ik.fm;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.webluo.ikv3.R;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/** File types by name. A type ending in "*" matches every MIME type that starts with what comes before it. */
public class MimeHelper {
    public static final String[] IMAGE_TYPES = {"image/*"};
    public static final String[] AUDIO_TYPES = {"audio/*"};
    public static final String[] VIDEO_TYPES = {"video/*"};
    /**
     * "application/vnd.ms-*" matches every type starting with "application/vnd.ms-", such as
     * "application/vnd.ms-excel".
     */
    public static final String[] DOCUMENT_TYPES = {"text/*", "application/pdf", "application/msword",
            "application/vnd.ms-*", "application/vnd.openxmlformats-officedocument.*"};

    /** The MIME type by the name's extension, or null when unknown. */
    public static String getMimeType(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        // No dot, or a dot at the end as in "notes.", gives null; "archive.tar.gz" looks up "gz".
        if (dot < 0 || dot == name.length() - 1) {
            return null;
        }
        // Lower-casing in Locale.US keeps the result independent of the device language;
        // "PHOTO.JPG" is looked up as "jpg".
        String extension = name.substring(dot + 1).toLowerCase(Locale.US);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    public static boolean isTypeOf(String[] types, String mimeType) {
        if (mimeType == null) {
            return false;
        }
        for (String type : types) {
            if (type.endsWith("*")) {
                if (mimeType.startsWith(type.substring(0, type.length() - 1))) {
                    return true;
                }
            } else if (type.equals(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first matching list wins, in the order image, video, audio, document; null gets the
     * generic icon because isTypeOf rejects it.
     */
    public static int getIconResId(String mimeType) {
        if (isTypeOf(IMAGE_TYPES, mimeType)) {
            return R.drawable.ic_file_image;
        } else if (isTypeOf(VIDEO_TYPES, mimeType)) {
            return R.drawable.ic_file_video;
        } else if (isTypeOf(AUDIO_TYPES, mimeType)) {
            return R.drawable.ic_file_audio;
        } else if (isTypeOf(DOCUMENT_TYPES, mimeType)) {
            return R.drawable.ic_file_document;
        }
        return R.drawable.ic_file_other;
    }

    /** Opens the file in an app of this device that views its type. */
    public static void openFile(Context context, String path) {
        File file = new File(path);
        String mimeType = getMimeType(file.getName());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mimeType != null ? mimeType : "*/*");
        // NEW_TASK is needed because the context may be the application's rather than an
        // activity's, as FileManager passes.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app for the type, the error is only logged and the caller is not told.
            e.printStackTrace();
        }
    }

    /** The file named in dir, created empty when missing. */
    public static File prepareTempFile(Context context, File dir, String name) {
        File file = new File(dir, name);
        // An existing file is returned as it is, not emptied.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }
}
