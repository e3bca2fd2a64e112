/*
 * Lets the user pick one image and returns its Uri in the uri extra. onCreate queries the media
 * store, groups the image files that still exist by parent folder, and adds one menu entry per
 * folder in path order. A favourites entry keyed by null is placed at the top. Clicking an entry
 * activates it and installs a grid adapter over that folder's list. The adapter forwards tile
 * clicks back to onItemClick, which sets the result and finishes.
 */
package com.rentevio.ik.fm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.rentevio.ik.BaseActivity;
import com.webluo.ikv3.R;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** 图片选择器 */
public class ImagePicker extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    // 图片按文件夹分类保存
    private final HashMap<File, List<FileItem>> imagesByFolder = new HashMap<>();
    /**
     * The activated menu entry, compared by identity so that re-clicking it does nothing.
     */
    private View selectedView;
    private RecyclerView recyclerView;

    /** 扫描设备中的所有图片 */
    private static void scanImages(Context context, HashMap<File, List<FileItem>> imagesByFolder) {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{MediaStore.Images.Media.DATA};
        // 指定媒体类型
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                do {
                    String path = cursor.getString(idx);
                    if (path != null) {
                        File imageFile = new File(path);
                        if (imageFile.exists()) {
                            File folder = imageFile.getParentFile();
                            List<FileItem> images = imagesByFolder.get(folder);
                            if (images == null) {
                                images = new ArrayList<>();
                                imagesByFolder.put(folder, images);
                            }
                            images.add(new FileItem(Uri.fromFile(imageFile), false));
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /** 显示图片 */
    private void showImages(List<FileItem> images) {
        // Each folder gets a new adapter over its list.
        recyclerView.setAdapter(new ImageAdapter(this, images));
    }

    /** 计算列数 */
    private int calcColumns() {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        // 每一项的宽度
        int itemWidth = Math.round(144 * dm.density);
        // 菜单宽度
        int menuWidth = res.getDimensionPixelSize(R.dimen.menu_min_width);
        // 有效宽度
        int validWidth = dm.widthPixels - menuWidth;
        // 列数
        int columns = Math.max(1, validWidth / itemWidth);
        return columns;
    }

    /** 加载收藏的图片 */
    private static List<FileItem> loadFavorites() {
        // Keeps only favourites whose file name has an image MIME type. Each item is stamped with
        // the file's last-modified time, so the Glide signature changes when the file does. A
        // missing file yields 0.
        List<FileItem> favorites = new ArrayList<>();
        FavoritesManager fm = FavoritesManager.getInstance();
        List<FavoritesManager.Favorite> images = fm.getFavorites();
        for (FavoritesManager.Favorite image : images) {
            File file = new File(image.path);
            String mimeType = MimeHelper.getMimeType(file.getName());
            if (MimeHelper.isTypeOf(MimeHelper.IMAGE_TYPES, mimeType)) {
                FileItem item = new FileItem(Uri.fromFile(file), false);
                item.modifiedTime = file.lastModified();
                favorites.add(item);
            }
        }
        return favorites;
    }

    @Override
    public void onClick(View v) {
        // The folder comes from the view's tag. The favourites entry carries null, which matches
        // the null key added in onCreate.
        if (selectedView != v) {
            if (selectedView != null) {
                selectedView.setActivated(false);
            }
            selectedView = v;
            selectedView.setActivated(true);
            showImages(imagesByFolder.get(v.getTag()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        int columns = calcColumns();
        GridLayoutManager layoutManager = new GridLayoutManager(this, columns);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // 加载图片
        scanImages(this, imagesByFolder);

        // 生成菜单项
        LinearLayout menuLayout = (LinearLayout) findViewById(R.id.menuLayout);
        List<File> folders = new ArrayList<>();
        folders.addAll(imagesByFolder.keySet());
        // Files compare by pathname, so the entries follow folder paths even though only folder
        // names are shown.
        Collections.sort(folders);
        for (File folder : folders) {
            TextView menuItem = (TextView) getLayoutInflater().inflate(R.layout.item_menu, menuLayout, false);
            menuItem.setText(folder.getName());
            menuItem.setTag(folder);
            menuItem.setOnClickListener(this);
            menuLayout.addView(menuItem);
        }

        // 添加收藏
        imagesByFolder.put(null, loadFavorites());
        TextView menuItem = (TextView) getLayoutInflater().inflate(R.layout.item_menu, menuLayout, false);
        menuItem.setText(R.string.favorites);
        menuItem.setTag(null);
        menuItem.setOnClickListener(this);
        menuLayout.addView(menuItem, 0);
        // Inserted at index 0 and clicked in code, so favourites are shown first.
        onClick(menuItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 选定图片
        ImageAdapter adapter = (ImageAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            Intent result = new Intent();
            result.putExtra("uri", adapter.getItem(position).getUri());
            setResult(RESULT_OK, result);
            finish();
        }
    }

    /** 图片适配器 */
    private static class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
        /**
         * A soft reference, so the adapter does not hold the activity strongly. Bind and click
         * skip their work if the reference has been cleared.
         */
        private SoftReference<Activity> activityRef;
        private List<FileItem> items;

        public ImageAdapter(Activity activity, List<FileItem> items) {
            activityRef = new SoftReference<>(activity);
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindImage((ImageViewHolder) viewHolder, position);
        }

        // 文件适配器中的视图持有者
        static class ImageViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;

            public ImageViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.image);
            }
        }

        /** 绑定图片 */
        public void bindImage(ImageViewHolder holder, int position) {
            FileItem item = items.get(position);
            // The position stored in the tag is read back by onClick.
            holder.itemView.setTag(position);
            String fileName = item.getName();
            String mimeType = MimeHelper.getMimeType(fileName);
            int iconResId = MimeHelper.getIconResId(mimeType);
            Activity activity = activityRef.get();
            if (activity != null) {
                // The placeholder icon is chosen from the name's MIME type. The signature keys
                // Glide's cache on modifiedTime, so a changed file is loaded again.
                Glide.with(activity).load(item.getSource()).centerCrop().placeholder(iconResId)
                        .crossFade().signature(new MediaStoreSignature("", item.modifiedTime, 0)).into(holder.imageView);
            }
        }

        /** 创建持有者 */
        public ImageViewHolder createHolder(ViewGroup viewGroup, int viewType) {
            View view = View.inflate(viewGroup.getContext(), R.layout.item_image, null);
            // Every tile shares this adapter as its click listener.
            view.setOnClickListener(this);
            return new ImageViewHolder(view);
        }

        public FileItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            // The tag set at bind time is checked against the current size, so a stale tile cannot
            // index past the list.
            if (RecyclerView.NO_POSITION != position && getItemCount() > position) {
                Activity activity = activityRef.get();
                if (activity != null && activity instanceof AdapterView.OnItemClickListener) {
                    ((AdapterView.OnItemClickListener) activity).onItemClick(null, v, position, getItemId(position));
                }
            }
        }
    }
}
