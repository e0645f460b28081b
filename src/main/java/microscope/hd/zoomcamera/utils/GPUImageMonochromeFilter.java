/*
 * Builds a GPUImage filter from its own fragment shader. Each pixel's luminance is the dot product
 * of its RGB with fixed weights; that luminance is multiplied by the tint's RGB and blended with
 * the source by intensity, and the source alpha is kept. Intensity and colour are fixed at
 * construction. onInit looks up the uniform locations once the program exists, and onInitialized
 * uploads the values into them, so the two must run in that order.
 */
package microscope.hd.zoomcamera.utils;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Turns the picture monochrome, tinted by an RGBA colour, and mixes the result with the original
 * by intensity: 1 gives the tinted picture alone, 0 the original.
 */
public class GPUImageMonochromeFilter extends GPUImageFilter {
    /**
     * Example: grey (0.5, 0.5, 0.5) has luminance 0.5, because the weights add to 1.0. Tinted by
     * (1, 0, 0) it becomes (0.5, 0, 0), and at intensity 0.5 the output is (0.5, 0.25, 0.25).
     */
    public static final String MONOCHROME_FRAGMENT_SHADER = "" +
            "precision lowp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform float intensity;\n" +
            "uniform vec4 filterColor;\n" +
            "const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n" +
            "void main() {\n" +
            "    vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    float luminance = dot(textureColor.rgb, luminanceWeighting);\n" +
            "    vec3 tinted = luminance * filterColor.rgb;\n" +
            "    gl_FragColor = vec4(mix(textureColor.rgb, tinted, intensity), textureColor.a);\n" +
            "}";

    private final float intensity;
    /**
     * Kept by reference, not copied; only its first four entries reach the vec4 uniform.
     */
    private final float[] color;
    private int intensityLocation, colorLocation;

    public GPUImageMonochromeFilter(float intensity, float[] color) {
        super(NO_FILTER_VERTEX_SHADER, MONOCHROME_FRAGMENT_SHADER);
        this.intensity = intensity;
        this.color = color;
    }

    @Override
    public void onInit() {
        super.onInit();
        // Locations only exist for a linked program, so they are fetched after super.onInit.
        intensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
        colorLocation = GLES20.glGetUniformLocation(getProgram(), "filterColor");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setFloat(intensityLocation, intensity);
        setFloatVec4(colorLocation, color);
    }
}
