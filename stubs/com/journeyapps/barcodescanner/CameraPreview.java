/** Stand-in for the barcode-scanner library's CameraPreview: the framework Camera's preview in a TextureView or SurfaceView. */
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.journeyapps.barcodescanner.camera.CameraSettings;

import java.io.IOException;

/**
 * Shows the framework Camera's preview in a child TextureView or SurfaceView. resume() opens the
 * camera, and startPreview() runs from resume() and from the surface callbacks, so the preview
 * starts once both the camera and the surface exist. Unlike the library's CameraPreview, it has no
 * framing rectangle, state listeners or torch control.
 */
public class CameraPreview extends FrameLayout {
    private static final String TAG = "CameraPreview";

    private final CameraSettings cameraSettings = new CameraSettings();
    private boolean useTextureView;
    private View previewView;
    private Camera camera;
    /** The preview target once its view has one. */
    private SurfaceTexture surfaceTexture;
    private SurfaceHolder surfaceHolder;

    public CameraPreview(Context context) {
        super(context);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUseTextureView(boolean useTextureView) {
        this.useTextureView = useTextureView;
    }

    public CameraSettings getCameraSettings() {
        return cameraSettings;
    }

    /**
     * Opens the camera; the preview starts as soon as the surface exists.
     */
    public void resume() {
        if (camera != null || Camera.getNumberOfCameras() == 0) {
            return;
        }
        if (previewView == null) {
            addPreviewView();
        }
        final int cameraId = cameraSettings.getRequestedCameraId();
        try {
            // The camera opens here on the calling thread, while the library opens its camera on a
            // background camera thread.
            camera = Camera.open(cameraId);
            camera.setDisplayOrientation(getDisplayOrientation(cameraId));
        } catch (RuntimeException e) {
            Log.w(TAG, "Camera " + cameraId + " unavailable", e);
            pause();
            return;
        }
        startPreview();
    }

    /**
     * Stops the preview and releases the camera.
     */
    public void pause() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void addPreviewView() {
        if (useTextureView) {
            final TextureView textureView = new TextureView(getContext());
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    surfaceTexture = surface;
                    startPreview();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    surfaceTexture = null;
                    if (camera != null) {
                        camera.stopPreview();
                    }
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
            previewView = textureView;
        } else {
            final SurfaceView surfaceView = new SurfaceView(getContext());
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    surfaceHolder = holder;
                    startPreview();
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    surfaceHolder = null;
                    if (camera != null) {
                        camera.stopPreview();
                    }
                }
            });
            previewView = surfaceView;
        }
        addView(previewView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void startPreview() {
        if (camera == null || (surfaceTexture == null && surfaceHolder == null)) {
            return;
        }
        try {
            if (surfaceTexture != null) {
                camera.setPreviewTexture(surfaceTexture);
            } else {
                camera.setPreviewDisplay(surfaceHolder);
            }
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Preview failed", e);
        }
    }

    /**
     * Turns the camera image upright for the current screen rotation (front cameras are mirrored).
     */
    private int getDisplayOrientation(int cameraId) {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        final WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        final int degrees = 90 * windowManager.getDefaultDisplay().getRotation();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
