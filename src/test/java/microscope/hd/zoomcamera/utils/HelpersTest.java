/*
 * Robolectric tests of the utility classes. They cover coordinate and unit conversion, the shared
 * FileManager list of media in the app's Pictures folder, typed UserDefaults storage, and
 * CameraLoader. For CameraLoader, shadow cameras are registered first, a GPUImageView is attached,
 * and then restoreState, openCamera, switching and saveState are exercised against the shadow
 * camera's parameters.
 */
package microscope.hd.zoomcamera.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;
import android.view.Surface;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import microscope.hd.zoomcamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;

/** Utilities, FileManager, UserDefaults and CameraLoader. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = "xhdpi")
    public void convertsCoordinatesAndUnits() {
        // 0.5083 degrees is 30.498 minutes, so 30', and 0.498 minutes is 29.88 seconds, which
        // shows as 29: the seconds are cut, not rounded.
        assertEquals("10°30'29\" N", Utilities.convertLatitudeToDMS(10.5083));
        assertEquals("10°30'29\" S", Utilities.convertLatitudeToDMS(-10.5083));
        // Zero takes its own form, with two apostrophes and no hemisphere letter.
        assertEquals("00°00'00''", Utilities.convertLatitudeToDMS(0));
        // 120.25 gives 15 minutes and 0 seconds; the seconds are not padded to two digits.
        assertEquals("120°15'0\" E", Utilities.convertLongitudeToDMS(120.25));
        assertEquals("120°15'0\" W", Utilities.convertLongitudeToDMS(-120.25));
        assertEquals("00°00'00''", Utilities.convertLongitudeToDMS(0));
        // At xhdpi the density is 2, so 1.7 dp is 3.4 px and gives 3.
        assertEquals(3, Utilities.dpToPx(1.7f));
        // 3 px divided by density 2 gives 1.5 dp.
        assertEquals(1.5f, Utilities.pxToDp(3), 0f);
        // With the default font scale, xhdpi scales sp by 2, so 10 sp is 20 px.
        assertEquals(20, Utilities.spToPx(context, 10));
    }

    @Test
    public void fileManagerListsFolderAndTracksChanges() throws Exception {
        // The folder is the public Pictures directory plus the folder_name string, the same place
        // FileManager lists.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.folder_name));
        dir.mkdirs();
        new File(dir, "a.jpg").createNewFile();
        // FileManager is a single shared instance, so its list keeps changes across these calls.
        FileManager fm = FileManager.getInstance();
        fm.initPhotosPaths();
        assertEquals(1, fm.getFilesCount());
        assertEquals(dir + "/a.jpg", fm.getPath(0));
        fm.addPhoto(new File(dir, "b.png"));
        fm.addVideo(new File(dir, "c.mp4"));
        // Added files go to the end of the list (a, b, c), and the last URI is the newest entry
        // even when it is a video.
        assertEquals("file:///" + dir + "/c.mp4", fm.getLastPhotoUri());
        // Removing b at index 1 shifts c down to index 1.
        fm.deleteFile(1);
        assertEquals("file:///" + dir + "/c.mp4", fm.getUriForPosition(1));
        fm.deleteFile(0);
        fm.deleteFile(0);
        // Once the list is empty, each lookup gives null rather than throwing.
        assertNull(fm.getLastPhotoUri());
        assertNull(fm.getUriForPosition(0));
        assertNull(fm.getPath(0));

        assertTrue(FileManager.isPhoto("a.jpg") && FileManager.isPhoto("a.png") && FileManager.isPhoto("a.jpeg"));
        // The extension check is case-sensitive and counts only jpg, jpeg and png.
        assertFalse(FileManager.isPhoto("a.JPG") || FileManager.isPhoto("a.mp4"));
        // Only ASCII letters and digits are kept, so the punctuation, the underscore and the
        // accented letter are dropped.
        assertEquals("httpsab1cx9", FileManager.createFileNameFromUrl("https://a.b/1_c?x=9é"));
        assertEquals("", FileManager.createFileNameFromUrl(null));
    }

    @Test
    public void userDefaultsKeepTypedValues() {
        UserDefaults.putString(context, "s", "v");
        // Putting null does not replace the stored "v", as the next assertions show.
        UserDefaults.putString(context, "s", null);
        UserDefaults.putBoolean(context, "b", true);
        UserDefaults.putInt(context, "i", 7);
        // 2 to the 40th is outside int range, which proves the value is kept as a long.
        UserDefaults.putLong(context, "l", 1L << 40);
        UserDefaults.putFloat(context, "f", 1.5f);
        assertEquals("v", UserDefaults.getString(context, "s", "d"));
        assertTrue(UserDefaults.getBoolean(context, "b", false));
        assertEquals(7, UserDefaults.getInt(context, "i", 0));
        assertEquals(1L << 40, UserDefaults.getLong(context, "l", 0));
        assertEquals(1.5f, UserDefaults.getFloat(context, "f", 0), 0f);
        UserDefaults.removeKey(context, "i");
        // After removeKey the getter returns the caller's default.
        assertEquals(-1, UserDefaults.getInt(context, "i", -1));
    }

    /**
     * Registers one camera per argument, with ids 0, 1, 2 and orientations 90, 180, 270, then
     * starts a plain host activity.
     */
    private Activity cameras(int... facings) {
        for (int id = 0; id < facings.length; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facings[id];
            info.orientation = 90 * (id + 1);
            ShadowCamera.addCameraInfo(id, info);
        }
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static CameraLoader loader(Activity activity) {
        CameraLoader loader = new CameraLoader(activity);
        // Each loader gets its own GPUImageView before it opens a camera.
        loader.setGpuImageView(new GPUImageView(activity));
        return loader;
    }

    @Test
    public void openAppliesContinuousFocusAndSavedWhiteBalance() {
        Activity activity = cameras(Camera.CameraInfo.CAMERA_FACING_BACK);
        Camera.Parameters p = Camera.open(0).getParameters();
        // The test relies on these supported modes and white-balance values being seen by the
        // camera the loader opens later.
        shadowOf(p).setSupportedFocusModes("auto", "continuous-picture", "continuous-video");
        p.set("whitebalance-values", "auto,daylight");
        // The saved white balance for camera 0 is read by restoreState and applied by openCamera
        // only when the camera lists it as supported.
        UserDefaults.putString(activity, "currentWhiteBalanceCam0", "daylight");
        CameraLoader loader = loader(activity);
        loader.restoreState(activity);
        loader.openCamera();
        assertEquals("continuous-picture", loader.getCamera().getParameters().getFocusMode());
        assertEquals("daylight", loader.getCamera().getParameters().getWhiteBalance());
        // Video mode switches to continuous-video focus and photo mode switches back to
        // continuous-picture.
        loader.changeToVideo();
        assertEquals("continuous-video", loader.getCamera().getParameters().getFocusMode());
        loader.changeToPhoto();
        assertEquals("continuous-picture", loader.getCamera().getParameters().getFocusMode());
    }

    @Test
    public void plainCameraKeepsFocusAndSkipsWhiteBalance() {
        Activity activity = cameras(Camera.CameraInfo.CAMERA_FACING_BACK);
        UserDefaults.putString(activity, "currentWhiteBalanceCam0", "daylight");
        CameraLoader loader = loader(activity);
        loader.restoreState(activity);
        loader.openCamera();
        Camera.Parameters p = loader.getCamera().getParameters();
        // With no continuous modes listed, the focus stays at the shadow's default.
        assertEquals("auto", p.getFocusMode());
        // No white-balance values are listed, so the saved "daylight" is not applied.
        assertNull(p.getWhiteBalance());
        assertFalse(loader.supportWhiteBalance());
        assertTrue(loader.supportExposure());
        // supportExposure is true with the default parameters but false once
        // min-exposure-compensation is 0.
        p.set("min-exposure-compensation", "0");
        assertFalse(loader.supportExposure());
    }

    @Test
    public void switchCyclesCamerasAndStateKeepsTheId() {
        Activity activity = cameras(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT,
                Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraLoader loader = loader(activity);
        loader.openCamera();
        // Starting at camera 0, each switch opens the next id and wraps after the last: 1, 2, 0,
        // 1.
        for (int expected : new int[]{1, 2, 0, 1}) {
            Camera previous = loader.getCamera();
            loader.switchCamera();
            // The old camera must be released before the next one is opened.
            assertTrue(shadowOf(previous).isReleased());
            assertEquals(expected, ShadowCamera.getLastOpenedCameraId());
        }
        loader.saveState(activity);
        CameraLoader next = loader(activity);
        next.restoreState(activity);
        next.openCamera();
        // The loop ends on camera 1, and saveState and restoreState carry that id to a fresh
        // loader.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void displayOrientationAddsDegreesForFrontAndSubtractsForBack() {
        Activity activity = cameras(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // The display is turned 270 degrees.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        CameraLoader loader = loader(activity);
        // Back camera 0 at 90 degrees: (90 - 270 + 360) % 360 = 180.
        assertEquals(180, loader.getCameraDisplayOrientation(activity, 0));
        // Front camera 1 at 180 degrees: (180 + 270) % 360 = 90.
        assertEquals(90, loader.getCameraDisplayOrientation(activity, 1));
    }
}
