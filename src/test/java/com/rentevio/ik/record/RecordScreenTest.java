package com.rentevio.ik.record;

import android.app.Activity;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.rentevio.ik.App;
import com.rentevio.ik.AppHost;
import com.rentevio.ik.FindServerActivity;
import com.rentevio.ik.MainActivity;
import com.rentevio.ik.fm.FileViewer;
import com.soundcloud.android.crop.CropImageActivity;
import com.webluo.ikv3.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordScreenTest {
    /**
     * Set by launch, and still null in tearDown for any test that fails before launching.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RecordFragment record;

    /** The host's media provider, which Robolectric lacks: a scan keeps the camera's file: Uri. */
    public static class MediaProvider extends SearchRecentSuggestionsProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
    }

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @After
    public void tearDown() {
        // Checking controller first keeps activity from being read while null. An activity that is
        // already destroyed is not destroyed again.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        AppHost.tearDown();
        // Clears the camera entries that selfieShowsTheFrontCamera adds, so later tests start with
        // no cameras.
        ShadowCamera.clearCameraInfo();
    }

    /** MainActivity with no PC; its controller pauses and resumes it. */
    private void launch() throws Exception {
        // setup() creates, starts and resumes the activity before the services start.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        AppHost.startServices();
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until the fragment in R.id.content exists and has its view.
                record = (RecordFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
                return record != null && record.getView() != null;
            }
        }));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        AppHost.idle(600);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are 0. The event is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static ShadowCanvas drawn(View view) {
        // Draws onto a 200x200 bitmap so that ShadowCanvas records the paths and paints used.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    private Intent started(int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The support library keeps the fragment's index in the upper 16 bits.
        assertEquals(requestCode, started.requestCode & 0xffff);
        return started.intent;
    }

    /** Picks the file in the file viewer that the resources button opens. */
    private void pick(File file) {
        click(R.id.resources);
        // Answers the viewer's request as FileViewer does, with RESULT_OK and the file under
        // "uri".
        shadowOf(activity).receiveResult(started(501), Activity.RESULT_OK, new Intent().putExtra("uri", Uri.fromFile(file)));
    }

    private Fragment content() {
        // Waits 1000 ms so the fragment for the picked file can be created.
        AppHost.idle(1000);
        return record.getChildFragmentManager().findFragmentByTag("content_viewer");
    }

    private static void jpeg(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        // Writes a black JPEG of the given size with ImageIO, creating the folder first.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    @Test
    public void brushShowsADoodleBoard() throws Exception {
        launch();
        View board = activity.findViewById(R.id.pathView);
        click(R.id.brush);
        assertEquals(View.VISIBLE, board.getVisibility());
        touch(board, MotionEvent.ACTION_DOWN, 10, 10);
        touch(board, MotionEvent.ACTION_MOVE, 40, 60);
        touch(board, MotionEvent.ACTION_UP, 80, 90);
        ShadowCanvas canvas = drawn(board);
        RectF bounds = new RectF();
        canvas.getDrawnPath(0).computeBounds(bounds, true);
        // The path's bounds run from the down point (10,10) to the up point (80,90). The move
        // point (40,60) lies inside them, and the stroke is red.
        assertEquals(new RectF(10, 10, 80, 90), bounds);
        assertEquals(Color.RED, canvas.getDrawnPathPaint(0).getColor());

        // A second brush click hides the board and empties its path.
        click(R.id.brush);
        assertEquals(View.GONE, board.getVisibility());
        assertTrue(drawn(board).getDrawnPath(0).isEmpty());
    }

    @Test
    public void selfieShowsTheFrontCamera() throws Exception {
        // Camera 0 is back-facing by default and camera 1 faces the front. The preview must open
        // camera 1.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        launch();
        View preview = activity.findViewById(R.id.cameraPreview);
        // Reads the preview's private "camera" field through reflection.
        Field field = preview.getClass().getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(preview);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        controller.pause();
        // Pausing releases the camera. Resuming opens another one, which is why the field is read
        // again.
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        assertTrue(!shadowOf((Camera) field.get(preview)).isReleased());

        click(R.id.recorder);
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        // The recorder popup is the newest root view known to WindowManagerGlobal, and its selfie
        // button toggles the preview.
        View selfie = windows.getRootView(names[names.length - 1]).findViewById(R.id.selfie);
        selfie.performClick();
        assertEquals(View.VISIBLE, preview.getVisibility());
        selfie.performClick();
        assertEquals(View.GONE, preview.getVisibility());
    }

    @Test
    public void pictureInPictureIsDraggedWithinTheTopLayer() throws Exception {
        launch();
        View floating = activity.findViewById(R.id.floatingView);
        View top = activity.findViewById(R.id.topLayer);
        float x = floating.getX();
        float y = floating.getY();
        touch(floating, MotionEvent.ACTION_DOWN, 20, 20);
        touch(floating, MotionEvent.ACTION_MOVE, 50, 60);
        // A drag of (30,40), from (20,20) to (50,60), moves the view by the same offset.
        assertEquals(x + 30, floating.getX(), 0.5);
        assertEquals(y + 40, floating.getY(), 0.5);
        // A drag far past the edge clamps the view, so its right and bottom edges meet the top
        // layer's edges.
        touch(floating, MotionEvent.ACTION_MOVE, 5000, 5000);
        touch(floating, MotionEvent.ACTION_UP, 5000, 5000);
        assertEquals(top.getWidth() - floating.getWidth(), floating.getX(), 0.5);
        assertEquals(top.getHeight() - floating.getHeight(), floating.getY(), 0.5);
    }

    @Test
    public void cameraPhotoIsCroppedAndShown() throws Exception {
        // Only this test registers the media provider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        launch();
        click(R.id.camera);
        Intent capture = started(502);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture output goes to the work folder's Camera folder. Its name is "Photo_", four
        // digits, five groups of "-" plus two digits, then ".jpg".
        File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(new File(App.getWorkDir(), "Camera"), photo.getParentFile());
        assertTrue(photo.getName().matches("Photo_\\d{4}(-\\d\\d){5}\\.jpg"));
        // An 80x60 JPEG is written where the camera would save, and the capture is reported as OK.
        jpeg(photo, 80, 60);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        Intent crop = started(6709);
        // The crop activity is run with the request's intent, and its result code and intent are
        // passed back to MainActivity.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        Fragment viewer = content();
        assertEquals(Uri.fromFile(new File(new File(App.getWorkDir(), "Crop"), photo.getName())),
                viewer.getArguments().getParcelable("data_uri"));
        // The centred square of the photo.
        Bitmap shown = ((BitmapDrawable) ((ImageView) viewer.getView()).getDrawable()).getBitmap();
        // Cropping the 80x60 photo keeps a square whose side is the shorter edge, so 60x60.
        assertEquals("60x60", shown.getWidth() + "x" + shown.getHeight());
    }

    @Test
    public void resourcesAreShownByKind() throws Exception {
        launch();
        click(R.id.resources);
        // The resources button opens FileViewer in local storage mode with request code 501.
        Intent picker = started(501);
        assertEquals(FileViewer.class.getName(), picker.getComponent().getClassName());
        assertTrue(picker.getBooleanExtra("local_storage", false));

        File dir = new File(App.getWorkDir(), "files");
        // Each file is made in its own format: a JPEG, two three-page PDFs, a text file, and an
        // empty MP4 and PPT.
        jpeg(new File(dir, "f.jpg"), 8, 8);
        PDDocument document = new PDDocument();
        for (int i = 0; i < 3; i++) {
            document.addPage(new PDPage());
        }
        document.save(new File(dir, "a.pdf"));
        document.save(new File(dir, "b.pdf"));
        document.close();
        FileOutputStream out = new FileOutputStream(new File(dir, "c.txt"));
        out.write("Lesson notes".getBytes("UTF-8"));
        out.close();
        new File(dir, "d.mp4").createNewFile();
        new File(dir, "e.ppt").createNewFile();
        // Entry i is picked and then checked against kinds[i]. The first three picks also check
        // the page label: a.pdf shows "1 / 3", b.pdf "1 / 3", then a.pdf again shows "2 / 3"
        // because its page was remembered.
        String[] files = {"a.pdf", "b.pdf", "a.pdf", "c.txt", "d.mp4", "e.ppt", "f.jpg"};
        String[] pages = {"1 / 3", "1 / 3", "2 / 3"};
        Class<?>[] kinds = {PdfViewerFragment.class, PdfViewerFragment.class, PdfViewerFragment.class,
                TextViewerFragment.class, MediaPlayerFragment.class, UnsupportedFileFragment.class,
                ImageViewerFragment.class};
        for (int i = 0; i < files.length; i++) {
            pick(new File(dir, files[i]));
            Fragment viewer = content();
            assertEquals(kinds[i], viewer.getClass());
            View view = viewer.getView();
            if (i < pages.length) {
                assertEquals(pages[i], ((TextView) view.findViewById(R.id.pageNumber)).getText().toString());
            }
            if (i == 0) {
                // Page 2 of a.pdf is remembered for that file alone.
                view.findViewById(R.id.pageSlider).dispatchKeyEvent(
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            } else if (i == 3) {
                assertTrue(AppHost.visibleTexts(view).contains("Lesson notes"));
            } else if (i == 4) {
                ShadowVideoView video = shadowOf((VideoView) ((ViewGroup) view).getChildAt(0));
                // The video starts on its own, pauses when the activity pauses and starts again on
                // resume.
                assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
                controller.pause();
                assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
                controller.resume();
                assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
            }
            // Picking the file that is already shown keeps the same fragment instance.
            pick(new File(dir, files[i]));
            assertSame(viewer, content());
        }
    }

    @Test
    public void copyrightLineIsTheStringTheMetaDataNames() throws Exception {
        shadowOf(AppHost.app().getPackageManager()).getInternalMutablePackageInfo(AppHost.app().getPackageName())
                .applicationInfo.metaData.putString("COPYRIGHT", "selfie");
        launch();
        assertEquals(activity.getString(R.string.selfie),
                ((TextView) activity.findViewById(R.id.copyright)).getText().toString());
    }

    @Test
    public void connectFindsTheServerOrAsksForANetwork() throws Exception {
        launch();
        // The connect button starts FindServerActivity.
        click(R.id.connect);
        assertEquals(FindServerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // With no active network, findServer shows check_your_network and starts no activity.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(R.id.findServer);
        assertTrue(AppHost.visibleTexts(activity.getWindow().getDecorView())
                .contains(activity.getString(R.string.check_your_network)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
