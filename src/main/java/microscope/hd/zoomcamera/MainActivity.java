/*
 * Full-screen camera viewer that renders the live preview through a GPUImage filter chain for
 * digital zoom, exposure, saturation and four colour effects, and captures photos and videos from
 * that output. onCreate wires views and restores saved settings. Each onResume builds a new
 * GPUImageView, opens the camera through CameraLoader and rebuilds the filter group, and onPause
 * tears all of that down and saves the settings. Zoom uses the camera's own zoom ratios first,
 * then scales the image for the remainder. Accelerometer movement marks focus as needed and a 500
 * ms timer triggers autofocus; with autofocus off, taps focus instead.
 */
package microscope.hd.zoomcamera;

import android.Manifest;
import android.animation.Animator;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import microscope.hd.zoomcamera.adsandsplash.ads;
import microscope.hd.zoomcamera.utils.CameraLoader;
import microscope.hd.zoomcamera.utils.FileManager;
import microscope.hd.zoomcamera.utils.GPUImageMonochromeFilter;
import microscope.hd.zoomcamera.utils.UserDefaults;
import microscope.hd.zoomcamera.widgets.MyProgressBar;
import microscope.hd.zoomcamera.widgets.RollerView;
import microscope.hd.zoomcamera.widgets.Typefaces;
import microscope.hd.zoomcamera.widgets.VerticalSeekBar;

