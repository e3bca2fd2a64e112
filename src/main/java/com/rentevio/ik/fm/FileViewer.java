/*
 * Hosts a file browser whose side menu swaps a single fragment, tagged "content", between
 * favourites, local media or storage lists, and remote lists reached through the app's player
 * connection. The chosen menu id is saved in the activity's preferences. That saved id decides
 * which icon the floating button shows and which action it runs. Fragment callbacks switch action
 * mode on and off, and the options-menu refresh then shows or hides the floating button. Depending
 * on the intent extras, the activity either returns picked Uris to its caller or starts download
 * and upload tasks, whose dialog reports back through the listener methods at the end.
 */
package com.rentevio.ik.fm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.rentevio.ik.App;
import com.rentevio.ik.BaseActivity;
import com.rentevio.ik.Player;
import com.rentevio.ik.PlayerListener;
import com.webluo.ikv3.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.List;

public class FileViewer extends BaseActivity implements View.OnClickListener, FileListFragment.ActionModeListener,
        FileListFragment.SelectListener, FavoritesFragment.Listener, TransferDialog.Listener {
    /**
     * Filled by initMenu in a fixed order. Indexes 7 to 9 are the three remote sections that
     * local-only mode hides.
     */
    private View[] menuViews;
    private FloatingActionButton fab;
    /**
     * True while the content fragment is in multi-select action mode. It is cleared whenever a
     * section is opened, and read by onPrepareOptionsMenu and the fab click.
     */
    private boolean inActionMode;
    /**
     * From the local_storage extra. When true, the remote menu entries are hidden.
     */
    private boolean localStorage;
    /**
     * From the select_files extra. When true, the fab returns the selection to the caller instead
     * of transferring it, and every list fragment gets only_select_file.
     */
    private boolean selectFiles;
    /**
     * From the get_related_files extra. When true, a single-file result also carries related_uris.
     */
    private boolean getRelatedFiles;
    /**
     * Player connection state sampled once in onCreate and not updated by anything shown here.
     * Menu visibility and onFileItemClick therefore use that start-up snapshot.
     */
    private boolean connected;
    /**
     * Activity-private preferences that hold the last menu id under file_type.
     */
    private SharedPreferences prefs;

    private void initMenu() {
        // 悬浮按钮
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Stays hidden until action mode starts. After that, onPrepareOptionsMenu decides its icon
        // and visibility.
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(this);

        // 菜单按钮
        View leftMenu = findViewById(R.id.menuLayout);
        menuViews = new View[10];
        menuViews[0] = leftMenu.findViewById(R.id.favourite);
        menuViews[1] = leftMenu.findViewById(R.id.image);
        menuViews[2] = leftMenu.findViewById(R.id.video);
        menuViews[3] = leftMenu.findViewById(R.id.audio);
        menuViews[4] = leftMenu.findViewById(R.id.document);
        menuViews[5] = leftMenu.findViewById(R.id.internalSDCard);
        menuViews[6] = leftMenu.findViewById(R.id.externalSDCard);
        menuViews[7] = leftMenu.findViewById(R.id.computer);
        menuViews[8] = leftMenu.findViewById(R.id.note);
        menuViews[9] = leftMenu.findViewById(R.id.syncClassroom);

        // 恢复上次打开的列表
        int checkedId = getSavedFileType();
        // Only favourites and the four media lists are restored. A saved storage or remote id
        // falls back to favourites, so leaving the activity on the computer entry reopens it on
        // favourites.
        switch (checkedId) {
            case R.id.favourite:
            case R.id.image:
            case R.id.video:
            case R.id.audio:
            case R.id.document:
                break;
            default:
                checkedId = R.id.favourite;
                break;
        }

        // Every entry gets the shared click handler, but only the entry whose id equals checkedId
        // opens a fragment and becomes activated.
        for (int i = 0; i < menuViews.length; i++) {
            menuViews[i].setOnClickListener(this);
            if (menuViews[i].getId() == checkedId) {
                openMenuItem(menuViews[i].getId());
                selectMenuItem(menuViews[i]);
            }
        }

        // 只能本机文件
        if (localStorage) {
            // These entries are hidden after the loop. This cannot hide the restored entry,
            // because the switch above never restores a remote id.
            menuViews[7].setVisibility(View.GONE);
            menuViews[8].setVisibility(View.GONE);
            menuViews[9].setVisibility(View.GONE);
        }
    }

    private int getSavedFileType() {
        // Returns the favourites id when nothing has been stored yet.
        return prefs.getInt("file_type", R.id.favourite);
    }

    private void prepareDirs() {
        App app = App.getInstance();
        // 缓存目录
        File toDir = App.getWorkDir();
        // 文档浏览缓存文件夹
        File documentDir = new File(toDir, "Document");
        // The temp file is prepared only when the Document folder exists or could be created. The
        // file itself goes into the work directory, not into Document.
        if (documentDir.exists() || documentDir.mkdirs()) {
            MimeHelper.prepareTempFile(app, toDir, ".temp.pdf");
        }
    }

    private void selectMenuItem(View menuView) {
        int id = menuView.getId();
        // Written synchronously with commit, because onPrepareOptionsMenu and onClick read the
        // saved id back to learn the current section.
        prefs.edit().putInt("file_type", id).commit();
        for (View view : menuViews) {
            // Activates the view carrying this id and deactivates all others.
            view.setActivated(view.getId() == id);
        }
    }

    private void openMenuItem(int id) {
        openSection(id, null);
    }

    /**
     * Replaces the content fragment for a menu id. The path is passed as the starting folder of
     * local lists; it is null when a section is opened from the menu.
     */
    private void openSection(int id, String path) {
        switch (id) {
            case R.id.internalSDCard:
            case R.id.externalSDCard:
            case R.id.image:
            case R.id.video:
            case R.id.audio:
            case R.id.document:
            // The default label shares the local branch, so an unknown id opens a local list
            // rooted at the separator. Favourite and the remote ids still reach their own labels
            // below.
            default:
                LocalFileFragment localFragment = new LocalFileFragment();
                Bundle args = new Bundle();
                args.putBoolean("only_select_file", selectFiles);
                args.putString("root_path", File.separator);
                args.putString("init_path", path);
                switch (id) {
                    case R.id.image:
                        args.putString("root_path", "image/*");
                        break;
                    case R.id.video:
                        args.putString("root_path", "video/*");
                        break;
                    case R.id.audio:
                        args.putString("root_path", "audio/*");
                        break;
                    case R.id.document:
                        args.putString("root_path", "document/*");
                        break;
                    case R.id.internalSDCard:
                        args.putString("root_path", "/sdcard");
                        break;
                    case R.id.externalSDCard:
                        args.putString("root_path", "/storage");
                        break;
                }
                localFragment.setArguments(args);
                // The content tag is how every other method finds the current fragment.
                getSupportFragmentManager().beginTransaction().replace(R.id.content, localFragment, "content").commit();
                break;

            case R.id.favourite:
                FavoritesFragment favoritesFragment = new FavoritesFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.content, favoritesFragment, "content").commit();
                break;

            case R.id.computer:
            case R.id.note:
            case R.id.syncClassroom:
                final RemoteFileFragment remoteFragment = new RemoteFileFragment();

                Player player = App.getPlayer();
                // The listener points the remote fragment at the player's URL on connect and
                // clears its server on disconnect. Without a player no listener is installed.
                if (player != null) {
                    player.setPlayerListener(new PlayerListener() {
                        @Override
                        public void onConnected(Player player) {
                            setupConnection(remoteFragment, player.getFtpUrl(),
                                    null);
                        }

                        @Override
                        public void onDisconnected(Player player) {
                            setupConnection(remoteFragment, null, null);
                        }
                    });
                }

                Bundle args2 = new Bundle();
                args2.putBoolean("only_select_file", selectFiles);
                // Note lists start at /Snapshot, sync classroom at /Record, and the computer entry
                // at the root.
                if (R.id.note == id) {
                    args2.putString("root_path", "/Snapshot");
                } else if (R.id.syncClassroom == id) {
                    args2.putString("root_path", "/Record");
                } else {
                    args2.putString("root_path", File.separator);
                }

                remoteFragment.setArguments(args2);
                getSupportFragmentManager().beginTransaction().replace(R.id.content, remoteFragment, "content").commit();
                break;
        }

        // A new fragment starts outside action mode, so the flag is reset and the menu rebuilt.
        // That rebuild also hides the fab.
        inActionMode = false;
        getSupportActionBar().invalidateOptionsMenu();
    }

    /**
     * Derives server settings from a URI. The user-info part is split at colons into user and
     * password, and both default to anonymous. A null or empty URI clears the server with null
     * values and port 0.
     */
    private void setupConnection(RemoteFileFragment remoteFragment, String ifmUri, String pwd) {
        remoteFragment.setPassword(pwd);
        if (!TextUtils.isEmpty(ifmUri)) {
            Uri uri = Uri.parse(ifmUri);
            String username = "anonymous";
            String password = "anonymous";
            String userinfo = uri.getUserInfo();
            if (!TextUtils.isEmpty(userinfo)) {
                // For example, user info u:p gives user u and password p. User info u alone keeps
                // the password anonymous.
                String[] infos = userinfo.split(":");
                username = infos[0];
                if (infos.length > 1) {
                    password = infos[1];
                }
            }
            remoteFragment.setServer(uri.getHost(), uri.getPort(), username, password);
        } else {
            remoteFragment.setServer(null, 0, null, null);
        }
    }

    private boolean isConnected() {
        return connected;
    }

    /**
     * Puts the Uris of the list fragment's selection into the uris extra. The activity finishes
     * even when nothing is selected; in that case no result is set here.
     */
    private void finishWithSelection() {
        Fragment frag = getSupportFragmentManager().findFragmentByTag("content");
        if (frag != null && frag instanceof FileListFragment) {
            FileListFragment listFragment = (FileListFragment) frag;
            List<FileNode> selection = listFragment.getSelection();
            if (selection != null && selection.size() > 0) {
                Uri[] uris = new Uri[selection.size()];
                for (int i = 0; i < uris.length; i++) {
                    uris[i] = selection.get(i).getUri();
                }
                Intent result = new Intent();
                result.putExtra("uris", uris);
                setResult(RESULT_OK, result);
            }
        }
        finish();
    }

    private void startDownload() {
        Fragment frag = getSupportFragmentManager().findFragmentByTag("content");
        // Acts only when the content is a remote list. The sorted selection becomes one download
        // task into the Download work folder.
        if (frag != null && frag instanceof RemoteFileFragment) {
            RemoteFileFragment remoteFragment = (RemoteFileFragment) frag;
            List<FileNode> selection = remoteFragment.getSelection();
            Uri toUri = getDownloadDir();
            if (selection != null && selection.size() > 0 && toUri != null) {
                Collections.sort(selection, new FileNode.FileComparator());
                TransferManager transferManager = TransferManager.getInstance();
                long taskId = transferManager.download(selection, new FileNode(toUri, true));
                // A task id of zero or less shows no progress dialog.
                if (taskId > 0) {
                    TransferDialog.createBuilder(FileViewer.this, getSupportFragmentManager()).setTaskId(taskId)
                            .setTaskType(TransferTask.TYPE_DOWNLOAD).setTag("download_task").show();
                }
            }
            // Multi-select is turned off whether or not a task was queued.
            remoteFragment.setMultiSelect(false);
        }
    }

    private void startUpload() {
        Fragment frag = getSupportFragmentManager().findFragmentByTag("content");
        // Acts only when the content is a local list. The sorted selection becomes one upload task
        // to the player's Upload location.
        if (frag != null && frag instanceof LocalFileFragment) {
            LocalFileFragment localFragment = (LocalFileFragment) frag;
            List<FileNode> selection = localFragment.getSelection();
            Uri toUri = getUploadUri();
            if (selection != null && selection.size() > 0 && toUri != null) {
                Collections.sort(selection, new FileNode.FileComparator());
                TransferManager transferManager = TransferManager.getInstance();
                long taskId = transferManager.upload(selection, new FileNode(toUri, true));
                if (taskId > 0) {
                    TransferDialog.createBuilder(FileViewer.this, getSupportFragmentManager()).setTaskId(taskId)
                            .setTaskType(TransferTask.TYPE_UPLOAD).setTag("upload_task").show();
                }
            }
            // Multi-select is turned off here as well, whatever the outcome.
            localFragment.setMultiSelect(false);
        }
    }

    /**
     * Returns a file Uri for the Download folder under the work directory. It returns null when
     * the folder is missing and cannot be created, and startDownload then does nothing.
     */
    private Uri getDownloadDir() {
        Uri toUri = null;

        // 下载到缓存目录
        File cacheDir = App.getWorkDir();
        File downloadDir = new File(cacheDir, "Download");
        if (downloadDir.exists() || downloadDir.mkdirs()) {
            toUri = Uri.fromFile(downloadDir);
        }

        return toUri;
    }

    /**
     * Appends an Upload segment to the player's URL. It returns null when there is no connected
     * player or no URL, so startUpload queues nothing.
     */
    private Uri getUploadUri() {
        Uri toUri = null;

        Player player = App.getPlayer();
        if (player != null && player.isConnected()) {
            String ifmUri = player.getFtpUrl();
            if (ifmUri != null) {
                toUri = Uri.withAppendedPath(Uri.parse(ifmUri), "Upload");
            }
        }

        return toUri;
    }

    /**
     * Does nothing unless the content fragment is a file list.
     */
    private void toggleMultiSelect() {
        Fragment frag = getSupportFragmentManager().findFragmentByTag("content");
        if (frag != null && frag instanceof FileListFragment) {
            FileListFragment listFragment = (FileListFragment) frag;
            listFragment.setMultiSelect(true);
        }
    }

    private void refreshContent() {
        Fragment frag = getSupportFragmentManager().findFragmentByTag("content");
        if (frag != null && frag instanceof FileListFragment) {
            FileListFragment listFragment = (FileListFragment) frag;
            listFragment.refresh();
        }
    }

    public static void handleUri(Uri uri) {
        // Classifies the Uri by the MIME type of its last segment and forwards it to the player in
        // one call.
        sendByType(uri, getUriType(uri));
    }

    /**
     * For an existing image file, returns file Uris of every image in its folder, the file itself
     * included. Other types, missing files, or a folder that cannot be listed give null.
     */
    private Uri[] getRelatedUris(File file) {
        // 获取同级目录下符合条件的文件
        String mimeType = MimeHelper.getMimeType(file.getName());
        if (MimeHelper.isTypeOf(MimeHelper.IMAGE_TYPES, mimeType) && file.exists()) {
            File parentDir = file.getParentFile();
            File[] children = parentDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String childMimeType = MimeHelper.getMimeType(pathname.getName());
                    return MimeHelper.isTypeOf(MimeHelper.IMAGE_TYPES, childMimeType);
                }
            });
            if (children != null) {
                Uri[] uris = new Uri[children.length];
                for (int i = 0; i < children.length; i++) {
                    uris[i] = Uri.fromFile(children[i]);
                }
                return uris;
            }
        }

        return null;
    }

    /**
     * Only image Uris get related Uris, taken from whatever list the content fragment holds. Other
     * types, or content that is not a file list, give null.
     */
    private Uri[] getFragmentUris(Uri uri) {
        // 获取当前类型文件列表(暂时只有图片)
        String mimeType = MimeHelper.getMimeType(uri.getLastPathSegment());
        if (MimeHelper.isTypeOf(MimeHelper.IMAGE_TYPES, mimeType)) {
            Fragment frag = getSupportFragmentManager().findFragmentByTag("content");
            if (frag != null && frag instanceof FileListFragment) {
                return ((FileListFragment) frag).getUris();
            }
        }

        return null;
    }

    /**
     * Maps the MIME type of the last path segment to a code read by sendByType: image 4, audio 2,
     * video 3, document 1, anything else 0. The checks run in that order, so a type found in
     * several lists takes the first match.
     */
    public static int getUriType(Uri uri) {
        int type = 0;

        String path = uri.getLastPathSegment();

        String mimeType = MimeHelper.getMimeType(path);
        if (MimeHelper.isTypeOf(MimeHelper.IMAGE_TYPES, mimeType)) {
            type = 4;
        } else if (MimeHelper.isTypeOf(MimeHelper.AUDIO_TYPES, mimeType)) {
            type = 2;
        } else if (MimeHelper.isTypeOf(MimeHelper.VIDEO_TYPES, mimeType)) {
            type = 3;
        } else if (MimeHelper.isTypeOf(MimeHelper.DOCUMENT_TYPES, mimeType)) {
            type = 1;
        }

        return type;
    }

    /**
     * Does nothing unless a player exists and is connected. Code 2 goes to openMedia, 3 to
     * openVideo, 4 to openUri, and any other value to openFile. For example, a document gets code
     * 1 from getUriType and lands in openFile.
     */
    public static void sendByType(Uri uri, int type) {
        Player player = App.getPlayer();
        if (player != null && player.isConnected()) {
            switch (type) {
                case 2:
                    player.openMedia(uri);
                    break;
                case 3:
                    player.openVideo(uri);
                    break;
                case 4:
                    player.openUri(uri);
                    break;
                default:
                    player.openFile(uri);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 准备工作文件目录
        prepareDirs();

        prefs = getPreferences(Context.MODE_PRIVATE);

        localStorage = getIntent().getBooleanExtra("local_storage", false);
        selectFiles = getIntent().getBooleanExtra("select_files", false); // 是否是选择
        // 文件还是传输
        getRelatedFiles = getIntent().getBooleanExtra("get_related_files", false); // 是否获取相关文件

        Player player = App.getPlayer();
        // The connection state is read once here and never refreshed by this class.
        connected = player != null && player.isConnected();

        this.setContentView(R.layout.activity_file_viewer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must come last, because it finds views in the inflated layout, reads prefs, and opens
        // the first section using localStorage and selectFiles.
        initMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A finishing viewer gives up the player's listener slot that its PC sections take.
        Player player = App.getPlayer();
        // The isFinishing check keeps the listener while the activity is only paused, for example
        // behind another screen.
        if (isFinishing() && player != null) {
            player.setPlayerListener(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_file_viewer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after each invalidateOptionsMenu, which makes it the single place that sets the fab
        // state from action mode and the saved section.
        int savedType = getSavedFileType();
        MenuItem item = menu.findItem(R.id.action_refresh);
        if (item != null) {
            // Refresh is hidden on favourites and during action mode.
            item.setVisible(!inActionMode && R.id.favourite != savedType);
        }
        item = menu.findItem(R.id.action_multi_select);
        if (item != null) {
            if (inActionMode) {
                item.setVisible(false);

                // While picking files the fab shows a done icon. Remote sections show download,
                // and every other section shows upload.
                if (selectFiles) {
                    // 完成
                    fab.setImageResource(R.mipmap.ic_action_done);
                } else {
                    switch (savedType) {
                        case R.id.computer:
                        case R.id.note:
                        case R.id.syncClassroom:
                            fab.setImageResource(R.mipmap.ic_download);
                            break;
                        default:
                            fab.setImageResource(R.mipmap.ic_upload);
                            break;
                    }
                }

                fab.setVisibility(View.VISIBLE);
            } else {
                // Multi-select needs a section other than favourites and a connection at start-up.
                item.setVisible(R.id.favourite != savedType && isConnected());
                fab.setVisibility(View.GONE);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_refresh) {
            refreshContent();
            return true;
        } else if (id == R.id.action_multi_select) {
            toggleMultiSelect();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the chosen Uri and, when related files were requested, the current list's Uris. For
     * non-image Uris the related extra is null.
     */
    @Override
    public boolean onUriSelected(Uri uri) {
        Intent result = new Intent();
        result.putExtra("uri", uri);
        if (getRelatedFiles) {
            result.putExtra("related_uris", getFragmentUris(uri));
        }
        setResult(RESULT_OK, result);
        finish();
        return true;
    }

    /**
     * Returns the file as a file Uri, plus its image siblings when related files were requested.
     */
    @Override
    public void onFileSelected(File file) {
        Intent result = new Intent();
        result.putExtra("uri", Uri.fromFile(file));
        if (getRelatedFiles) {
            result.putExtra("related_uris", getRelatedUris(file));
        }
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onActionModeStarted(FileListFragment fragment) {
        inActionMode = true;
        getSupportActionBar().invalidateOptionsMenu();
    }

    @Override
    public void onActionModeFinished(FileListFragment fragment) {
        inActionMode = false;
        getSupportActionBar().invalidateOptionsMenu();
    }

    @Override
    public boolean onFileItemClick(View view, FileItem item) {
        // Returns true only when no player was connected when the activity was created.
        return !isConnected();
    }

    @Override
    public void onClick(View view) {
        if (view == fab) {
            // The fab acts only in action mode. For transfers both methods are called, and each
            // checks the fragment's class: a remote list downloads, a local list uploads.
            if (inActionMode) {
                // 多选后提交
                if (selectFiles) {
                    finishWithSelection();
                } else {
                    startDownload();
                    startUpload();
                }
            }
        } else {
            int id = view.getId();
            int lastId = getSavedFileType();
            // Clicking the already active entry does nothing, so the current list is not rebuilt.
            if (lastId != id) {
                openMenuItem(id);
                selectMenuItem(view);
            }
        }
    }

    @Override
    public void onDownloadSucceeded(TransferTask task) {
        // Assumes the finished task is a download task, since it is cast without a check.
        final File saveFile = ((DownloadTask) task).getSaveFile();

        Snackbar sb = Snackbar.make(findViewById(android.R.id.content), R.string.download_successful, Snackbar.LENGTH_LONG);
        // The Open action is offered only when the saved file still exists.
        if (saveFile.exists()) {
            sb.setAction(R.string.action_open, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A downloaded folder opens an internal-storage list that starts at that
                    // folder. A file is handed to MimeHelper to open.
                    if (saveFile.isDirectory()) {
                        // 文件目录, 跳转到目录
                        for (View view : menuViews) {
                            if (view.getId() == R.id.internalSDCard) {
                                // 本地存储, 打开目录浏览
                                openSection(view.getId(), saveFile.getAbsolutePath());
                                selectMenuItem(view);
                            }
                        }
                    } else {
                        MimeHelper.openFile(v.getContext(), saveFile.getAbsolutePath());
                    }
                }
            });
        }
        sb.show();
    }

    @Override
    public void onUploadSucceeded(TransferTask task) {
        // Upload and cancel notices are short messages that offer no action.
        Snackbar.make(findViewById(android.R.id.content), R.string.upload_successful, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onDownloadCanceled(TransferTask task) {
        Snackbar.make(findViewById(android.R.id.content), R.string.download_canceled, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onUploadCanceled(TransferTask task) {
        Snackbar.make(findViewById(android.R.id.content), R.string.upload_canceled, Snackbar.LENGTH_SHORT).show();
    }
}
