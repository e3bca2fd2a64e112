/*
 * Opens a local file in a viewer app through MimeHelper.openFile with the application context,
 * through one shared instance.
 */
package com.rentevio.ik.fm;

import com.rentevio.ik.App;

import java.io.File;

/** Opens local files on this device. */
public class FileManager {
    private static final FileManager instance = new FileManager();

    public static FileManager getInstance() {
        return instance;
    }

    public void open(File file) {
        MimeHelper.openFile(App.getContext(), file.getAbsolutePath());
    }
}
