/*
 * Shows one folder's rows and lets the user move into subfolders and back up through the path bar.
 * onCreate reads the root, the start folder and whether only files may be chosen from the
 * arguments; onCreateView wires the list and calls refresh(), which updates the path bar and calls
 * the subclass's load(currentPath). The subclass hands its rows to setItems(), which sorts them
 * folders first and drops the checked rows. setMultiSelect switches the list's choice mode and
 * tells an ActionModeListener host, and getSelection maps the checked positions back to items.
 */
package com.rentevio.ik.fm;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevio.ik.BaseFragment;
import com.webluo.ikv3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of files and folders below a root folder. Subclasses list a folder in load() and hand
 * the rows to setItems(). The host activity hears taps and the action mode through the
 * listener interfaces.
 */
public abstract class FileListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener {
    private final List<FileItem> items = new ArrayList<>();
    private final FileAdapter adapter = new FileAdapter(items);
    private ListView listView;
    private TextView pathView;
    private TextView emptyView;
    /**
     * When true the ListView keeps checked rows and taps check rows instead of opening files.
     */
    private boolean multiSelect;
    /**
     * When set, tapping a folder in multi-select opens it instead of checking it.
     */
    private boolean onlySelectFile;
    /**
     * Top of the browsable tree; the path bar is hidden there. Defaults to the file separator when
     * no argument gives it.
     */
    protected String rootPath;
    /**
     * The folder shown; set to rootPath in onCreateView when "init_path" gave none.
     */
    protected String currentPath;

