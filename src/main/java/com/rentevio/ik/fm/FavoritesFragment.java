/*
 * Lists the favourite paths from FavoritesManager that still name an existing file, in their
 * stored order, using the row adapter of FileListFragment over this fragment's own items list.
 * load() rebuilds that list from the preferences when the view is created and after every long
 * press, so deleted files and removed favourites drop out. A tap goes to the host activity: when
 * it is a SelectListener that answers false, the file goes to FileViewer; in every other case a
 * host that implements Listener receives the File.
 */
package com.rentevio.ik.fm;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rentevio.ik.BaseFragment;
import com.webluo.ikv3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The favourite files that still exist, newest first. A tap chooses one (or sends it to the PC while
 * connected); a long press removes it.
 */
public class FavoritesFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    private final List<FileItem> items = new ArrayList<>();
    /**
     * The adapter holds this same list object, so rows change by refilling items and calling
     * notifyDataSetChanged.
     */
    private final FileListFragment.FileAdapter adapter = new FileListFragment.FileAdapter(items);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_list, container, false);
        view.findViewById(R.id.path).setVisibility(View.GONE);
        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setEmptyView(view.findViewById(R.id.empty));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        load();
        return view;
    }

    private void load() {
        items.clear();
        for (FavoritesManager.Favorite favorite : FavoritesManager.getInstance().getFavorites()) {
            File file = new File(favorite.path);
            // isFile() hides paths that are gone or are now folders; they stay stored in the
            // preferences, only unlisted.
            if (file.isFile()) {
                // Favourite rows are never folders, so directory is false; the rows keep the
                // favourites order and are not sorted.
                FileItem item = new FileItem(Uri.fromFile(file), false);
                item.modifiedTime = file.lastModified();
                items.add(item);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileItem item = items.get(position);
        Activity host = getActivity();
        if (host instanceof FileListFragment.SelectListener
                && !((FileListFragment.SelectListener) host).onFileItemClick(view, item)) {
            // While connected the file goes to the PC, as in the other lists.
            FileViewer.handleUri(item.getUri());
        } else if (host instanceof Listener) {
            ((Listener) host).onFileSelected(new File(item.getUri().getPath()));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Every listed path is a favourite, so the toggle removes it with a toast; load() then
        // rereads the preferences and the row disappears.
        FileListFragment.toggleFavorite(view, items.get(position).getUri().getPath());
        load();
        return true;
    }

    public interface Listener {
        void onFileSelected(File file);
    }
}
