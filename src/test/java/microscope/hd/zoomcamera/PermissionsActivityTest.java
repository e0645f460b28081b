/*
 * Robolectric tests of the camera-permission screen. Creating it requests CAMERA; a denied or
 * empty answer keeps it open with the info layout shown, and that layout's button opens this app's
 * system settings page. A main screen started without the permission sends control back to this
 * screen and finishes itself.
 */
package microscope.hd.zoomcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    @Test
    public void refusedCameraShowsInfoWhoseButtonOpensAppSettings() {
        PermissionsActivity activity = Robolectric.setupActivity(PermissionsActivity.class);
        // Nothing is granted here, so creating the activity must ask for CAMERA, and the shadow
        // records that request.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The result callback is called directly with code 100, as if the system dialog had
        // returned a refusal.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        ViewGroup layInfo = activity.findViewById(R.id.layInfo);
        assertEquals(View.VISIBLE, layInfo.getVisibility());
        assertFalse(activity.isFinishing());

        // Child index 1 of layInfo is taken to be the settings button, so reordering that layout
        // breaks this test.
        layInfo.getChildAt(1).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getData().toString());
    }

    @Test
    public void emptyResultCountsAsRefused() {
        PermissionsActivity activity = Robolectric.setupActivity(PermissionsActivity.class);
        // Empty arrays mean a request that came back with no answer, and the activity must treat
        // that as a refusal.
        activity.onRequestPermissionsResult(100, new String[0], new int[0]);
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layInfo).getVisibility());
    }

    @Test
    public void mainScreenWithoutCameraPermissionReturnsHere() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // No permission is granted, so MainActivity's first start must hand over to
        // PermissionsActivity and close.
        assertEquals(PermissionsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
