/** Stand-in for the barcode-scanner library's CameraSettings: which camera the preview opens. */
package com.journeyapps.barcodescanner.camera;

public class CameraSettings {
    /** The first camera unless set. */
    private int requestedCameraId;

    public void setRequestedCameraId(int requestedCameraId) {
        this.requestedCameraId = requestedCameraId;
    }

    public int getRequestedCameraId() {
        return requestedCameraId;
    }
}
