/*
 * Robolectric tests that run MainActivity through its lifecycle with a fake back camera, camera
 * permission and an accelerometer. They check what can be observed: the preview filter chain, the
 * zoom text and scale, slider mappings, effect lights, autofocus after stillness, focus areas,
 * toggles, flash, photo and video saving, permission refusals, camera switching, ad and analytics
 * log counts, and settings that survive a restart. Private state is reached through
 * ReflectionHelpers, so renaming MainActivity fields such as cameraLoader, scaleFilter,
 * exposureFilter, saturationFilter, recordFile, duration, screenDegree or
 * myOrientationEventListener breaks these tests. Timed behaviour is advanced with the paused main
 * looper, and with real sleeps where a test waits on wall-clock time.
 */
package microscope.hd.zoomcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import microscope.hd.zoomcamera.utils.FileManager;
import microscope.hd.zoomcamera.utils.GPUImageMonochromeFilter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so tearDown can destroy whatever activity a test left running; it stays null if the
     * test never launched.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The broadcast manager is a process-wide singleton: drop receivers of earlier tests' activities.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Only the camera permission is granted up front. Storage and audio are withheld so the
        // capture and record tests go through the request path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Every test starts with one back-facing camera at id 0; tests that need a second camera
        // add it before launch.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
        // An accelerometer must exist for the movement test's events to reach a listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @After
    public void tearDown() {
        // Runs pause, stop and destroy so the activity's own cleanup happens before the next test.
        if (controller != null) controller.pause().stop().destroy();
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Registers the camera so the activity can find it and open it by id.
        ShadowCamera.addCameraInfo(id, info);
    }

    private void launch() {
        // setup runs create, start, postCreate, resume and visible in that order; idle then runs
        // what those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void record() {
        // Both permissions are granted before the click, so recording starts at once instead of
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        view(R.id.btnRecord).performClick();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Advances simulated time and runs the delayed posts that fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private Camera camera() {
        // The camera is reached through MainActivity's private cameraLoader.
        return ((microscope.hd.zoomcamera.utils.CameraLoader) ReflectionHelpers.getField(activity, "cameraLoader")).getCamera();
    }

    private List<Object> filters() {
        // The preview is expected as the first child of layRoot; the filter list of its group is
        // read by reflection.
        GPUImageView preview = (GPUImageView) ((RelativeLayout) view(R.id.layRoot)).getChildAt(0);
        return ReflectionHelpers.getField(ReflectionHelpers.getField(preview, "filter"), "filters");
    }

    private static float field(Object filter, String name) {
        return (Float) ReflectionHelpers.getField(filter, name);
    }

    private float scale() {
        // Element 0 of the transform matrix, which the tests compare with the digital part of the
        // zoom.
        return ((float[]) ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "scaleFilter"), "transform3D"))[0];
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A new event with equal down and event times and no meta state is enough for the views'
        // touch handlers.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private int lightRes(int id) {
        // Tells which drawable resource an indicator light currently shows.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private static int logs(String tag, String message) {
        int n = 0;
        // Counts log lines by prefix, so messages with trailing details still count. Tests compare
        // counts before and after an action, because earlier steps may already have logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (item.msg.startsWith(message)) n++;
        return n;
    }

    @Test
    public void resumeAddsPreviewOpensCameraAndBuildsFilterGroup() {
        launch();
        assertTrue(((RelativeLayout) view(R.id.layRoot)).getChildAt(0) instanceof GPUImageView);
        assertNotNull(camera());
        List<Object> chain = filters();
        // With no effect, the chain is transform, exposure, saturation, with the movie writer
        // last; saturation starts at 1, the neutral value.
        assertEquals(4, chain.size());
        assertTrue(chain.get(0) instanceof GPUImageTransformFilter);
        assertTrue(chain.get(1) instanceof GPUImageExposureFilter);
        assertTrue(chain.get(2) instanceof GPUImageSaturationFilter);
        assertTrue(chain.get(3) instanceof GPUImageMovieWriter);
        assertEquals(1f, field(chain.get(2), "saturation"), 0);
    }

    @Test
    public void rollerDragZoomsWithinOneToFortyFive() {
        launch();
        View roller = view(R.id.roll);
        // A 150 px drag from x=10 to x=160 moves the zoom from 1 to 2.5. The text uses a six-wide,
        // three-decimal format, hence " 2.500" with a leading space. With default camera
        // parameters, all of the zoom lands in the transform scale.
        touch(roller, MotionEvent.ACTION_DOWN, 10, 5);
        touch(roller, MotionEvent.ACTION_MOVE, 160, 5);
        assertEquals(" 2.500 X ZOOM", text(R.id.txtZoom));
        assertEquals(2.5f, scale(), 0.0001);
        // Drags far past either end clamp the zoom at 45 and at 1.
        touch(roller, MotionEvent.ACTION_MOVE, 10000, 5);
        assertEquals("45.000 X ZOOM", text(R.id.txtZoom));
        touch(roller, MotionEvent.ACTION_MOVE, -10000, 5);
        assertEquals(" 1.000 X ZOOM", text(R.id.txtZoom));
    }

    @Test
    public void zoomUsesCameraRatiosFirstAndScalesPastTheLast() {
        // Zoom ratios are given in hundredths, so the camera offers 1.0, 1.5, 2.0 and 4.0 at
        // indexes 0 to 3.
        Camera.Parameters params = Camera.open(0).getParameters();
        params.set("zoom-supported", "true");
        params.set("zoom-ratios", "100,150,200,400");
        params.set("max-zoom", "3");
        params.set("zoom", "0");
        launch();
        activity.zoomTo(1.7f);
        assertEquals(1, camera().getParameters().getZoom());
        assertEquals(1f, scale(), 0);
        activity.zoomTo(1.5f);
        assertEquals(0, camera().getParameters().getZoom());
        // Past the last ratio the camera stays at its maximum index 3 (4.0x) and the remainder is
        // digital: 10 / 4 = 2.5.
        activity.zoomTo(10f);
        assertEquals(3, camera().getParameters().getZoom());
        assertEquals(2.5f, scale(), 0.0001);
        // 60 is clamped to the 45 limit.
        activity.zoomTo(60f);
        assertEquals("45.000 X ZOOM", text(R.id.txtZoom));
    }

    @Test
    public void exposureSliderMapsOntoMinusTwoToFive() {
        launch();
        SeekBar bar = view(R.id.exposureSeekBar);
        assertEquals(29, bar.getProgress());
        // Touching at y=0 sets the maximum, 100, and exposure 5. Each step is 0.07 over -2..5, so
        // progress 20 gives -2 + 20 × 0.07 = -0.6.
        touch(bar, MotionEvent.ACTION_DOWN, 5, 0);
        assertEquals(100, bar.getProgress());
        assertEquals(5f, field(ReflectionHelpers.getField(activity, "exposureFilter"), "exposure"), 0.0001);
        bar.setProgress(20);
        assertEquals(-0.6f, field(ReflectionHelpers.getField(activity, "exposureFilter"), "exposure"), 0.0001);
        // A value set directly is clamped into the range: -9 becomes -2.
        activity.exposureTo(-9);
        assertEquals(-2f, field(ReflectionHelpers.getField(activity, "exposureFilter"), "exposure"), 0);
    }

    @Test
    public void saturationSliderMapsOntoZeroToTwo() {
        launch();
        SeekBar bar = view(R.id.saturationSeekBar);
        assertEquals(50, bar.getProgress());
        // Saturation is progress / 50, so 75 gives 1.5. A value of 3 set directly clamps to 2.
        bar.setProgress(75);
        assertEquals(1.5f, field(ReflectionHelpers.getField(activity, "saturationFilter"), "saturation"), 0.0001);
        activity.saturationTo(3);
        assertEquals(2f, field(ReflectionHelpers.getField(activity, "saturationFilter"), "saturation"), 0);
    }

    @Test
    public void effectButtonCyclesEffectsAndLightsButNotWhileRecording() {
        launch();
        // The first press selects red. Its light turns on, the standard light turns off, and a
        // monochrome tint with red channel 1 goes in just before the movie writer, making the
        // chain five long.
        view(R.id.btnEffect).performClick();
        assertEquals(R.drawable.red_light_on, lightRes(R.id.redLight));
        assertEquals(R.drawable.standard_light_off, lightRes(R.id.standardLight));
        GPUImageMonochromeFilter tint = (GPUImageMonochromeFilter) filters().get(3);
        assertEquals(1f, ((float[]) ReflectionHelpers.getField(tint, "color"))[0], 0);
        assertTrue(filters().get(4) instanceof GPUImageMovieWriter);
        view(R.id.btnEffect).performClick();
        view(R.id.btnEffect).performClick();
        assertEquals(R.drawable.yellow_light_on, lightRes(R.id.yellowLight));
        // After the third press the yellow light is on. The fourth press returns to standard, and
        // the chain goes back to four filters.
        view(R.id.btnEffect).performClick();
        assertEquals(R.drawable.standard_light_on, lightRes(R.id.standardLight));
        assertEquals(4, filters().size());

        // While a recording runs, the effect button leaves the effect unchanged.
        record();
        view(R.id.btnEffect).performClick();
        assertEquals(R.drawable.standard_light_on, lightRes(R.id.standardLight));
    }

    @Test
    public void movementShowsProgressAndAutofocusFollowsASecondOfStillness() throws Exception {
        launch();
        SensorManager sensors = (SensorManager) activity.getSystemService(android.content.Context.SENSOR_SERVICE);
        Sensor accel = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The first reading alone does not show the processing indicator; a second reading that
        // differs by 1 on x does.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[]{0, 0, 9.8f}).build());
        assertEquals(View.INVISIBLE, view(R.id.processingLayout).getVisibility());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[]{1, 0, 9.8f}).build());
        assertEquals(View.VISIBLE, view(R.id.processingLayout).getVisibility());
        idle();
        assertFalse(shadowOf(camera()).hasRequestedAutoFocus());
        // A real sleep, because the autofocus wait runs on wall-clock time. 1.6 s clears the one
        // second of stillness named by the test, with a margin.
        Thread.sleep(1600);
        idle();
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        // A successful focus callback hides the indicator and shows the success focus icon.
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        assertEquals(View.INVISIBLE, view(R.id.processingLayout).getVisibility());
        assertEquals(R.drawable.focus_succeed, shadowOf(((ImageView) view(R.id.imgFocus)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tapOnPreviewSetsFocusAreaWhenAutofocusIsOff() {
        // The camera must report one supported focus area before launch for a tap to set one.
        shadowOf(Camera.open(0).getParameters()).setMaxNumFocusAreas(1);
        launch();
        // One click unchecks the focus toggle; only then does a tap on the preview set a focus
        // area.
        view(R.id.focusButton).performClick();
        View preview = ((RelativeLayout) view(R.id.layRoot)).getChildAt(0);
        // A tap at the preview's centre must switch the camera to auto focus mode with one area,
        // and show both the focus icon and the processing indicator.
        touch(preview, MotionEvent.ACTION_DOWN, preview.getWidth() / 2f, preview.getHeight() / 2f);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera().getParameters().getFocusMode());
        assertEquals(1, camera().getParameters().getFocusAreas().size());
        assertEquals(View.VISIBLE, view(R.id.imgFocus).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.processingLayout).getVisibility());
    }

    @Test
    public void compassToggleShowsAndHidesCompass() {
        launch();
        // The compass is shown by default, and each click toggles it.
        assertEquals(View.VISIBLE, view(R.id.compassLayout).getVisibility());
        view(R.id.compassButton).performClick();
        assertEquals(View.GONE, view(R.id.compassLayout).getVisibility());
        view(R.id.compassButton).performClick();
        assertEquals(View.VISIBLE, view(R.id.compassLayout).getVisibility());
    }

    @Test
    public void eclipseToggleAndHeldButtonsChangeItInGrowingSteps() {
        launch();
        assertEquals(View.GONE, view(R.id.eclipseLayout).getVisibility());
        view(R.id.eclipseButton).performClick();
        assertEquals(View.VISIBLE, view(R.id.eclipseLayout).getVisibility());

        // One press drops the opacity at once from 0.8 to 0.79. Holding for 150 ms, then waiting
        // 500 ms after release, leaves 0.74.
        touch(view(R.id.opacityMinusButton), MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(0.79f, view(R.id.eclipseView).getAlpha(), 0.0001);
        idleFor(150);
        touch(view(R.id.opacityMinusButton), MotionEvent.ACTION_UP, 1, 1);
        idleFor(500);
        assertEquals(0.74f, view(R.id.eclipseView).getAlpha(), 0.0001);

        int width = activity.getResources().getDisplayMetrics().widthPixels;
        touch(view(R.id.radiusPlusButton), MotionEvent.ACTION_DOWN, 1, 1);
        touch(view(R.id.radiusPlusButton), MotionEvent.ACTION_UP, 1, 1);
        idle();
        // One press and release leaves the eclipse width at 51% of the screen width; the check
        // allows 1 px for rounding.
        assertEquals((int) (width * 51f / 100), view(R.id.eclipseView).getLayoutParams().width, 1);
    }

    @Test
    public void flashTogglesTorchOrToastsWithoutTheFeature() {
        launch();
        view(R.id.flashImageView).performClick();
        // Without the flash feature, the click only shows a toast.
        assertEquals("Sorry, your device doesn't support flash light!", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // The activity is rebuilt after the feature is enabled, so the new launch sees it.
        controller.pause().stop().destroy();
        launch();
        view(R.id.flashImageView).performClick();
        // Each click flips the camera between torch and off and swaps the icon to match.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash_on, shadowOf(((ImageView) view(R.id.flashImageView)).getDrawable()).getCreatedFromResId());
        view(R.id.flashImageView).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
    }

    @Test
    public void photoIsSavedListedAndAddedToTheMediaStore() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        // The count is taken before the action, because launching may already have shown ads.
        int shown = logs("Ads", "interstitial shown");
        view(R.id.btnCapture).performClick();
        // Capture waits for autofocus; firing the callback lets the picture be taken and saved.
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        idle();
        // The newest file is last in FileManager's list. It must exist under Pictures/folder_name,
        // be inserted once into the MediaStore, bring one interstitial, and have its thumbnail
        // reach the gallery button.
        String path = FileManager.getInstance().getPath(FileManager.getInstance().getFilesCount() - 1);
        assertTrue(new File(path).exists());
        assertTrue(path.contains("/Pictures/" + activity.getString(R.string.folder_name) + "/"));
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
        assertEquals(shown + 1, logs("Ads", "interstitial shown"));
        GalleryActivityTest.awaitPicture(view(R.id.imgGallery));
    }

    @Test
    public void captureAsksForStorageRetriesAfterGrantAndExplainsRefusal() {
        launch();
        view(R.id.btnCapture).performClick();
        // Request code 100 asks for storage for capture; code 200 further on asks for audio for
        // recording.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant the capture is retried, which shows as an autofocus request within a
        // simulated second.
        idleFor(1000);
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());

        // A denial shows the info panel with the capture explanation.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, view(R.id.layInfo).getVisibility());
        assertEquals(activity.getString(R.string.capture_permission), text(R.id.txtInfo));
    }

    @Test
    public void videoRecordsCountsAndRegistersTheFile() throws Exception {
        launch();
        record();
        File recording = ReflectionHelpers.getField(activity, "recordFile");
        assertTrue(recording.getName().startsWith("VID_") && recording.exists());
        assertFalse(view(R.id.imgGallery).isEnabled());
        assertFalse(view(R.id.btnSwitchCamera).isEnabled());
        // Sets the counter to 3724 s. One tick during the next 1.3 s of real time makes 3725 s,
        // which shows as 01:02:05.
        ReflectionHelpers.setField(activity, "duration", 3724L);
        Thread.sleep(1300);
        idle();
        assertEquals("01:02:05", text(R.id.txtDuration));

        view(R.id.btnRecord).performClick();
        assertEquals("file:///" + recording.getAbsolutePath(), FileManager.getInstance().getLastPhotoUri());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
        assertEquals("00:00:00", text(R.id.txtDuration));
        assertTrue(view(R.id.imgGallery).isEnabled());
        assertTrue(view(R.id.btnSwitchCamera).isEnabled());
    }

    @Test
    public void recordRefusalShowsInfoPanel() {
        launch();
        view(R.id.btnRecord).performClick();
        // Code 200 is the record request; denying it shows the record explanation.
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, view(R.id.layInfo).getVisibility());
        assertEquals(activity.getString(R.string.record_permission), text(R.id.txtInfo));
    }

    @Test
    public void pauseWhileRecordingEndsTheRecordingOnce() throws Exception {
        launch();
        record();
        // Pausing mid-recording must end the recording. The sleep lets a timer tick pass, and
        // resuming must not add a second insert.
        controller.pause();
        Thread.sleep(1300);
        controller.resume();
        idle();
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
        assertEquals("00:00:00", text(R.id.txtDuration));
        assertTrue(view(R.id.imgGallery).isEnabled());
        view(R.id.imgGallery).performClick();
        assertEquals(GalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchButtonSwitchesBetweenTwoCamerasAndHidesWithOne() {
        launch();
        // With one camera, the switch button is invisible.
        assertEquals(View.INVISIBLE, view(R.id.btnSwitchCamera).getVisibility());
        controller.pause().stop().destroy();

        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        launch();
        assertEquals(View.VISIBLE, view(R.id.btnSwitchCamera).getVisibility());
        // With two cameras, a click switches and opens id 1.
        view(R.id.btnSwitchCamera).performClick();
        idleFor(1000);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void thumbnailOpensGalleryAndShowsAd() {
        launch();
        // Baselines for interstitials shown and GALLERY analytics events.
        int shown = logs("Ads", "interstitial shown"), events = logs("Answers", "GALLERY");
        view(R.id.imgGallery).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), next.getComponent().getClassName());
        // Opening the gallery shows one interstitial and logs one GALLERY event. The gallery then
        // shows one interstitial after setup and another on close, three in all.
        assertEquals(shown + 1, logs("Ads", "interstitial shown"));
        assertEquals(events + 1, logs("Answers", "GALLERY"));

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, next).setup().get();
        idle();
        assertEquals(shown + 2, logs("Ads", "interstitial shown"));
        gallery.findViewById(R.id.btnClose).performClick();
        assertEquals(shown + 3, logs("Ads", "interstitial shown"));
    }

    @Test
    public void failedAdLoadIsRetriedTenSecondsLater() {
        launch();
        int loads = logs("Ads", "interstitial loaded");
        AdStatusListener listener = ReflectionHelpers.getField(activity.ads, "adListener");
        // A failed load schedules a retry: nothing has loaded after 9 s of simulated time, and
        // exactly one load follows at 10 s.
        listener.onAdFailedToLoad(3);
        idleFor(9000);
        assertEquals(loads, logs("Ads", "interstitial loaded"));
        idleFor(1000);
        assertEquals(loads + 1, logs("Ads", "interstitial loaded"));
    }

    @Test
    public void settingsAreKeptAcrossPauseAndResume() {
        // A second camera lets the camera choice be saved as well.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        launch();
        activity.zoomTo(3);
        view(R.id.focusButton).performClick();
        view(R.id.compassButton).performClick();
        view(R.id.eclipseButton).performClick();
        view(R.id.btnEffect).performClick();
        view(R.id.btnSwitchCamera).performClick();
        idleFor(1000);
        ((SeekBar) view(R.id.exposureSeekBar)).setProgress(74);
        ((SeekBar) view(R.id.saturationSeekBar)).setProgress(53);
        touch(view(R.id.opacityPlusButton), MotionEvent.ACTION_DOWN, 1, 1);
        touch(view(R.id.opacityPlusButton), MotionEvent.ACTION_UP, 1, 1);
        // A pause and resume keeps the sliders and the filter values: exposure is -2 + 74 × 0.07 =
        // 3.18, and saturation is 53 / 50 = 1.06.
        controller.pause().resume();
        idle();
        assertEquals(74, ((SeekBar) view(R.id.exposureSeekBar)).getProgress());
        assertEquals(53, ((SeekBar) view(R.id.saturationSeekBar)).getProgress());
        assertEquals(3.18f, field(ReflectionHelpers.getField(activity, "exposureFilter"), "exposure"), 0.0001);
        assertEquals(1.06f, field(ReflectionHelpers.getField(activity, "saturationFilter"), "saturation"), 0.0001);
        controller.pause().stop().destroy();

        // A fresh launch after destroy must bring back zoom 3, autofocus off, the compass hidden,
        // the eclipse shown, the red effect, exposure and saturation, opacity 0.81 after one plus
        // step from 0.8, and camera 1.
        launch();
        assertEquals(" 3.000 X ZOOM", text(R.id.txtZoom));
        assertFalse(((android.widget.ToggleButton) view(R.id.focusButton)).isChecked());
        assertEquals(View.GONE, view(R.id.compassLayout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.eclipseLayout).getVisibility());
        assertEquals(R.drawable.red_light_on, lightRes(R.id.redLight));
        assertEquals(3.18f, field(ReflectionHelpers.getField(activity, "exposureFilter"), "exposure"), 0.0001);
        assertEquals(53, ((SeekBar) view(R.id.saturationSeekBar)).getProgress());
        assertEquals(0.81f, view(R.id.eclipseView).getAlpha(), 0.0001);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void backClosesInfoPanelFirst() {
        launch();
        // A denial with no permission names still opens the info panel. The first back closes it,
        // and only the second back finishes.
        activity.onRequestPermissionsResult(100, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        activity.onBackPressed();
        assertEquals(View.GONE, view(R.id.layInfo).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void orientationFallsIntoScreenDegreeBuckets() {
        launch();
        OrientationEventListener listener = ReflectionHelpers.getField(activity, "myOrientationEventListener");
        // Pairs of raw angle and expected screen degree. 100 gives 90, 250 gives 270, 200 gives
        // 180, and both 44 and 315 give 0. -1, the listener's unknown-orientation value, gives
        // 270.
        int[][] cases = {{100, 90}, {250, 270}, {-1, 270}, {200, 180}, {44, 0}, {315, 0}};
        for (int[] c : cases) {
            listener.onOrientationChanged(c[0]);
            assertEquals("angle " + c[0], c[1], (int) ReflectionHelpers.<Integer>getField(activity, "screenDegree"));
        }
    }
}