public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, SensorEventListener {
    /**
     * Type codes for getOutputMediaFile. Only MEDIA_TYPE_VIDEO is passed within this class, and
     * any value other than these two makes that method return null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1, MEDIA_TYPE_VIDEO = 2;

    /**
     * Upper bound on currentZoom, enforced by zoomTo and zoomIn; the lower bound is 1. Beyond the
     * camera's highest hardware ratio, updateZoom covers the gap up to this value by scaling.
     */
    final private static float TOTAL_ZOOM = 45f;
    /**
     * Range that the exposure seek bar's 0..100 progress maps onto linearly: progress 0 gives -2,
     * 100 gives 5, and 50 gives 1.5.
     */
    final private static float MIN_EXP = -2f, MAX_EXP = 5f;
    /**
     * Range for the saturation seek bar. Progress 50 maps to 1.0, the value the saturation filters
     * are created with.
     */
    final private static float MIN_SAT = 0f, MAX_SAT = 2f;
    private long lastAdShown;
    private static final long AdInterval = 1000 * 60 * 1;
    private static boolean pagerAdWasShown = false;
    /**
     * Created in onCreate. displayInterstitial is called after each capture tap and again when the
     * gallery is opened.
     */
    ads ads;
    private final ActivityBroadcastReceiver broadcastReceiver = new ActivityBroadcastReceiver(this);

    /**
     * Recreated on every onResume and removed from layRoot in onPause. CameraLoader is handed each
     * new instance before the camera opens.
     */
    private GPUImageView mGPUImageView;
    /**
     * Always the last stage of the current filter group. It is replaced whenever the effect
     * changes.
     */
    private GPUImageMovieWriter mMovieWriter;
    /**
     * These three fields point at the stages of the group currently shown, because every
     * set*Filter method reassigns all of them. They stay null until the first updateEffect in
     * onResume, which is why the seek bar listeners check for null.
     */
    private GPUImageTransformFilter scaleFilter;
    private GPUImageExposureFilter exposureFilter;
    private GPUImageSaturationFilter saturationFilter;
    private ToggleButton focusButton, compassButton, eclipseButton;
    private VerticalSeekBar exposureSeekBar, saturationSeekBar;
    private ImageView imgFocus, flashImageView, btnCapture, btnRecord, btnSwitchCamera,
            imgGallery, imgAnim;
    private View viewAnim, layInfo, touchedView, btnEffect, compassLayout, eclipseLayout, eclipseView, processingLayout;
    private TextView txtDuration, txtInfo, txtZoom, imageProcessingTextView, pleaseWaitTextView;
    /**
     * isFlipping is true from a switch-camera tap until the delayed switch finishes. isFlashOn
     * tracks torch mode as last set through turnOnFlash or turnOffFlash.
     */
    private boolean isRecording, hasFlash, isFlashOn, isFlipping;
    private MyProgressBar myProgressBar;

    /**
     * Parallel arrays indexed by effect number 0..3 (standard, red, green, yellow). updateLights
     * shows the onLights image for currentEffect and the offLights image for the rest.
     */
    private ImageView[] lightsImageViews = new ImageView[4];

    private @DrawableRes
    int[] offLights = new int[4];
    private @DrawableRes
    int[] onLights = new int[4];

    /**
     * Owns the camera. Every camera access in this class goes through getCamera(), and most
     * callers return early when it yields null.
     */
    private CameraLoader cameraLoader;
    private OrientationEventListener myOrientationEventListener;
    private File recordFile;
    /**
     * screenDegree is set by the orientation listener and passed to both photo saving and video
     * recording. screenWidth and screenHeight come from initScreenSize and set the recording size
     * and the eclipse size.
     */
    private int screenDegree = 0, screenWidth, screenHeight;
    /**
     * timer drives the periodic autofocus check and is recreated on each resume. timerVideo lives
     * for the whole activity and carries at most one duration task at a time, held in tTask.
     */
    private Timer timer, timerVideo;
    private TimerTask tTask;
    /**
     * Elapsed recording seconds. It is incremented on the timer thread, read on the UI thread and
     * reset by stopVideoTimer.
     */
    private long duration = 0;
    /**
     * mInitialized makes the first accelerometer reading a baseline, so that reading never counts
     * as movement.
     */
    private boolean mInitialized, autoFocusEnabled, compassEnabled, eclipseEnabled;
    /**
     * Parent that receives the GPUImageView at index 0 on each resume.
     */
    private RelativeLayout layRoot;
    private SensorManager mSensorManager;
    private Sensor mAccel;
    private float mLastX = 0, mLastY = 0, mLastZ = 0;
    private int currentEffect;
    private float currentExp = 0, currentSat = 0;
    private float eclipseSize = 50, eclipseOpacity = 1f;
    /**
     * currentZoom is the user-visible magnification, kept within 1..TOTAL_ZOOM. currentScale is
     * the part of it done by the scale filter. It equals currentZoom until updateZoom moves part
     * of it to the camera's hardware zoom.
     */
    private float currentZoom = 1, currentScale = 1;
    private boolean needFocus;
    /**
     * lastNeedFocus is the time of the latest focus request. The autofocus timer waits more than
     * 1000 ms past it, so autofocus runs only after the device has settled.
     */
    private long lastNeedFocus, lastCapture;
    /**
     * Hides the focus indicator. It is posted 1000 ms after a focus result and removed when a new
     * tap starts, so an earlier hide cannot close the new indicator early.
     */
    private Handler focusHandler = new Handler();
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };

    /**
     * Builds the UI once per activity instance. requestWindowFeature has to come before
     * setContentView, so the window is made full screen first; then views are found, listeners
     * attached and saved settings restored. The camera is not opened here; that happens in
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // Must run before updateEclipseView at the end of this method, which sizes the eclipse
        // from screenWidth.
        initScreenSize();

        ads = new ads(this);
        ads.setAdListener(new AdStatusListener(this));
        ads.forOnCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(NVApplication.SHOW_AD));

        layInfo = findViewById(R.id.layInfo);
        txtInfo = findViewById(R.id.txtInfo);
        txtZoom = findViewById(R.id.txtZoom);
        imageProcessingTextView = findViewById(R.id.imageProcessingTextView);
        pleaseWaitTextView = findViewById(R.id.pleaseWaitTextView);
        focusButton = findViewById(R.id.focusButton);
        btnEffect = findViewById(R.id.btnEffect);
        compassButton = findViewById(R.id.compassButton);
        eclipseButton = findViewById(R.id.eclipseButton);
        compassLayout = findViewById(R.id.compassLayout);
        eclipseLayout = findViewById(R.id.eclipseLayout);
        eclipseView = findViewById(R.id.eclipseView);
        txtDuration = findViewById(R.id.txtDuration);
        viewAnim = findViewById(R.id.viewAnim);
        layRoot = findViewById(R.id.layRoot);
        imgFocus = findViewById(R.id.imgFocus);
        flashImageView = findViewById(R.id.flashImageView);
        btnCapture = findViewById(R.id.btnCapture);
        btnRecord = findViewById(R.id.btnRecord);
        imgGallery = findViewById(R.id.imgGallery);
        imgAnim = findViewById(R.id.imgAnim);
        processingLayout = findViewById(R.id.processingLayout);
        myProgressBar = findViewById(R.id.myProgressBar);

        // Index order here must match the effect numbers in updateEffect: 0 standard, 1 red, 2
        // green, 3 yellow.
        lightsImageViews[0] = findViewById(R.id.standardLight);
        lightsImageViews[1] = findViewById(R.id.redLight);
        lightsImageViews[2] = findViewById(R.id.greenLight);
        lightsImageViews[3] = findViewById(R.id.yellowLight);

        offLights[0] = R.drawable.standard_light_off;
        offLights[1] = R.drawable.red_light_off;
        offLights[2] = R.drawable.green_light_off;
        offLights[3] = R.drawable.yellow_light_off;

        onLights[0] = R.drawable.standard_light_on;
        onLights[1] = R.drawable.red_light_on;
        onLights[2] = R.drawable.green_light_on;
        onLights[3] = R.drawable.yellow_light_on;

        imageProcessingTextView.setTypeface(Typefaces.get(this, "Digital.ttf"));
        pleaseWaitTextView.setTypeface(Typefaces.get(this, "Digital.ttf"));
        focusButton.setOnClickListener(this);
        btnEffect.setOnClickListener(this);
        compassButton.setOnClickListener(this);
        eclipseButton.setOnClickListener(this);
        flashImageView.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        imgGallery.setOnClickListener(this);
        // The four eclipse adjust buttons use the press-and-hold touchListener rather than clicks,
        // so holding one keeps changing the value.
        findViewById(R.id.radiusPlusButton).setOnTouchListener(touchListener);
        findViewById(R.id.radiusMinusButton).setOnTouchListener(touchListener);
        findViewById(R.id.opacityPlusButton).setOnTouchListener(touchListener);
        findViewById(R.id.opacityMinusButton).setOnTouchListener(touchListener);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        cameraLoader = new CameraLoader(this);

        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        btnSwitchCamera.setOnClickListener(this);
        // INVISIBLE rather than GONE, so the button keeps its space in the layout.
        if (cameraLoader.NumberOfCameras < 2)
            btnSwitchCamera.setVisibility(View.INVISIBLE);

        // Sorts the device angle into screenDegree for photo saving and recording.
        // ORIENTATION_UNKNOWN (-1) leaves the last value in place. For example, 100 degrees falls
        // in 45..134 and gives 90.
        myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) return;
                if ((orientation >= 315) || (orientation < 45)) {
                    screenDegree = 0;
                } else {
                    if ((orientation >= 45) && (orientation < 135)) {
                        screenDegree = 90;
                    } else {
                        if ((orientation >= 135) && (orientation < 225)) {
                            screenDegree = 180;
                        } else {
                            if ((orientation >= 225) && (orientation < 315)) {
                                screenDegree = 270;
                            }
                        }
                    }
                }
            }
        };

        // Read once. Without the feature, the flash button only shows a toast and never reaches
        // turnOnFlash.
        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // Below Jelly Bean MR2 the record button is removed, so startRecording cannot be reached
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            btnRecord.setVisibility(View.GONE);

        timerVideo = new Timer();

        // Turns horizontal drags on the roller into zoom. Each MOVE zooms by the pixel distance
        // since the previous event, divided by 100 in zoomIn, so a 50 px drag to the right adds
        // 0.5x.
        final RollerView roller = findViewById(R.id.roll);
        roller.setOnTouchListener(new View.OnTouchListener() {
            float startX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        startX = event.getX();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        float prevX = startX;
                        startX = event.getX();
                        float difference = startX - prevX;

                        // startX has already moved on, so drags under 1 px are dropped, not saved
                        // up.
                        if (Math.abs(difference) < 1) return false;
                        zoomIn(difference);

                        // At either zoom limit the roller graphic stops turning, while the clamped
                        // zoom stays at its bound.
                        if (currentZoom <= 1 || currentZoom >= TOTAL_ZOOM) return true;
                        roller.setStep(difference);
                        roller.invalidate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        exposureSeekBar = findViewById(R.id.exposureSeekBar);
        exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress changes can arrive before any filter group exists, for example from
                // updateExposureSeekBar in the first onResume, and are ignored then.
                if (exposureFilter == null) return;
                // Linear map of progress 0..100 onto MIN_EXP..MAX_EXP. For example, progress 20
                // gives 20*7/100 - 2 = -0.6.
                currentExp = (progress * Math.abs(MIN_EXP - MAX_EXP) / 100) + MIN_EXP;
                exposureTo(currentExp);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        saturationSeekBar = findViewById(R.id.saturationSeekBar);
        saturationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (saturationFilter == null) return;
                // Linear map onto MIN_SAT..MAX_SAT; progress 75 gives 75*2/100 = 1.5.
                currentSat = (progress * Math.abs(MIN_SAT - MAX_SAT) / 100) + MIN_SAT;
                saturationTo(currentSat);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // First-run defaults: zoom 1, autofocus and compass on, eclipse off, standard effect,
        // exposure 0, saturation 1, and an eclipse at 50% of screen width with 0.8 opacity.
        currentZoom = UserDefaults.getFloat(this, "currentZoom", 1);
        currentScale = UserDefaults.getFloat(this, "currentScale", 1);
        autoFocusEnabled = UserDefaults.getBoolean(this, "autoFocusEnabled", true);
        compassEnabled = UserDefaults.getBoolean(this, "compassEnabled", true);
        eclipseEnabled = UserDefaults.getBoolean(this, "eclipseEnabled", false);
        currentEffect = UserDefaults.getInt(this, "currentEffect", 0);
        currentExp = UserDefaults.getFloat(this, "currentExp", 0);
        currentSat = UserDefaults.getFloat(this, "currentSat", 1);
        eclipseSize = UserDefaults.getFloat(this, "eclipseSize", 50);
        eclipseOpacity = UserDefaults.getFloat(this, "eclipseOpacity", 0.8f);

        focusButton.setChecked(autoFocusEnabled);
        compassButton.setChecked(compassEnabled);
        eclipseButton.setChecked(eclipseEnabled);

        // Only view state is applied here. Zoom, exposure and saturation reach the filters later,
        // through updateEffect in onResume, once a GPUImageView and camera exist.
        updateCompassView();
        updateEclipseLayout();
        updateEclipseView();
        updateLights();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        timerVideo.cancel();
    }

    /**
     * Writes every setting restored in onCreate under the same keys, plus CameraLoader's own
     * state. Called from onPause.
     */
    private void saveUserDefaults() {
        UserDefaults.putFloat(this, "currentZoom", currentZoom);
        UserDefaults.putFloat(this, "currentScale", currentScale);
        UserDefaults.putBoolean(this, "autoFocusEnabled", autoFocusEnabled);
        UserDefaults.putBoolean(this, "compassEnabled", compassEnabled);
        UserDefaults.putBoolean(this, "eclipseEnabled", eclipseEnabled);
        UserDefaults.putInt(this, "currentEffect", currentEffect);
        UserDefaults.putFloat(this, "currentExp", currentExp);
        UserDefaults.putFloat(this, "currentSat", currentSat);
        UserDefaults.putFloat(this, "eclipseSize", eclipseSize);
        UserDefaults.putFloat(this, "eclipseOpacity", eclipseOpacity);
        cameraLoader.saveState(this);
    }

    /**
     * Inverse of the seek bar mapping: currentExp 1.5 gives (1.5 + 2) / 7 * 100 = 50.
     */
    private void updateExposureSeekBar() {
        int progress = Math.round((currentExp - MIN_EXP) / Math.abs(MIN_EXP - MAX_EXP) * 100);
        exposureSeekBar.setProgress(progress);
    }

    /**
     * currentSat 1 gives 1 / 2 * 100 = 50.
     */
    private void updateSaturationSeekBar() {
        int progress = Math.round((currentSat - MIN_SAT) / Math.abs(MIN_SAT - MAX_SAT) * 100);
        saturationSeekBar.setProgress(progress);
    }

    private void updateCompassView() {
        if (compassEnabled) compassLayout.setVisibility(View.VISIBLE);
        else compassLayout.setVisibility(View.GONE);
    }

    private void updateEclipseLayout() {
        if (eclipseEnabled) eclipseLayout.setVisibility(View.VISIBLE);
        else eclipseLayout.setVisibility(View.GONE);
    }

    /**
     * Makes the eclipse a square whose side is eclipseSize percent of screenWidth; size 50 on a
     * 1080 px wide screen gives 540 x 540. Opacity goes straight to the view alpha, which is why
     * touchedView keeps it within 0..1.
     */
    private void updateEclipseView() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) eclipseView.getLayoutParams();
        layoutParams.height = layoutParams.width = (int) (screenWidth * eclipseSize / 100);
        eclipseView.setLayoutParams(layoutParams);
        eclipseView.setAlpha(eclipseOpacity);
    }

    private void updateLights() {
        for (int i = 0; i < 4; i++) {
            if (currentEffect == i) lightsImageViews[i].setImageResource(onLights[i]);
            else lightsImageViews[i].setImageResource(offLights[i]);
        }
    }

    /**
     * Rebuilds the whole filter group for currentEffect. A value outside 0..3 matches no case, so
     * the group is left as it was.
     */
    private void updateEffect() {
        switch (currentEffect) {
            case 0:
                setStandardFilter();
                break;
            case 1:
                setRedFilter();
                break;
            case 2:
                setGreenFilter();
                break;
            case 3:
                setYellowFilter();
                break;
        }
    }

    /**
     * Adds a new GPUImageView at index 0 of layRoot, so it draws beneath every other child, and
     * gives it to CameraLoader. The tap listener builds a focus rectangle only when autofocus is
     * off. It returns false, so the event is not consumed.
     */
    void initGpuImageView() {
        mGPUImageView = new GPUImageView(this);
        layRoot.addView(mGPUImageView, 0, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        cameraLoader.setGpuImageView(mGPUImageView);

        mGPUImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!autoFocusEnabled) {
                        float rawX = event.getRawX();
                        float rawY = event.getRawY();
                        float x = event.getX();
                        float y = event.getY();
                        float touchMajor = event.getTouchMajor();
                        float touchMinor = event.getTouchMinor();
                        // A rectangle around the tap in view coordinates, sized by the contact's
                        // major and minor axes. The raw screen point is passed separately to place
                        // the focus ring.
                        Rect touchRect = new Rect(
                                (int) (x - touchMajor / 2),
                                (int) (y - touchMinor / 2),
                                (int) (x + touchMajor / 2),
                                (int) (y + touchMinor / 2));
                        touchFocus(touchRect, new Point((int) rawX, (int) rawY));
                    }
                }
                return false;
            }
        });
    }

    /**
     * The chain runs scale, exposure, saturation and then the movie writer, so zoom is applied
     * first. The new filters start at neutral values, so the three *To calls reapply the saved
     * settings right after setFilter.
     */
    private void setStandardFilter() {
        List<GPUImageFilter> filters = new LinkedList<>();
        filters.add(scaleFilter = new GPUImageTransformFilter());
        filters.add(exposureFilter = new GPUImageExposureFilter(0.0f));
        filters.add(saturationFilter = new GPUImageSaturationFilter(1));
        filters.add(mMovieWriter = new GPUImageMovieWriter());
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(filterGroup);
        zoomTo(currentZoom);
        exposureTo(currentExp);
        saturationTo(currentSat);
    }

    /**
     * Same chain as setStandardFilter, with a GPUImageMonochromeFilter added before the movie
     * writer. The green and yellow variants differ only in that filter's colour array.
     */
    private void setRedFilter() {
        List<GPUImageFilter> filters = new LinkedList<>();
        filters.add(scaleFilter = new GPUImageTransformFilter());
        filters.add(exposureFilter = new GPUImageExposureFilter(0.0f));
        filters.add(saturationFilter = new GPUImageSaturationFilter(1));
        filters.add(new GPUImageMonochromeFilter(1.0f, new float[]{1.0f, 0.0f, 0.0f, 1.0f}));
        filters.add(mMovieWriter = new GPUImageMovieWriter());
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(filterGroup);
        zoomTo(currentZoom);
        exposureTo(currentExp);
        saturationTo(currentSat);
    }

    private void setGreenFilter() {
        List<GPUImageFilter> filters = new LinkedList<>();
        filters.add(scaleFilter = new GPUImageTransformFilter());
        filters.add(exposureFilter = new GPUImageExposureFilter(0.0f));
        filters.add(saturationFilter = new GPUImageSaturationFilter(1));
        filters.add(new GPUImageMonochromeFilter(1.0f, new float[]{0.396078431372549f, 1.0f, 0.0f, 1.0f}));
        filters.add(mMovieWriter = new GPUImageMovieWriter());
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(filterGroup);
        zoomTo(currentZoom);
        exposureTo(currentExp);
        saturationTo(currentSat);
    }

    private void setYellowFilter() {
        List<GPUImageFilter> filters = new LinkedList<>();
        filters.add(scaleFilter = new GPUImageTransformFilter());
        filters.add(exposureFilter = new GPUImageExposureFilter(0.0f));
        filters.add(saturationFilter = new GPUImageSaturationFilter(1));
        filters.add(new GPUImageMonochromeFilter(1.0f, new float[]{1.0f, 0.8235294117647058f, 0.0f, 1.0f}));
        filters.add(mMovieWriter = new GPUImageMovieWriter());
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(filterGroup);
        zoomTo(currentZoom);
        exposureTo(currentExp);
        saturationTo(currentSat);
    }

    /**
     * Clamps to 1..TOTAL_ZOOM, so 60 becomes 45 and 0.5 becomes 1. It then resets currentScale to
     * the full zoom before updateZoom splits it between camera and filter.
     */
    public void zoomTo(float zoom) {
        currentZoom = zoom;
        if (currentZoom > TOTAL_ZOOM) currentZoom = TOTAL_ZOOM;
        else if (currentZoom < 1) currentZoom = 1;
        currentScale = currentZoom;
        updateZoom();
    }

    /**
     * Clamps to MIN_EXP..MAX_EXP and passes the result to the current exposure filter. A
     * set*Filter method must have run first, or exposureFilter is null.
     */
    public void exposureTo(float exposure) {
        currentExp = exposure;
        if (currentExp > MAX_EXP) currentExp = MAX_EXP;
        else if (currentExp < MIN_EXP) currentExp = MIN_EXP;
        exposureFilter.setExposure(currentExp);
    }

    /**
     * Same clamping as exposureTo, within 0..2. It also needs saturationFilter to exist.
     */
    public void saturationTo(float saturation) {
        currentSat = saturation;
        if (currentSat > MAX_SAT) currentSat = MAX_SAT;
        else if (currentSat < MIN_SAT) currentSat = MIN_SAT;
        saturationFilter.setSaturation(currentSat);
    }

    /**
     * Undoes what onResume set up: sensors and the focus timer stop, recording ends, the camera is
     * released, and the GPUImageView is paused and removed so the next resume can add a fresh one.
     * Settings are saved last.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // turnOffFlash goes through getCamera, so it has to run before releaseCamera below.
        turnOffFlash();

        mSensorManager.unregisterListener(this);
        stopTimer();
        stopRecording();

        cameraLoader.releaseCamera();
        if (mGPUImageView != null) {
            mGPUImageView.onPause();
            layRoot.removeView(mGPUImageView);
        }

        myOrientationEventListener.disable();
        saveUserDefaults();
    }

    /**
     * Without camera permission, hands over to PermissionsActivity and finishes, so no camera code
     * runs. Otherwise it restores CameraLoader state, builds the view and opens the camera. If
     * that throws, a toast is shown and the rest, including the focus timer and the sensor
     * listener, is skipped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        cameraLoader.restoreState(this);
        imgFocus.setVisibility(View.GONE);

        int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        if (hasCameraPermission == PackageManager.PERMISSION_DENIED) {
            startActivity(new Intent(this, PermissionsActivity.class));
            finish();
            return;
        }

        try {
            initGpuImageView();
            // initGpuImageView runs first, so CameraLoader already holds the new view when the
            // camera opens.
            cameraLoader.openCamera();
        } catch (Exception e) {
            Toast.makeText(this, "Failed to open the camera", Toast.LENGTH_LONG).show();
            Crashlytics.logException(e);
            return;
        }

        // Seek bars are synced from the restored values, then updateEffect builds the filter group
        // and applies zoom, exposure and saturation to it.
        updateExposureSeekBar();
        updateSaturationSeekBar();
        updateEffect();

        startTimer();
        mSensorManager.registerListener(this, mAccel, SensorManager.SENSOR_DELAY_UI);

        displayImage(false);
        FileManager.getInstance().initPhotosPaths();

        if (myOrientationEventListener.canDetectOrientation())
            myOrientationEventListener.enable();
    }


    /**
     * Loads the newest item from FileManager into the gallery thumbnail with Glide, or clears the
     * thumbnail when there is none. Glide is skipped once the activity is finishing. With animate
     * set, viewAnim fades in over 200 ms and is reset to transparent when the fade ends.
     */
    private void displayImage(boolean animate) {
        String imageUri = FileManager.getInstance().getLastPhotoUri();

        if (imageUri == null) {
            imgGallery.setImageResource(android.R.color.transparent);
        } else {
            if (!isFinishing()) Glide.with(this).load(imageUri).into(imgGallery);
        }

        if (animate)
            viewAnim.animate().alpha(1).setDuration(200).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    viewAnim.setAlpha(0);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).start();
    }

    /**
     * Handles every view registered with this listener in onCreate. Toggle buttons flip a field
     * and then resync the checked state from it, because the field is what gets saved in onPause.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.focusButton:
                autoFocusEnabled = !autoFocusEnabled;
                focusButton.setChecked(autoFocusEnabled);
                break;
            case R.id.btnEffect:
                if (isRecording) return;
                // Cycles 0, 1, 2, 3, 0. Changing the effect replaces mMovieWriter, the stage a
                // recording writes through, so it is blocked while recording.
                currentEffect++;
                currentEffect = currentEffect % 4;
                updateLights();
                updateEffect();
                break;
            case R.id.compassButton:
                compassEnabled = !compassEnabled;
                compassButton.setChecked(compassEnabled);
                updateCompassView();
                break;
            case R.id.eclipseButton:
                eclipseEnabled = !eclipseEnabled;
                eclipseButton.setChecked(eclipseEnabled);
                updateEclipseLayout();
                break;


            case R.id.flashImageView:
                // Relies on the camera-flash feature check made in onCreate.
                if (!hasFlash) {
                    Toast.makeText(NVApplication.getContext(), "Sorry, your device doesn't support flash light!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (isFlashOn) {
                    turnOffFlash();
                } else {
                    turnOnFlash();
                }
                break;


            case R.id.btnCapture:
                cameraLoader.changeToPhoto();
                capture();
                ads.displayInterstitial();
                break;
            case R.id.btnRecord:
                cameraLoader.changeToVideo();
                toggleRecording();
                break;
            case R.id.btnSwitchCamera:
                // isFlipping blocks repeated taps until the switch finishes, and the flash is
                // turned off while the old camera is still open. The switch runs 100 ms after the
                // rotate animation ends.
                if (isFlipping) return;
                if (getCamera() == null) return;
                isFlipping = true;
                if (isFlashOn) turnOffFlash();

                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_animation);

                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        btnSwitchCamera.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    cameraLoader.switchCamera();
                                    // Zoom is reapplied because the hardware zoom index was set on
                                    // the old camera, and the new one may report different ratios.
                                    updateZoom();
                                    updateExposureSeekBar();
                                    updateSaturationSeekBar();
                                } catch (Exception e) {
                                    Toast.makeText(MainActivity.this, "Unable to open the camera", Toast.LENGTH_LONG).show();
                                }
                                // Cleared whether or not the switch succeeded, so a failure does
                                // not lock the button.
                                isFlipping = false;
                            }
                        }, 100);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                btnSwitchCamera.startAnimation(animation);
                break;
            case R.id.imgGallery:
                Answers.getInstance().logCustom(new CustomEvent("GALLERY"));
                startActivity(new Intent(this, GalleryActivity.class));
                ads.displayInterstitial();
                break;
        }
    }

    /**
     * Press-and-hold state for the eclipse buttons. step is the amount applied on each repeat and
     * grows while the button stays down.
     */
    private boolean isPressed = false;
    private float step = 0.1f;

    /**
     * Applies one step to the setting of the pressed button and remembers the view for
     * touchRunnable. Opacity moves by step within 0..1. Size moves by step*100 percentage points
     * within 0..100, so step 0.03 changes size by 3.
     */
    private void touchedView(View v) {
        touchedView = v;
        switch (v.getId()) {
            case R.id.opacityMinusButton:
                eclipseOpacity -= step;
                if (eclipseOpacity < 0) eclipseOpacity = 0;
                updateEclipseView();
                break;
            case R.id.opacityPlusButton:
                eclipseOpacity += step;
                if (eclipseOpacity > 1) eclipseOpacity = 1;
                updateEclipseView();
                break;
            case R.id.radiusMinusButton:
                eclipseSize -= step * 100;
                if (eclipseSize < 0) eclipseSize = 0;
                updateEclipseView();
                break;
            case R.id.radiusPlusButton:
                eclipseSize += step * 100;
                if (eclipseSize > 100) eclipseSize = 100;
                updateEclipseView();
                break;
        }
    }

    /**
     * ACTION_DOWN resets step to 0.01, applies it at once and starts the repeat loop. ACTION_UP
     * only clears isPressed, which ends the loop on its next run. Returning false lets the event
     * reach the button too.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isPressed = true;
                    step = 0.01f;
                    touchedView(v);
                    handler.post(touchRunnable);
                    break;
                case MotionEvent.ACTION_UP:
                    isPressed = false;
                    break;
            }
            return false;
        }
    };


    private final Handler handler = new Handler();
    /**
     * While the button is held, each run raises step by 0.01 and applies it again. After the down
     * event and two repeats, opacity has moved 0.01 + 0.02 + 0.03 = 0.06.
     */
    private final Runnable touchRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPressed) {
                step += 0.01; //increment is not linear
                touchedView(touchedView);
                handler.postDelayed(this, 100); //speed of input
            }
        }
    };


    /**
     * isFlashOn and the icon change only after setParameters succeeds, so a failure leaves both as
     * they were.
     */
    private void turnOnFlash() {
        if (!isFlashOn) {
            try {
                Camera.Parameters parameters = getCamera().getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                getCamera().setParameters(parameters);
                isFlashOn = true;
                toggleButtonImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing unless isFlashOn is set, so onPause and the camera switch can call it
     * unconditionally.
     */
    private void turnOffFlash() {
        if (isFlashOn) {
            try {
                Camera.Parameters parameters = getCamera().getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                getCamera().setParameters(parameters);
                isFlashOn = false;
                toggleButtonImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void toggleButtonImage() {
        if (isFlashOn) {
            flashImageView.setImageResource(R.drawable.ic_flash_on);
        } else {
            flashImageView.setImageResource(R.drawable.ic_flash);
        }
    }

    /**
     * Schedules a once-per-second task on timerVideo, cancelling any earlier one first, so only
     * one task counts at a time. Each tick increments duration on the timer thread, then formats
     * it on the UI thread and toggles imgAnim so it blinks.
     */
    void startVideoTimer() {
        if (tTask != null) tTask.cancel();
        tTask = new TimerTask() {
            @Override
            public void run() {
                duration++;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Splits seconds into h:m:s; 3725 gives 1 hour, 2 minutes and 5 seconds,
                        // shown as 01:02:05.
                        long hours = duration / 3600;
                        long minutes = (duration - 3600 * hours) / 60;
                        long seconds = duration - (3600 * hours + 60 * minutes);

                        String minsString;
                        if (minutes < 10) minsString = String.format(Locale.US, "0%d", minutes);
                        else minsString = String.valueOf(minutes);

                        String secsString;
                        if (seconds < 10) secsString = String.format(Locale.US, "0%d", seconds);
                        else secsString = String.valueOf(seconds);

                        if (hours == 0) txtDuration.setText("00:" + minsString + ":" + secsString);
                        else txtDuration.setText("0" + hours + ":" + minsString + ":" + secsString);

                        if (imgAnim.getVisibility() != View.VISIBLE) imgAnim.setVisibility(View.VISIBLE);
                        else imgAnim.setVisibility(View.GONE);
                    }
                });
            }
        };
        timerVideo.schedule(tTask, 1000, 1000);
    }

    /**
     * Returns early when no task is running. Otherwise resets the counter and label, leaves
     * imgAnim visible whatever its blink state was, and cancels the task. timerVideo itself stays
     * alive for the next recording.
     */
    void stopVideoTimer() {
        if (tTask == null) return;
        duration = 0;
        txtDuration.setText("00:00:00");
        imgAnim.setVisibility(View.VISIBLE);
        tTask.cancel();
        tTask = null;
    }

    /**
     * Needs storage permission; when it is missing, the request is sent and
     * onRequestPermissionsResult calls capture again after a grant. While recording, the picture
     * is taken at once. Otherwise it waits for one autofocus pass, unless the camera is already in
     * continuous-picture mode. If the focus query throws, the picture is taken immediately.
     */
    private void capture() {
        if (!checkPermissionsForCapture()) return;
        if (getCamera() == null) return;
        Answers.getInstance().logCustom(new CustomEvent("PHOTO"));
        lastCapture = System.currentTimeMillis();

        if (isRecording) {
            takePicture();
            return;
        }

        try {
            if (getCamera().getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                takePicture();
            } else {
                getCamera().autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        takePicture();
                    }
                });
            }
        } catch (Exception e) {
            takePicture();
        }
    }

    /**
     * Checks permissions, that no recording is running and that a camera is open, then builds a
     * timestamped VID_ path. The movie writer records at screenWidth x screenHeight with the
     * current screenDegree. The gallery and switch-camera buttons stay disabled until
     * stopRecording re-enables them.
     */
    private void startRecording() {
        if (!checkPermissionsForRecord()) return;

        if (isRecording) return;
        if (getCamera() == null) return;
        // Null when the folder under Pictures cannot be created. Answers logs the outcome either
        // way.
        recordFile = getOutputMediaFile(MEDIA_TYPE_VIDEO, 0);
        Answers.getInstance().logCustom(new CustomEvent("VIDEO")
                .putCustomAttribute("SUCCESS", Boolean.toString(recordFile != null)));

        if (recordFile == null) {
            Toast.makeText(this, "Unable to start recording. Could not create a file.", Toast.LENGTH_LONG).show();
            return;
        }
        isRecording = true;
        mMovieWriter.startRecording(recordFile.getAbsolutePath(), screenWidth, screenHeight, screenDegree);
        imgGallery.setEnabled(false);
        btnSwitchCamera.setEnabled(false);

        startVideoTimer();
    }

    /**
     * Stops the writer and registers the file with FileManager and the media store. The thumbnail
     * is refreshed twice: with the flash animation at once, and again without it after 1000 ms.
     */
    private void stopRecording() {
        if (!isRecording) return;
        isRecording = false;
        mMovieWriter.stopRecording();
        FileManager.getInstance().addVideo(recordFile);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                displayImage(false);
            }
        }, 1000);
        displayImage(true);
        stopVideoTimer();
        imgGallery.setEnabled(true);
        btnSwitchCamera.setEnabled(true);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, getString(R.string.app_name));
        values.put(MediaStore.Video.Media.DESCRIPTION, getString(R.string.app_name));
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        // The bucket id is the hash of the lower-cased full path, and the display name is the
        // lower-cased file name; takePicture uses the same scheme.
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, recordFile.toString().toLowerCase(Locale.US).hashCode());
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, recordFile.getName().toLowerCase(Locale.US));
        values.put("_data", recordFile.getAbsolutePath());
        addToGallery(recordFile, values);
    }

    private void toggleRecording() {
        if (isRecording) stopRecording();
        else startRecording();
    }

    /**
     * Saves the GPUImageView output to the folder named by R.string.folder_name, under a
     * millisecond-timestamp name and rotated by screenDegree. The callback records the file with
     * FileManager, flashes the thumbnail and adds the file to the media store.
     */
    private void takePicture() {
        mGPUImageView.saveToPictures(getString(R.string.folder_name), System.currentTimeMillis() + ".jpg"
                , screenDegree, new GPUImageView.OnPictureSavedListener() {
                    @Override
                    public void onPictureSaved(final File file) {
                        FileManager.getInstance().addPhoto(file);
                        displayImage(true);
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name));
                        values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));
                        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, file.toString().toLowerCase(Locale.US).hashCode());
                        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getName().toLowerCase(Locale.US));
                        values.put("_data", file.getAbsolutePath());
                        addToGallery(file, values);
                    }
                });
    }

    /**
     * Tries a direct insert into the media store first. Only if that throws does it fall back to a
     * media scan of the file, whose completion callback does nothing.
     */
    private void addToGallery(File file, ContentValues values) {
        boolean successful = false;
        try {
            getContentResolver().insert(FileManager.isPhoto(file.getAbsolutePath())
                    ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            successful = true;
        } catch (Exception ignored) {
        }
        if (!successful) {
            try {
                MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a path under the public Pictures directory, creating the app folder if needed. The
     * name is IMG_ or VID_ plus a yyyyMMdd_HHmmss timestamp; a non-zero count is appended right
     * after the seconds digits. Only the File object is made, and nothing is written. Returns null
     * if the folder cannot be created or the type is unknown.
     */
    private File getOutputMediaFile(int type, int count) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), getString(R.string.folder_name));
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        if (count != 0) timeStamp += String.valueOf(count);
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }
        return mediaFile;
    }

    /**
     * Adds progress/100 to the zoom, so a roller delta of -30 px lowers zoom by 0.3. Clamping and
     * the currentScale reset match zoomTo.
     */
    public void zoomIn(float progress) {
        currentZoom += (progress / 100);
        if (currentZoom > TOTAL_ZOOM) currentZoom = TOTAL_ZOOM;
        else if (currentZoom < 1) currentZoom = 1;
        currentScale = currentZoom;
        updateZoom();
    }

    /**
     * Splits currentZoom between the camera's hardware zoom and the scale filter. Within the
     * camera's ratios it picks the lower bracketing index and sets scale to 1. At or past the last
     * ratio, it selects that ratio and scales by currentZoom divided by it. With a top ratio of
     * 400 and currentZoom 10, the camera runs at 4x and the filter scales 2.5x.
     */
    private void updateZoom() {
        try {
            Camera.Parameters params = getCamera().getParameters();
            if (params.isZoomSupported()) {
                List<Integer> zoomRatios = params.getZoomRatios();
                // A camera that reports zoom support but no ratios is treated as having only 100
                // (1x), so all zoom comes from scaling.
                if (zoomRatios == null || zoomRatios.size() == 0) {
                    zoomRatios = new ArrayList<>();
                    zoomRatios.add(100);
                }
                int currentZoomIndex = getCurrentZoomIndex(zoomRatios);
                if (params.getZoom() != currentZoomIndex) {
                    params.setZoom(currentZoomIndex);
                    getCamera().setParameters(params);
                }
                // Beyond the camera's largest zoom ratio, the rest is done by scaling the image
                if (currentZoomIndex < (zoomRatios.size() - 1)) {
                    currentScale = 1;
                } else {
                    int maxZoom = zoomRatios.get(currentZoomIndex);
                    currentScale = currentZoom / (maxZoom / 100f);
                }
            }
        } catch (Exception e) {
            // If any camera call throws, for instance with no open camera, currentScale keeps the
            // full zoom set by the caller, and the filter and label below still update.
            e.printStackTrace();
        }
        // A uniform scale matrix for the transform filter, built fresh on every call.
        float[] mat = new float[16];
        Matrix.setIdentityM(mat, 0);
        Matrix.scaleM(mat, 0, currentScale, currentScale, currentScale);
        scaleFilter.setTransform3D(mat);

        // Below 10x a leading space keeps the label the same width: " 2.500 X ZOOM" against
        // "12.500 X ZOOM".
        if (currentZoom < 10) txtZoom.setText(String.format(Locale.US, " %.3f X ZOOM", currentZoom));
        else txtZoom.setText(String.format(Locale.US, "%.3f X ZOOM", currentZoom));
    }

    /**
     * Ratios are in hundredths. Returns the first index i whose ratios i and i+1 enclose
     * currentZoom, so ratios 100, 150, 200 with zoom 1.7 give 1. A zoom exactly on a shared ratio
     * picks the lower pair, so 1.5 gives 0. When no pair matches, the last index is returned.
     */
    private int getCurrentZoomIndex(List<Integer> zoomRatios) {
        for (int i = 0; i < zoomRatios.size() - 1; i++) {
            double zoom1 = zoomRatios.get(i) / 100.0;
            double zoom2 = zoomRatios.get(i + 1) / 100.0;
            if (zoom1 <= currentZoom && currentZoom <= zoom2) {
                return i;
            }
        }
        return zoomRatios.size() - 1;
    }


    private Camera getCamera() {
        return cameraLoader.getCamera();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * A change of more than 0.5 on any axis between consecutive readings counts as movement and,
     * with autofocus on, calls needFocus. The last values are then updated, so each reading is
     * compared only with the one before it.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        if (!mInitialized) {
            mLastX = x;
            mLastY = y;
            mLastZ = z;
            mInitialized = true;
        }
        float deltaX = Math.abs(mLastX - x);
        float deltaY = Math.abs(mLastY - y);
        float deltaZ = Math.abs(mLastZ - z);

        if (autoFocusEnabled && (deltaX > 0.5 || deltaY > 0.5 || deltaZ > 0.5))
            needFocus();

        mLastX = x;
        mLastY = y;
        mLastZ = z;
    }

    /**
     * These activity-level seek bar callbacks are not attached to either bar; both use their own
     * listeners set in onCreate.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Every 500 ms, on the UI thread, starts autofocus if focus was requested and more than 1000
     * ms have passed since the last request. Each new movement pushes lastNeedFocus forward, so
     * focusing waits for about a second of stillness. The null check keeps a second call from
     * starting a second timer.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            long currentTime = new Date().getTime();
                            if (needFocus && currentTime - lastNeedFocus > 1000)
                                autoFocus();
                        }
                    });
                }
            }, 0, 500);
        }
    }

    /**
     * Also hides the focus progress UI, since a pending request will no longer be served.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            processingLayout.setVisibility(View.INVISIBLE);
            myProgressBar.stop();
        }
    }

    /**
     * Shows the progress indicator at once and restarts the one-second quiet period.
     */
    private void needFocus() {
        needFocus = true;
        processingLayout.setVisibility(View.VISIBLE);
        myProgressBar.start();
        lastNeedFocus = new Date().getTime();
    }

    /**
     * Calls autoFocus only in AUTO or MACRO mode. The callback hides the progress UI, shows
     * success or failure on imgFocus and hides it after 1000 ms. In any other mode, or on an
     * error, the progress UI is hidden but needFocus stays set, so the timer tries again on later
     * ticks.
     */
    private void autoFocus() {
        if (getCamera() == null) return;
        try {
            String mode = getCamera().getParameters().getFocusMode();
            if (mode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || mode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
                getCamera().autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        processingLayout.setVisibility(View.INVISIBLE);
                        myProgressBar.stop();
                        imgFocus.setImageResource(success ? R.drawable.focus_succeed : R.drawable.focus_failed);
                        focusHandler.postDelayed(focusRunnable, 1000);
                    }
                });
                // Cleared right after the call, not in the callback, so the next timer tick does
                // not start a second autoFocus while this one is running.
                needFocus = false;
            } else {
                processingLayout.setVisibility(View.INVISIBLE);
                myProgressBar.stop();
            }
        } catch (Exception e) {
            processingLayout.setVisibility(View.INVISIBLE);
            myProgressBar.stop();
            e.printStackTrace();
        }
    }

    /**
     * Switches to AUTO focus with one focus area at the tap and centres the focus ring on the raw
     * touch point. It then calls needFocus, so the timer runs the actual autofocus about a second
     * later. A camera reporting zero focus areas gets no area and no ring, but needFocus still
     * runs.
     */
    private void touchFocus(Rect touchRect, Point touchPoint) {
        if (getCamera() == null) return;
        try {
            focusHandler.removeCallbacks(focusRunnable);
            imgFocus.setImageResource(R.drawable.focus);
            Camera.Parameters parameters = getCamera().getParameters();
            if (parameters.getMaxNumFocusAreas() != 0) {
                // Camera focus areas use a -1000..1000 coordinate space
                Rect rect = new Rect();
                // Each edge maps view pixels linearly with integer arithmetic: on a 1080 px wide
                // view, x = 270 gives 270*2000/1080 - 1000 = -500.
                rect.set((touchRect.left * 2000 / mGPUImageView.getWidth()) - 1000,
                        touchRect.top * 2000 / mGPUImageView.getHeight() - 1000,
                        touchRect.right * 2000 / mGPUImageView.getWidth() - 1000,
                        touchRect.bottom * 2000 / mGPUImageView.getHeight() - 1000);
                ArrayList<Camera.Area> meteringAreas = new ArrayList<>();
                // One area at weight 1000, the top of Camera.Area's 1..1000 weight range.
                meteringAreas.add(new Camera.Area(rect, 1000));

                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                parameters.setFocusAreas(meteringAreas);

                getCamera().setParameters(parameters);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The margins offset the ring by half its size, so its centre lands on the raw
                // touch point.
                layoutParams.setMargins(touchPoint.x - imgFocus.getWidth() / 2,
                        touchPoint.y - imgFocus.getHeight() / 2, 0, 0);
                imgFocus.setVisibility(View.VISIBLE);
                imgFocus.setLayoutParams(layoutParams);
            }
        } catch (Exception e) {
            // On error the ring shows the failure image and hides after 1000 ms. needFocus below
            // still runs, so autofocus is attempted anyway.
            e.printStackTrace();
            imgFocus.setImageResource(R.drawable.focus_failed);
            focusHandler.postDelayed(focusRunnable, 1000);
        }
        needFocus();
    }


    /**
     * Reads the default display's pixel size. It is called only from onCreate, so the values are
     * fixed for the life of the activity instance.
     */
    public void initScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * Returns true only when storage write is granted. Otherwise it sends a request with code 100
     * and returns false, leaving the retry to onRequestPermissionsResult.
     */
    private boolean checkPermissionsForCapture() {
        int writeExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeExternalStorage != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            return false;
        } else return true;
    }

    /**
     * Needs both storage write and audio recording. A missing permission triggers one request for
     * both, with code 200.
     */
    private boolean checkPermissionsForRecord() {
        int permissionWriteStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionRecordAudio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

        if (permissionWriteStorage != PackageManager.PERMISSION_GRANTED
                || permissionRecordAudio != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO}, 200);
            return false;
        } else return true;
    }

    /**
     * A request counts as granted only if every result is granted, so an empty results array is a
     * refusal. On a grant, the original action is retried after 1000 ms once a GPUImageView
     * exists. On a refusal, layInfo shows which permission is needed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        switch (requestCode) {
            case 100:
                if (granted)
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null) capture();
                        }
                    }, 1000);
                else {
                    txtInfo.setText(getString(R.string.capture_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
            case 200:
                if (granted)
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null) toggleRecording();
                        }
                    }, 1000);
                else {
                    txtInfo.setText(getString(R.string.record_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Hides the info panel and opens this app's details page in system settings, where refused
     * permissions can be granted by hand.
     */
    public void btnTurnOn_Click(View view) {
        layInfo.setVisibility(View.GONE);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Back first closes the permission info panel if it is showing, and leaves the activity only
     * when the panel is hidden.
     */
    @Override
    public void onBackPressed() {
        if (layInfo.getVisibility() == View.VISIBLE) {
            layInfo.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }
}
