/*
 * Stand-in for the GPUImage renderer's transform filter: it keeps the 4x4 matrix it is given.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageTransformFilter extends GPUImageFilter {
    private float[] transform3D;

    public void setTransform3D(float[] transform3D) {
        this.transform3D = transform3D;
    }
}
