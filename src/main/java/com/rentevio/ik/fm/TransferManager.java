package com.rentevio.ik.fm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Runs uploads to and downloads from the PC, each on a thread of its own, and finds them by id. */
public class TransferManager {
    private static final TransferManager instance = new TransferManager();
    private final Map<Long, TransferTask> tasks = new HashMap<>();
    private long lastId;

    public static TransferManager getInstance() {
        return instance;
    }

    /** Downloads the PC's files and folders into localDir; returns the task id, 0 when there is nothing to do. */
    public long download(List<FileNode> remote, FileNode localDir) {
        if (remote.isEmpty()) {
            return 0;
        }
        return start(new DownloadTask(nextId(), remote, localDir));
    }

    /** Uploads local files and folders into remoteDir (an ftp:// Uri); returns the task id, 0 when there is nothing to do. */
    public long upload(List<FileNode> local, FileNode remoteDir) {
        if (local.isEmpty()) {
            return 0;
        }
        return start(new TransferTask(nextId(), TransferTask.TYPE_UPLOAD, local, remoteDir));
    }

    public synchronized TransferTask getTask(long id) {
        return tasks.get(id);
    }

    public void cancel(long id) {
        TransferTask task = getTask(id);
        if (task != null) {
            task.cancel();
        }
    }

    private synchronized long nextId() {
        return ++lastId;
    }

    private long start(TransferTask task) {
        synchronized (this) {
            tasks.put(task.getId(), task);
        }
        new Thread(task).start();
        return task.getId();
    }
}
