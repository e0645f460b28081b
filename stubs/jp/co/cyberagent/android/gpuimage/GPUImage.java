/*
 * Stand-in for the GPUImage renderer: it keeps the camera and how its picture is turned; nothing
 * is drawn.
 */
package jp.co.cyberagent.android.gpuimage;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public class GPUImage {
    private Camera camera;
    private int degrees;
    private boolean flipHorizontal, flipVertical;

    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        this.camera = camera;
        this.degrees = degrees;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
    }
}
