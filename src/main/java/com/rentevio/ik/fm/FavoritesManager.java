/*
 * Keeps the favourite file paths as one newline-joined preference string. Every call reads that
 * string afresh and writes it back after a change, with no cached copy. add() moves a path to the
 * front, which keeps the list newest first and each path stored once.
 */
package com.rentevio.ik.fm;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.rentevio.ik.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The favourite files, kept in the preferences as paths joined by newlines, newest first. */
public class FavoritesManager {
    private static final String KEY = "favorites";
    private static final FavoritesManager instance = new FavoritesManager();

    public static FavoritesManager getInstance() {
        return instance;
    }

    public List<Favorite> getFavorites() {
        List<Favorite> favorites = new ArrayList<>();
        for (String path : load()) {
            favorites.add(new Favorite(path));
        }
        return favorites;
    }

    public boolean contains(String path) {
        return load().contains(path);
    }

    public void add(String path) {
        List<String> paths = load();
        // Removing first keeps paths unique: adding "/a" to ["/b", "/a"] gives ["/a", "/b"].
        paths.remove(path);
        paths.add(0, path);
        save(paths);
    }

    public void remove(String path) {
        List<String> paths = load();
        // Nothing is written when the path was not stored.
        if (paths.remove(path)) {
            save(paths);
        }
    }

    private List<String> load() {
        String value = App.getPreferences().getString(KEY, "");
        List<String> paths = new ArrayList<>();
        // Splitting an empty string would give one empty path, hence the check; with no favourites
        // the list is empty.
        if (!value.isEmpty()) {
            paths.addAll(Arrays.asList(value.split("\n")));
        }
        return paths;
    }

    private void save(List<String> paths) {
        SharedPreferences.Editor editor = App.getPreferences().edit();
        editor.putString(KEY, TextUtils.join("\n", paths));
        // apply() writes to disk in the background, but the next getString already sees the new
        // value.
        editor.apply();
    }

    public static class Favorite {
        public final String path;

        public Favorite(String path) {
            this.path = path;
        }
    }
}
