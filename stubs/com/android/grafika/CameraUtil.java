/** Stand-in for grafika's CameraUtil: which camera the app's selfie preview uses. */
package com.android.grafika;

import android.hardware.Camera;

public final class CameraUtil {

    private CameraUtil() {
    }

    /**
     * Whether the device has a camera.
     */
    public static boolean isSupported() {
        return Camera.getNumberOfCameras() > 0;
    }

    /**
     * The id of the front camera, else 0.
     */
    public static int getSettingValue() {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return 0;
    }
}
