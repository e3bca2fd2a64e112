package com.rentevio.ik.screen;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.rentevio.common.util.BitmapUtils;
import com.rentevio.common.util.ScreenUtils;
import com.rentevio.ik.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 屏幕截图工具类(截取一帧)
 */
public final class ScreenCapture {

    /**
     * Output width in pixels. At 0 or below, the screenshot keeps the full screen size.
     */
    private int maxWidth;

    public ScreenCapture() {
        this(0);
    }

    public ScreenCapture(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    /**
     * 截取一帧屏幕
     *
     * @param context 上下文
     * @param projection media projection
     * @return 保存的截图文件
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public File capture(Context context, MediaProjection projection) {
        // Captures one frame through a temporary virtual display, saves it as a JPEG and stops the
        // projection. The file is returned even if nothing was written.
        Point size = ScreenUtils.getScreenSize(context);
        final int width = size.x;
        final int height = size.y;
        ImageReader imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        String name = "screen-capture-display";
        VirtualDisplay virtualDisplay = projection.createVirtualDisplay(name, width, height, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, imageReader.getSurface(), null, null);

        File dir = App.getWorkDir();
        File file = new File(dir, "screenshot.jpg");
        // The old screenshot is removed first, so if this capture fails no stale image is left
        // behind.
        if (file.exists()) {
            file.delete();
        }

        // Polls up to 10 times at 100 ms intervals, about one second, for the first frame.
        int tries = 10;
        Image image = null;
        while (tries-- > 0 && image == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            image = imageReader.acquireLatestImage();
        }
        if (image != null) {
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // Rows may be padded. E.g. width 1080, pixelStride 4 and rowStride 4352 give 32 bytes,
            // 8 extra pixels. The bitmap is made that much wider to match the buffer, then
            // cropped.
            int rowPadding = rowStride - pixelStride * width;
            Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
            image.close();

            if (dir.exists() || dir.mkdirs()) {
                if (bitmap != null) {
                    int targetWidth = maxWidth;
                    // Keeps the aspect ratio: a 1080x1920 screen with maxWidth 540 gives 960.
                    int targetHeight = (height * maxWidth) / width;
                    if (targetWidth > 0 && targetHeight > 0) {
                        Bitmap scaled = BitmapUtils.scale(bitmap, targetWidth, targetHeight);
                        if (scaled != null) {
                            bitmap.recycle();
                            bitmap = scaled;
                        }
                    }

                    try {
                        FileOutputStream fos = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    bitmap.recycle();
                }
            }
        }

        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        // The projection is stopped here, so each MediaProjection serves one capture only.
        projection.stop();
        imageReader.close();

        return file;
    }
}
