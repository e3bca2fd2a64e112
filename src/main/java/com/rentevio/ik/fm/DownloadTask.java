/*
 * Mirrors the chosen remote files and folders into the target folder over FTP in two passes.
 * collect walks every source, creating local folders up front and pairing each remote file path
 * with its local file. transfer then copies the pairs one by one. The total passed to setTotal is
 * the number of files, and cancel is checked before and after each file.
 */
package com.rentevio.ik.fm;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Downloads files and folders of the PC into a local folder. */
public class DownloadTask extends TransferTask {

    DownloadTask(long id, List<FileNode> sources, FileNode target) {
        super(id, TYPE_DOWNLOAD, sources, target);
    }

    /** The downloaded file or folder, or the local folder when several were downloaded. */
    public File getSaveFile() {
        File dir = new File(target.getUri().getPath());
        // With one source the result is that item inside the folder, for example target /sdcard/x
        // and source a.txt give /sdcard/x/a.txt; with several sources it is the folder itself.
        return sources.size() == 1 ? new File(dir, sources.get(0).getName()) : dir;
    }

    @Override
    protected void transfer(FTPClient ftp) throws IOException {
        List<String> remotePaths = new ArrayList<>();
        List<File> files = new ArrayList<>();
        File localDir = new File(target.getUri().getPath());
        for (FileNode source : sources) {
            collect(ftp, source.getUri().getPath(), source.isDirectory(), localDir, remotePaths, files);
        }
        setTotal(files.size());
        for (int i = 0; i < files.size() && !isCanceled(); i++) {
            InputStream in = ftp.retrieveFileStream(remotePaths.get(i));
            if (in == null) {
                throw new IOException(ftp.getReplyString());
            }
            try {
                OutputStream out = new FileOutputStream(files.get(i));
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            finishFile(ftp);
            if (isCanceled()) {
                // The file may have been cut off.
                files.get(i).delete();
            }
        }
    }

    private void collect(FTPClient ftp, String remotePath, boolean directory, File localDir,
                         List<String> remotePaths, List<File> files) throws IOException {
        // The local name is the last part of the remote path, so the folder structure is rebuilt
        // under localDir one level per call.
        File local = new File(localDir, new File(remotePath).getName());
        if (directory) {
            if (!local.isDirectory() && !local.mkdirs()) {
                throw new IOException("Cannot create " + local);
            }
            for (FTPFile child : ftp.listFiles(remotePath)) {
                String name = child.getName();
                // Skips the . and .. entries that some servers list, which would otherwise recurse
                // without end.
                if (!".".equals(name) && !"..".equals(name)) {
                    collect(ftp, new File(remotePath, name).getPath(), child.isDirectory(), local, remotePaths, files);
                }
            }
        } else {
            remotePaths.add(remotePath);
            files.add(local);
        }
    }
}
