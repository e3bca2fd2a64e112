/*
 * Robolectric tests that drive FileViewer through its section buttons, list taps, long presses and
 * the multi-select action button, checking what it lists, which result intent it finishes with,
 * and what reaches a PcProgram. Files are written to external storage and registered in
 * MediaStoreProvider, which setUp installs under the media store authority before each test, so
 * the viewer's queries find them. Tests that use the PC call connect first: it serves a temporary
 * folder over FTP, starts the app's services and connects the player to 127.0.0.1. The static
 * helpers media, write, find and result are package-visible, and ImagePickerTest uses them too.
 */
package com.rentevio.ik.fm;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rentevio.ik.App;
import com.rentevio.ik.AppHost;
import com.rentevio.ik.msg.MsgOpenURL;
import com.webluo.ikv3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import pcstandin.PcProgram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileViewerTest {
    /**
     * MediaStoreProvider keys each row by the string form of the Uri it was inserted under, so a
     * query must use exactly the same Uri string to see that row.
     */
    static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    static final Uri FILES = MediaStore.Files.getContentUri("external");
    /**
     * JUnit gives each test a new folder and deletes it afterwards, so connect's PC root never
     * carries files from one test into another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Stays null unless connect runs, which is why tearDown checks it before stopping.
     */
    private PcProgram pc;
    private File pcRoot;

    /** The device's media store, which Robolectric lacks: each table answers the rows inserted into it. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Holds rows from every table in insertion order. insert tags each row with its table's
         * Uri string under "table".
         */
        private final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's columns but is filled with one value per row, read
            // under projection[0]. The projection must therefore be non-null and have exactly one
            // column, because addRow needs one value for each column. Selection, arguments and
            // order are ignored, so rows come back in insertion order.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : rows) {
                // A row matches only the table it was inserted into. For example, Pictures/a.png
                // inserted into IMAGES and FILES is returned by both, while Documents/d.pdf
                // inserted into FILES alone is returned only by FILES.
                if (uri.toString().equals(row.get("table"))) {
                    cursor.addRow(new Object[]{row.get(projection[0])});
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Modifies the caller's ContentValues and stores that same object, not a copy.
            values.put("table", uri.toString());
            rows.add(values);
            // Returns the table Uri itself, not a Uri for the new row.
            return uri;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * delete and update change nothing and report 0 rows, so once a row is inserted it stays
         * for the rest of the test.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A file of the device's storage, listed in those media store tables. */
    static File media(String path, Uri... tables) throws IOException {
        // The file is written before it is registered, so the DATA path in each row always names a
        // file that exists.
        File file = write(new File(Environment.getExternalStorageDirectory(), path));
        for (Uri table : tables) {
            // Each table gets its own ContentValues because insert adds the "table" tag to the
            // very object it keeps. Reusing one object would retag rows already stored.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            AppHost.app().getContentResolver().insert(table, values);
        }
        return file;
    }

    static File write(File file) throws IOException {
        // mkdirs creates any missing folders. An existing file of the same path is overwritten.
        file.getParentFile().mkdirs();
        // The content is the file's own name in UTF-8, so its length equals the name's length:
        // "a.png" is 5 bytes and "one.txt" is 7, which later assertions rely on.
        Files.write(file.toPath(), file.getName().getBytes("UTF-8"));
        return file;
    }

    static TextView find(View view, String text) {
        // Matches only a shown view whose text is exactly equal, so rows of a section that is no
        // longer visible do not count. Subclasses of TextView, such as buttons, match as well.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        // Depth-first search that returns the first match. Views that are not groups skip the loop
        // because the instanceof test is part of its condition.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits until the activity shows the text. */
    static TextView await(final Activity activity, final String text) throws Exception {
        // A one-element array lets the anonymous Callable hand back the view it found, since any
        // local it captures must be final.
        final TextView[] found = new TextView[1];
        // The text doubles as the assertion message, so a failure names the text that never
        // appeared.
        assertTrue(text, AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = find(activity.getWindow().getDecorView(), text);
                return found[0] != null;
            }
        }));
        return found[0];
    }

    /** Taps or long-presses the list's row of that name. */
    private static void tap(Activity activity, String name, boolean longPress) throws Exception {
        // Waiting first ensures the row exists before the list is asked for its position.
        TextView nameView = await(activity, name);
        ListView list = (ListView) activity.findViewById(R.id.list);
        int position = list.getPositionForView(nameView);
        // Expects the name's TextView to be a direct child of the row view that the item listeners
        // receive.
        View row = (View) nameView.getParent();
        if (longPress) {
            // The long-click listener is called directly, with the position as both position and
            // id, which skips ListView's own gesture handling. The viewer must therefore have set
            // a long-click listener.
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        } else {
            list.performItemClick(row, position, position);
        }
        // Each tap and click is followed by AppHost.idle(100), giving the viewer's work time to
        // run before the next step.
        AppHost.idle(100);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppHost.idle(100);
    }

    private static void multiSelect(FileViewer viewer) {
        // Checking that the item is offered first makes a test fail here, instead of later when a
        // tap would act as a single-select tap. A shown fab afterwards is the sign that
        // multi-select mode is on.
        assertTrue(shadowOf(viewer).getOptionsMenu().findItem(R.id.action_multi_select).isVisible());
        shadowOf(viewer).clickMenuItem(R.id.action_multi_select);
        AppHost.idle(100);
        assertTrue(viewer.findViewById(R.id.fab).isShown());
    }

    static Intent result(Activity activity) {
        // Valid only after the activity has called setResult with RESULT_OK and then finish.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private void connect() throws Exception {
        // pc is assigned before start, so tearDown stops it even if a later step of connect
        // throws.
        pcRoot = tmp.newFolder("pc");
        pc = new PcProgram("--ftp-root", pcRoot.getPath());
        pc.start();
        App.init();
        AppHost.startServices();
        App.getPlayer().connect("127.0.0.1");
        // The method returns only once the player reports a connection. Otherwise the assertion
        // fails.
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return App.getPlayer().isConnected();
            }
        }));
    }

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        // Registered after AppHost.setUp for every test, so each test starts with no media rows.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        AppHost.tearDown();
        if (pc != null) {
            pc.stop();
        }
    }

    @Test
    public void listsTheLocalSectionsAndReopensTheLastOne() throws Exception {
        // Every file is in FILES, and the first three are also in their own kind's table.
        media("Pictures/a.png", IMAGES, FILES);
        media("Movies/b.mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI, FILES);
        media("Music/c.mp3", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, FILES);
        media("Documents/d.pdf", FILES);
        FileViewer viewer = AppHost.launch(FileViewer.class, null);
        click(viewer, R.id.image);
        await(viewer, "a.png");
        click(viewer, R.id.video);
        await(viewer, "b.mp4");
        click(viewer, R.id.audio);
        await(viewer, "c.mp3");
        click(viewer, R.id.document);
        await(viewer, "d.pdf");
        // The document section draws on FILES, which also holds a.png, so this checks that
        // non-documents are left out and no earlier section's rows stay shown.
        assertNull(find(viewer.getWindow().getDecorView(), "a.png"));
        media("Documents/e.txt", FILES);
        // e.txt is inserted after the list loaded and appears only once the list is refreshed.
        shadowOf(viewer).clickMenuItem(R.id.action_refresh);
        await(viewer, "e.txt");
        // A second launch with no extras opens on the section used last, documents, so d.pdf is
        // shown.
        await(AppHost.launch(FileViewer.class, null), "d.pdf");
        // The internal SD card section browses folders: tapping the Music folder lists c.mp3
        // inside it.
        click(viewer, R.id.internalSDCard);
        tap(viewer, "Music", false);
        await(viewer, "c.mp3");
    }

    @Test
    public void aTapInLocalStorageModeReturnsTheFileAndItsNeighbours() throws Exception {
        File a = media("Pictures/a.png", IMAGES);
        File b = media("Pictures/b.jpg", IMAGES);
        FileViewer viewer = AppHost.launch(FileViewer.class, new Intent().putExtra("local_storage", true)
                .putExtra("get_related_files", true));
        // With "local_storage", the PC-related section buttons are hidden.
        for (int id : new int[]{R.id.computer, R.id.note, R.id.syncClassroom}) {
            assertFalse(viewer.findViewById(id).isShown());
        }
        click(viewer, R.id.image);
        tap(viewer, "b.jpg", false);
        // A tap finishes the viewer. "uri" is the tapped file and "related_uris" holds every file
        // of the section, here a then b, because "get_related_files" was set.
        Intent result = result(viewer);
        assertEquals(Uri.fromFile(b), result.getParcelableExtra("uri"));
        assertArrayEquals(new Parcelable[]{Uri.fromFile(a), Uri.fromFile(b)},
                result.getParcelableArrayExtra("related_uris"));
    }

    @Test
    public void aTapWhileConnectedSendsTheImageToThePc() throws Exception {
        connect();
        File a = media("Pictures/a.png", IMAGES);
        FileViewer viewer = AppHost.launch(FileViewer.class, null);
        click(viewer, R.id.image);
        // The long press makes a.png a favourite, so the favourite section lists it in the loop
        // below.
        tap(viewer, "a.png", true);
        for (int section : new int[]{R.id.image, R.id.favourite}) {
            click(viewer, section);
            tap(viewer, "a.png", false);
            assertFalse(viewer.isFinishing());
            assertEquals("http://127.0.0.1:8009" + a.getPath(), pc.waitFor(MsgOpenURL.class, 5000).url);
        }
    }

    @Test
    public void multiSelectFinishesWithTheChosenFiles() throws Exception {
        connect();
        File a = media("Pictures/a.png", IMAGES);
        File b = media("Pictures/b.jpg", IMAGES);
        media("Pictures/c.gif", IMAGES);
        // "select_files" makes the fab finish with the chosen files under "uris". c.gif, which is
        // never tapped, is left out.
        FileViewer viewer = AppHost.launch(FileViewer.class, new Intent().putExtra("select_files", true));
        click(viewer, R.id.image);
        multiSelect(viewer);
        tap(viewer, "a.png", false);
        tap(viewer, "b.jpg", false);
        click(viewer, R.id.fab);
        assertArrayEquals(new Parcelable[]{Uri.fromFile(a), Uri.fromFile(b)},
                result(viewer).getParcelableArrayExtra("uris"));
    }

    @Test
    public void multiSelectUploadsAndDownloads() throws Exception {
        connect();
        media("Pictures/a.png", IMAGES);
        FileViewer viewer = AppHost.launch(FileViewer.class, null);
        click(viewer, R.id.image);
        multiSelect(viewer);
        tap(viewer, "a.png", false);
        // Without "select_files", the fab on a local section uploads the chosen files into the PC
        // root's Upload folder. The 5 bytes match what write put in "a.png".
        click(viewer, R.id.fab);
        await(viewer, "Upload finished");
        assertEquals("Uploading", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertEquals(5, new File(pcRoot, "Upload/a.png").length());
        write(new File(pcRoot, "Lessons/one.txt"));
        click(viewer, R.id.computer);
        multiSelect(viewer);
        // A folder can be chosen in the computer section. Downloading it copies Lessons/one.txt, 7
        // bytes, into the work folder's Download folder, and the PC's Upload folder is not copied.
        tap(viewer, "Lessons", false);
        click(viewer, R.id.fab);
        TextView open = await(viewer, "Open");
        await(viewer, "Download finished");
        assertEquals("Downloading", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertEquals(7, new File(App.getWorkDir(), "Download/Lessons/one.txt").length());
        assertFalse(new File(App.getWorkDir(), "Download/Upload").exists());
        // The "Open" button switches to the internal SD card section and shows the downloaded
        // file.
        open.performClick();
        AppHost.idle(100);
        assertTrue(viewer.findViewById(R.id.internalSDCard).isActivated());
        await(viewer, "one.txt");
    }

    @Test
    public void aLongPressKeepsFavouritesThatTheirSectionLists() throws Exception {
        File a = media("Pictures/a.png", IMAGES);
        File b = media("Pictures/b.jpg", IMAGES);
        FileViewer viewer = AppHost.launch(FileViewer.class, new Intent().putExtra("get_related_files", true));
        click(viewer, R.id.image);
        // Long-pressing a.png and then b.jpg adds both to the favourites, and the favourite list
        // shows b.jpg at position 0.
        tap(viewer, "a.png", true);
        tap(viewer, "b.jpg", true);
        click(viewer, R.id.favourite);
        ListView list = (ListView) viewer.findViewById(R.id.list);
        assertEquals(Uri.fromFile(b), ((FileItem) list.getItemAtPosition(0)).getUri());
        // A long press on a favourite removes it, leaving one row.
        tap(viewer, "b.jpg", true);
        assertEquals(1, list.getCount());
        tap(viewer, "a.png", false);
        Intent result = result(viewer);
        assertEquals(Uri.fromFile(a), result.getParcelableExtra("uri"));
        // related_uris has 2 entries while the favourites hold 1, so the related files come from
        // a.png's image section, not from the favourite list.
        assertEquals(2, result.getParcelableArrayExtra("related_uris").length);
    }

    @Test
    public void pcSectionsListThePcFolders() throws Exception {
        connect();
        write(new File(pcRoot, "p.txt"));
        write(new File(pcRoot, "Snapshot/s.png"));
        write(new File(pcRoot, "Record/r.mp4"));
        // Built through a controller rather than AppHost.launch, so the test can destroy the
        // activity itself below.
        ActivityController<FileViewer> controller = Robolectric.buildActivity(FileViewer.class).setup();
        FileViewer viewer = controller.get();
        // The computer, note and syncClassroom sections list the PC root, its Snapshot folder and
        // its Record folder respectively.
        click(viewer, R.id.computer);
        await(viewer, "p.txt");
        click(viewer, R.id.note);
        await(viewer, "s.png");
        click(viewer, R.id.syncClassroom);
        await(viewer, "r.mp4");
        // Once closed, the viewer is held by nothing of the app's.
        viewer.finish();
        controller.pause().stop().destroy();
        // The weak reference is taken after destroy. The two locals are then cleared, otherwise
        // the test would still hold the activity itself.
        WeakReference<FileViewer> closed = new WeakReference<FileViewer>(viewer);
        viewer = null;
        controller = null;
        // Up to 20 rounds of idling and garbage collection, because one collection may not free
        // the activity straight away.
        for (int i = 0; i < 20 && closed.get() != null; i++) {
            AppHost.idle(100);
            System.gc();
        }
        assertNull(closed.get());
    }

    @Test
    public void documentKindsAndListOrder() {
        for (String name : new String[]{"a.TXT", "a.pdf", "a.doc", "a.docx", "a.xls", "a.pptx"}) {
            // "a.TXT" counts as a document, so extensions match whatever their case. A name with
            // no extension, such as "README", gets a null MIME type.
            assertTrue(name, MimeHelper.isTypeOf(MimeHelper.DOCUMENT_TYPES, MimeHelper.getMimeType(name)));
        }
        assertFalse(MimeHelper.isTypeOf(MimeHelper.DOCUMENT_TYPES, MimeHelper.getMimeType("a.mp4")));
        assertNull(MimeHelper.getMimeType("README"));
        List<FileNode> sorted = new ArrayList<FileNode>();
        for (String name : new String[]{"a", "Z", "A.txt", "b.txt"}) {
            // Names with no dot get true as FileNode's second argument. The expected order puts
            // those two first, then the named files.
            sorted.add(new FileNode(Uri.parse("file:///x/" + name), !name.contains(".")));
        }
        List<FileNode> nodes = new ArrayList<FileNode>(sorted);
        Collections.reverse(nodes);
        // A reversed copy, once sorted, must equal the list as built. "a" sorts before "Z" even
        // though plain String order puts 'Z' (90) before 'a' (97), so the comparator does not use
        // raw code-point order.
        Collections.sort(nodes, new FileNode.FileComparator());
        assertEquals(sorted, nodes);
    }
}
