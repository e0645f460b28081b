/*
 * Wraps the legacy android.hardware.Camera API for a GPUImageView preview. openCamera opens the
 * camera at currentCameraId, turns on continuous picture focus and any white balance remembered
 * for that id, works out the display orientation, and hands the camera to the view's GPUImage.
 * setGpuImageView must be called before openCamera, because openCamera uses the view. restoreState
 * should run before openCamera so the saved camera id and white balances take effect, and
 * saveState writes them back through UserDefaults.
 */
package microscope.hd.zoomcamera.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

@SuppressWarnings("deprecation")
public class CameraLoader {
	
	/**
	 * White balance mode per camera id; an empty or missing entry means openCamera leaves the
	 * device default, and only ids 0 and 1 are persisted.
	 */
	private final HashMap<Integer, String> currentWhiteBalances = new HashMap<>();

	private Activity activity;

	/**
	 * Read once in the constructor; switchCamera uses it as the modulus for cycling ids.
	 */
	public final int NumberOfCameras;
	/**
	 * Starts at 0 until restoreState loads a saved id.
	 */
	private int currentCameraId;
	
	private Camera camera;
	private GPUImageView gpuImageView;

	public CameraLoader(Activity activity) {
		this.activity = activity;
		NumberOfCameras = Camera.getNumberOfCameras();
	}

	public void setGpuImageView(GPUImageView gpuImageView) {
		this.gpuImageView = gpuImageView;
	}

	public Camera getCamera() {
		return camera;
	}

	/**
	 * The preview callback is cleared before release so no more frames are delivered, and each
	 * step has its own try so release still runs if clearing fails. Nulling the field makes
	 * getCamera return null and the support checks return false.
	 */
	public void releaseCamera() {
		if (camera != null) {
			try {
				camera.setPreviewCallback(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				camera.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			camera = null;
		}
	}

	public void switchCamera() {
		if (NumberOfCameras > 1) {
			releaseCamera();
			// With two cameras, id 1 becomes (1 + 1) % 2 = 0, so repeated calls alternate.
			currentCameraId = (currentCameraId + 1) % NumberOfCameras;
			openCamera();
		}
	}

	/**
	 * If the open fails, a toast is shown and the method returns before any parameters or preview
	 * setup are touched.
	 */
	public void openCamera() {
		try {
			this.camera = Camera.open(currentCameraId);
		} catch (Exception e) {
			Toast.makeText(activity, "Unable to open the camera", Toast.LENGTH_LONG).show();
			return;
		}

		Camera.Parameters parameters = this.camera.getParameters();

		//set continuous focus mode
		List<String> supportedFocusModes = parameters.getSupportedFocusModes();
		if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}

		// supportWhiteBalance reads this.camera, so this check only works after the open above has
		// succeeded.
		if (supportWhiteBalance() && currentWhiteBalances.get(currentCameraId) != null && !currentWhiteBalances.get(currentCameraId).isEmpty()) {
			parameters.setWhiteBalance(currentWhiteBalances.get(currentCameraId));
		}

		// Parameters are applied before the camera is handed to GPUImage, so the preview starts
		// with them.
		this.camera.setParameters(parameters);

		int orientation = getCameraDisplayOrientation(activity, currentCameraId);

		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(currentCameraId, cameraInfo);

		// Front camera images are mirrored for display, so only those are flipped horizontally.
		boolean flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		gpuImageView.getGPUImage().setUpCamera(this.camera, orientation, flipHorizontal, false);
	}

	/**
	 * Combines the sensor's mounting angle with the screen rotation. For a back camera at 90 with
	 * the screen at 90, (90 - 90 + 360) % 360 = 0. For a front camera at 270 with the screen at
	 * 90, (270 + 90) % 360 = 0. Adding 360 keeps the back camera result non-negative.
	 */
	public int getCameraDisplayOrientation(Activity activity, int cameraId) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_0: degrees = 0; break;
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}

		int result;

		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, cameraInfo);
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (cameraInfo.orientation + degrees) % 360;
		} else {
			result = (cameraInfo.orientation - degrees + 360) % 360;
		}

		return result;
	}

	/**
	 * Selects continuous video focus when the device offers it and clears focus areas on devices
	 * that support any. A failure is only printed, so the previous settings stay.
	 */
	public void changeToVideo() {
		try {
			Camera.Parameters mParameters = this.camera.getParameters();
			List<String> mSupportedFocusModes = mParameters.getSupportedFocusModes();
			if (mSupportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
			if (mParameters.getMaxNumFocusAreas() > 0) {
				mParameters.setFocusAreas(null);
			}
			this.camera.setParameters(mParameters);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirror of changeToVideo that restores continuous picture focus.
	 */
	public void changeToPhoto() {
		try {
			Camera.Parameters mParameters = this.camera.getParameters();
			List<String> mSupportedFocusModes = mParameters.getSupportedFocusModes();
			if (mSupportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}
			if (mParameters.getMaxNumFocusAreas() > 0) {
				mParameters.setFocusAreas(null);
			}
			this.camera.setParameters(mParameters);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean supportWhiteBalance() {
		if (this.camera != null) {
			try {
				Camera.Parameters parameters = this.camera.getParameters();
				List<String> allWhiteBalanceModes = parameters.getSupportedWhiteBalance();
				return allWhiteBalanceModes != null && allWhiteBalanceModes.size() > 0;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	public boolean supportExposure() {
		if (this.camera != null) {
			try {
				Camera.Parameters parameters = this.camera.getParameters();
				// Exposure is reported as supported only when both the minimum and maximum
				// compensation are nonzero.
				return parameters.getMinExposureCompensation() != 0 && parameters.getMaxExposureCompensation() != 0;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/**
	 * A null white balance is skipped by UserDefaults.putString, so that key keeps whatever it
	 * held before.
	 */
	public void saveState(Context context) {
		UserDefaults.putString(context, "currentWhiteBalanceCam0", currentWhiteBalances.get(0));
		UserDefaults.putString(context, "currentWhiteBalanceCam1", currentWhiteBalances.get(1));
		UserDefaults.putInt(context, "currentCameraId", currentCameraId);
	}

	/**
	 * Missing keys load as an empty white balance and camera id 0.
	 */
	public void restoreState(Context context) {
		currentWhiteBalances.put(0, UserDefaults.getString(context, "currentWhiteBalanceCam0", ""));
		currentWhiteBalances.put(1, UserDefaults.getString(context, "currentWhiteBalanceCam1", ""));
		currentCameraId = UserDefaults.getInt(context, "currentCameraId", 0);
	}
}
