/*
 * Lists a folder on the PC's FTP server on a new thread for each load() and posts the rows back,
 * where only the latest listing is shown. setServer stores the connection and reloads when the
 * view exists; a null host shows the not-connected text with no rows. Each row's Uri carries the
 * user, password, host and port in its authority, so the Uri alone names the server as well as the
 * path.
 */
package com.rentevio.ik.fm;

import android.net.Uri;

import com.webluo.ikv3.R;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Files of the PC, listed over FTP from root_path on the PC's file server. */
public class RemoteFileFragment extends FileListFragment {
    private String host;
    private int port;
    private String user;
    /**
     * The password given to setServer; used only when setPassword has given none.
     */
    private String serverPassword;
    private String password;
    // Counts the listings started, so that only the latest one shows.
    private int loads;

    /** A null host means not connected: the list is empty. */
    public void setServer(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.serverPassword = password;
        if (isViewCreated()) {
            refresh();
        }
    }

    /** The file server's own password; when set it replaces the one given with the address. */
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    protected void load(final String path) {
        // Each listing takes the next number; a later load() raises loads, so an earlier result is
        // dropped. Example: opening folders A then B gives 1 and 2; if A's listing ends last, 1 !=
        // 2 and it is ignored.
        final int load = ++loads;
        // The count is raised here too, so a listing still running from before a disconnect is
        // discarded.
        if (host == null) {
            setEmptyText(R.string.fm_not_connected);
            setItems(new ArrayList<FileItem>());
            return;
        }
        // Copied now, so a setServer or setPassword during the listing can't mix two servers in
        // one connection.
        final String host = this.host;
        final int port = this.port;
        final String user = this.user;
        final String password = this.password != null ? this.password : serverPassword;
        new Thread() {
            @Override
            public void run() {
                List<FileItem> items = null;
                try {
                    // An IOException leaves items null, which shows the list-failed text with no
                    // rows.
                    items = list(host, port, user, password, path);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final List<FileItem> result = items;
                // setItems is meant for the main thread, so the result is handed over through
                // post().
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (load == loads) {
                            setEmptyText(result != null ? R.string.fm_empty : R.string.fm_list_failed);
                            setItems(result != null ? result : new ArrayList<FileItem>());
                        }
                    }
                });
            }
        }.start();
    }

    private static List<FileItem> list(String host, int port, String user, String password, String path)
            throws IOException {
        FTPClient ftp = TransferTask.openFtp(host, port, user, password);
        try {
            List<FileItem> items = new ArrayList<>();
            // User and password are Uri-encoded so that characters such as "@" don't break the
            // authority; user "a@b" becomes "a%40b".
            String authority = Uri.encode(user) + ":" + Uri.encode(password) + "@" + host + ":" + port;
            for (FTPFile file : ftp.listFiles(path)) {
                String name = file.getName();
                // Servers may list "." and ".."; they are skipped so no row leads to the folder
                // itself or its parent.
                if (".".equals(name) || "..".equals(name)) {
                    continue;
                }
                Uri uri = new Uri.Builder().scheme("ftp").encodedAuthority(authority)
                        .path(new File(path, name).getPath()).build();
                FileItem item = new FileItem(uri, file.isDirectory());
                // Rows without a server timestamp keep modifiedTime at 0.
                if (file.getTimestamp() != null) {
                    item.modifiedTime = file.getTimestamp().getTimeInMillis();
                }
                items.add(item);
            }
            return items;
        } finally {
            // The connection closes in finally, after a good listing and after a failed one alike.
            TransferTask.closeFtp(ftp);
        }
    }
}
