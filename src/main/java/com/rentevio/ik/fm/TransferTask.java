package com.rentevio.ik.fm;

import android.net.Uri;
import android.text.TextUtils;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies files between this device and the PC's FTP server on a thread of its own. This class
 * uploads local files and folders into a folder of the PC; DownloadTask goes the other way.
 */
public class TransferTask implements Runnable {
    public static final int TYPE_UPLOAD = 1;
    public static final int TYPE_DOWNLOAD = 2;
    public static final int STATE_RUNNING = 0;
    public static final int STATE_SUCCEEDED = 1;
    public static final int STATE_CANCELED = 2;
    public static final int STATE_FAILED = 3;

    private final long id;
    private final int type;
    protected final List<FileNode> sources;
    protected final FileNode target;
    private volatile int state = STATE_RUNNING;
    private volatile int done;
    private volatile int total;
    private volatile boolean canceled;

    TransferTask(long id, int type, List<FileNode> sources, FileNode target) {
        this.id = id;
        this.type = type;
        this.sources = new ArrayList<>(sources);
        this.target = target;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    /** Files copied so far. */
    public int getDone() {
        return done;
    }

    /** Files to copy (0 until they have been counted). */
    public int getTotal() {
        return total;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void cancel() {
        canceled = true;
    }

    @Override
    public void run() {
        Uri server = type == TYPE_UPLOAD ? target.getUri() : sources.get(0).getUri();
        FTPClient ftp = null;
        try {
            ftp = openFtp(server);
            transfer(ftp);
            state = canceled ? STATE_CANCELED : STATE_SUCCEEDED;
        } catch (IOException e) {
            e.printStackTrace();
            state = canceled ? STATE_CANCELED : STATE_FAILED;
        } finally {
            closeFtp(ftp);
        }
    }

    /** Uploads: each local file goes to the same place below the target folder, folders made as needed. */
    protected void transfer(FTPClient ftp) throws IOException {
        List<File> files = new ArrayList<>();
        List<String> remotePaths = new ArrayList<>();
        String remoteDir = target.getUri().getPath();
        makeDirectory(ftp, remoteDir);
        for (FileNode source : sources) {
            collect(ftp, new File(source.getUri().getPath()), remoteDir, files, remotePaths);
        }
        setTotal(files.size());
        for (int i = 0; i < files.size() && !canceled; i++) {
            InputStream in = new FileInputStream(files.get(i));
            try {
                OutputStream out = ftp.storeFileStream(remotePaths.get(i));
                if (out == null) {
                    throw new IOException(ftp.getReplyString());
                }
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
                finishFile(ftp);
                if (canceled) {
                    // The file may have been cut off.
                    ftp.deleteFile(remotePaths.get(i));
                }
            } finally {
                in.close();
            }
        }
    }

    private void collect(FTPClient ftp, File file, String remoteDir, List<File> files, List<String> remotePaths)
            throws IOException {
        String remotePath = new File(remoteDir, file.getName()).getPath();
        if (file.isDirectory()) {
            makeDirectory(ftp, remotePath);
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    collect(ftp, child, remotePath, files, remotePaths);
                }
            }
        } else {
            files.add(file);
            remotePaths.add(remotePath);
        }
    }

    private static void makeDirectory(FTPClient ftp, String path) throws IOException {
        if (!ftp.changeWorkingDirectory(path) && !ftp.makeDirectory(path)) {
            throw new IOException(ftp.getReplyString());
        }
    }

    protected void setTotal(int total) {
        this.total = total;
    }

    /** Copies until the end or until the task is canceled. */
    protected void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while (!canceled && (n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /** Ends one file's data transfer and counts it, unless canceled halfway. */
    protected void finishFile(FTPClient ftp) throws IOException {
        boolean completed = ftp.completePendingCommand();
        if (canceled) {
            return;
        }
        if (!completed) {
            throw new IOException(ftp.getReplyString());
        }
        done++;
    }

    /** Logs in to the server of an ftp:// Uri (anonymous when it names no user). */
    static FTPClient openFtp(Uri uri) throws IOException {
        String user = "anonymous";
        String password = "anonymous";
        String userInfo = uri.getUserInfo();
        if (!TextUtils.isEmpty(userInfo)) {
            int colon = userInfo.indexOf(':');
            user = colon < 0 ? userInfo : userInfo.substring(0, colon);
            if (colon >= 0) {
                password = userInfo.substring(colon + 1);
            }
        }
        return openFtp(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : FTP.DEFAULT_PORT, user, password);
    }

    /** Connects, logs in, and sets passive binary transfers with UTF-8 names. */
    static FTPClient openFtp(String host, int port, String user, String password) throws IOException {
        FTPClient ftp = new FTPClient();
        ftp.setControlEncoding("UTF-8");
        ftp.setConnectTimeout(10000);
        ftp.connect(host, port);
        try {
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(user, password)) {
                throw new IOException(ftp.getReplyString());
            }
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
        } catch (IOException e) {
            closeFtp(ftp);
            throw e;
        }
        return ftp;
    }

    static void closeFtp(FTPClient ftp) {
        if (ftp != null && ftp.isConnected()) {
            try {
                ftp.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
