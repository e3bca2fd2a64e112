/*
 * Builds a padded TextView inside a ScrollView and fills it with the text of the local file at the
 * path part of the "data_uri" argument, read in one pass up to MAX_LENGTH bytes; with no
 * arguments, URI or path the view stays empty.
 */
package com.rentevio.ik.record;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the text file given as "data_uri" (UTF-8, its first MiB).
 */
public class TextViewerFragment extends Fragment {
    private static final int MAX_LENGTH = 1024 * 1024;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(inflater.getContext());
        TextView textView = new TextView(inflater.getContext());
        // 16 dp converted to pixels; at density 2.0 this is 32.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        scrollView.addView(textView);
        Uri uri = getArguments() != null ? (Uri) getArguments().getParcelable("data_uri") : null;
        if (uri != null && uri.getPath() != null) {
            textView.setText(read(uri.getPath()));
        }
        return scrollView;
    }

    /**
     * Empty when the file can't be read.
     */
    private static String read(String path) {
        // The full 1 MiB buffer is allocated whatever the file's size.
        byte[] data = new byte[MAX_LENGTH];
        int length = 0;
        try {
            InputStream in = new FileInputStream(path);
            try {
                int n;
                // Stops when the buffer is full or read() returns -1 at end of file; a longer file
                // is cut at 1 MiB, possibly inside a multi-byte character, which the UTF-8 decoder
                // then replaces.
                while (length < data.length && (n = in.read(data, length, data.length - length)) > 0) {
                    length += n;
                }
            } finally {
                in.close();
            }
            return new String(data, 0, length, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