    /** Lists the folder at path (or the root's files when the root is no folder). */
    protected abstract void load(String path);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            onlySelectFile = args.getBoolean("only_select_file");
            rootPath = args.getString("root_path");
            currentPath = args.getString("init_path");
        }
        // Also covers arguments that are present but lack "root_path".
        if (rootPath == null) {
            rootPath = File.separator;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_list, container, false);
        pathView = (TextView) view.findViewById(R.id.path);
        pathView.setOnClickListener(this);
        emptyView = (TextView) view.findViewById(R.id.empty);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        // multiSelect may have changed while there was no view, so the mode is applied again on
        // every view creation.
        listView.setChoiceMode(multiSelect ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // Set only when null, so the folder that was open is kept when the view is created again.
        if (currentPath == null) {
            currentPath = rootPath;
        }
        refresh();
        return view;
    }

    @Override
    public void onDestroyView() {
        // A null listView is what isViewCreated() reports, and it lets setItems, getSelection and
        // setMultiSelect skip the list.
        listView = null;
        super.onDestroyView();
    }

    /**
     * The path bar updates at once; load() may deliver its rows later, as a listing run off the
     * main thread does.
     */
    public void refresh() {
        updatePath();
        load(currentPath);
    }

    protected boolean isViewCreated() {
        return listView != null;
    }

    /** Shows the rows of the current folder (main thread). */
    protected void setItems(List<FileItem> newItems) {
        items.clear();
        items.addAll(newItems);
        // Because sorting happens here, subclasses may pass rows in any order.
        Collections.sort(items, new FileNode.FileComparator());
        if (listView != null) {
            // Positions now point at new rows, so old checks are dropped; otherwise getSelection
            // would return the wrong items.
            listView.clearChoices();
        }
        adapter.notifyDataSetChanged();
    }

    protected void setEmptyText(int resId) {
        if (emptyView != null) {
            emptyView.setText(resId);
        }
    }

    public void setMultiSelect(boolean multiSelect) {
        // A repeated value returns early, so the host hears each start or finish once per change.
        if (this.multiSelect == multiSelect) {
            return;
        }
        this.multiSelect = multiSelect;
        if (listView != null) {
            listView.clearChoices();
            listView.setChoiceMode(multiSelect ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
            adapter.notifyDataSetChanged();
        }
        // The host is told even when no view exists yet.
        Activity host = getActivity();
        if (host instanceof ActionModeListener) {
            if (multiSelect) {
                ((ActionModeListener) host).onActionModeStarted(this);
            } else {
                ((ActionModeListener) host).onActionModeFinished(this);
            }
        }
    }

    public List<FileNode> getSelection() {
        List<FileNode> selection = new ArrayList<>();
        SparseBooleanArray checked = listView != null ? listView.getCheckedItemPositions() : null;
        if (checked != null) {
            for (int i = 0; i < checked.size(); i++) {
                // valueAt is false for rows checked and then unchecked, and the size check skips
                // positions past the current rows. Example: {0: true, 2: false, 5: true} with 4
                // rows yields row 0 only.
                if (checked.valueAt(i) && checked.keyAt(i) < items.size()) {
                    selection.add(items.get(checked.keyAt(i)));
                }
            }
        }
        return selection;
    }

    /** The files (not folders) listed. */
    public Uri[] getUris() {
        List<Uri> uris = new ArrayList<>();
        for (FileItem item : items) {
            if (!item.isDirectory()) {
                uris.add(item.getUri());
            }
        }
        // Folders are left out, so a folder holding only folders gives an empty array.
        return uris.toArray(new Uri[uris.size()]);
    }

    private void openFolder(String path) {
        currentPath = path;
        refresh();
    }

    private void updatePath() {
        if (pathView != null) {
            // The bar is hidden at rootPath itself and at a top folder, whose getParent() is null.
            boolean canGoUp = currentPath != null && !currentPath.equals(rootPath)
                    && new File(currentPath).getParent() != null;
            pathView.setVisibility(canGoUp ? View.VISIBLE : View.GONE);
            pathView.setText(currentPath);
        }
    }

    /** The path bar goes up one folder. */
    @Override
    public void onClick(View v) {
        // Going up from "/sdcard/DCIM" opens "/sdcard"; a null parent leaves the list as it is.
        String parent = new File(currentPath).getParent();
        if (parent != null) {
            openFolder(parent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileItem item = items.get(position);
        if (multiSelect) {
            // The list has toggled the row already; folders open instead when only files may be chosen.
            if (item.isDirectory() && onlySelectFile) {
                // Unchecked at once because the new rows may arrive later, when the listing runs
                // off the main thread.
                listView.setItemChecked(position, false);
                openFolder(item.getUri().getPath());
            }
        } else if (item.isDirectory()) {
            openFolder(item.getUri().getPath());
        } else {
            Activity host = getActivity();
            // With no SelectListener host, a file tap does nothing.
            if (host instanceof SelectListener) {
                SelectListener listener = (SelectListener) host;
                // True chooses the file and reports its Uri; false hands it to FileViewer.
                if (listener.onFileItemClick(view, item)) {
                    listener.onUriSelected(item.getUri());
                } else {
                    FileViewer.handleUri(item.getUri());
                }
            }
        }
    }

    /** A long press on a local file adds it to the favourites, or removes it. */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        FileItem item = items.get(position);
        if (multiSelect || item.isDirectory() || !ContentResolver.SCHEME_FILE.equals(item.getUri().getScheme())) {
            return false;
        }
        toggleFavorite(view, item.getUri().getPath());
        return true;
    }

    /**
     * Shared with FavoritesFragment; the view is used only for its Context, and the toast says
     * which way the toggle went.
     */
    static void toggleFavorite(View view, String path) {
        FavoritesManager favorites = FavoritesManager.getInstance();
        if (favorites.contains(path)) {
            favorites.remove(path);
            Toast.makeText(view.getContext(), R.string.fm_favorite_removed, Toast.LENGTH_SHORT).show();
        } else {
            favorites.add(path);
            Toast.makeText(view.getContext(), R.string.fm_favorite_added, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * setMultiSelect calls these with the fragment when multi-select turns on or off.
     */
    public interface ActionModeListener {
        void onActionModeStarted(FileListFragment fragment);

        void onActionModeFinished(FileListFragment fragment);
    }

    /**
     * A tapped file first asks onFileItemClick; onUriSelected follows only when that returns true.
     */
    public interface SelectListener {
        /** The file chosen, to be returned to whoever asked for it. */
        boolean onUriSelected(Uri uri);

        /** True when the tapped file is to be chosen, false when it is to be sent to the PC. */
        boolean onFileItemClick(View view, FileItem item);
    }

    /** Rows of icon and name. */
    static class FileAdapter extends BaseAdapter {
        /**
         * The fragment's own list is held, not a copy, so the owner changes rows by editing that
         * list and calling notifyDataSetChanged.
         */
        private final List<FileItem> items;

        FileAdapter(List<FileItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public FileItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so an id does not stay with a file across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // A recycled convertView still shows an old row, so both the icon and the name are
                // set on every call.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file, parent, false);
            }
            FileItem item = items.get(position);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            // The icon comes from the name's MIME type; an unknown extension gets the generic
            // icon.
            icon.setImageResource(item.isDirectory() ? R.drawable.ic_folder
                    : MimeHelper.getIconResId(MimeHelper.getMimeType(item.getName())));
            ((TextView) view.findViewById(R.id.name)).setText(item.getName());
            return view;
        }
    }
}
