/*
 * Robolectric tests of ImagePicker's folder menu, image grid and column count. Images are
 * registered through FileViewerTest's MediaStoreProvider and media helper.
 */
package com.rentevio.ik.fm;

import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.rentevio.ik.AppHost;
import com.webluo.ikv3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        // The same provider class is installed for each test, so no rows carry over.
        Robolectric.setupContentProvider(FileViewerTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        AppHost.tearDown();
    }

    @Test
    public void picksAnImageByFolderWithTheFavouritesFirst() throws Exception {
        File a = FileViewerTest.media("Pictures/a.png", FileViewerTest.IMAGES);
        FileViewerTest.media("DCIM/Camera/b.jpg", FileViewerTest.IMAGES);
        File c = FileViewerTest.media("DCIM/Camera/c.jpg", FileViewerTest.IMAGES);
        // Two favourites are stored: the image a.png and d.pdf, a file in the same folder that is
        // not in the images table.
        FavoritesManager.getInstance().add(a.getPath());
        FavoritesManager.getInstance().add(FileViewerTest.write(new File(a.getParentFile(), "d.pdf")).getPath());
        ImagePicker picker = AppHost.launch(ImagePicker.class, null);
        ViewGroup menu = (ViewGroup) picker.findViewById(R.id.menuLayout);
        // Favorites come first, followed by one entry per image folder named by its last segment,
        // so DCIM/Camera shows as "Camera".
        assertEquals(Arrays.asList("Favorites", "Camera", "Pictures"), AppHost.visibleTexts(menu));
        RecyclerView grid = (RecyclerView) picker.findViewById(R.id.recyclerView);
        // The favourites grid shows only one item: d.pdf is a favourite but is left out.
        assertEquals(1, grid.getAdapter().getItemCount());
        // Menu child 1 is Camera. Its grid holds b.jpg and c.jpg, and grid child 1 is expected to
        // be c.jpg.
        menu.getChildAt(1).performClick();
        AppHost.idle(100);
        assertEquals(2, grid.getAdapter().getItemCount());
        grid.getChildAt(1).performClick();
        assertEquals(Uri.fromFile(c), FileViewerTest.result(picker).getParcelableExtra("uri"));
    }

    @Test
    @Config(qualifiers = "w240dp")
    public void aNarrowScreenGetsOneColumn() {
        ImagePicker picker = AppHost.launch(ImagePicker.class, null);
        RecyclerView grid = (RecyclerView) picker.findViewById(R.id.recyclerView);
        assertEquals(1, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }
}
