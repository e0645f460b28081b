/*
 * With CAMERA granted and one back camera registered, the launcher forwards straight to
 * MainActivity and finishes. The test then builds MainActivity from the forwarded intent, prints a
 * text snapshot of its controls to standard output and checks the starting zoom label.
 */
package microscope.hd.zoomcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * The app's start in its host: the launcher with the camera permission granted and a back camera,
 * on to the main screen, whose controls are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherOpensMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // The grant comes before the launcher is created, so it skips the request and forwards at
        // once.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // The camera must be registered before MainActivity opens it; id 0 is a back camera turned
        // 90 degrees.
        ShadowCamera.addCameraInfo(0, back);

        PermissionsActivity launcher = Robolectric.setupActivity(PermissionsActivity.class);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // Building from the forwarded intent passes on whatever extras the launcher put in it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        StringBuilder screen = new StringBuilder("Main screen:\n");
        screen.append("  zoom label: ").append(((TextView) main.findViewById(R.id.txtZoom)).getText()).append('\n');
        for (int id : new int[]{R.id.focusButton, R.id.compassButton, R.id.eclipseButton}) {
            screen.append("  toggle: ").append(((ToggleButton) main.findViewById(id)).getText()).append('\n');
        }
        String[] names = {"standard", "red", "green", "yellow"};
        int[] lights = {R.id.standardLight, R.id.redLight, R.id.greenLight, R.id.yellowLight};
        for (int i = 0; i < 4; i++) {
            // The shown drawable's resource id is mapped to its entry name, and a name ending in
            // "_on" prints the light as on.
            int res = shadowOf(((android.widget.ImageView) main.findViewById(lights[i])).getDrawable()).getCreatedFromResId();
            screen.append("  ").append(names[i]).append(" light: ")
                    .append(main.getResources().getResourceEntryName(res).endsWith("_on") ? "on" : "off").append('\n');
        }
        System.out.print(screen);
        // Zoom 1 is shown with a leading space and three decimals.
        assertEquals(" 1.000 X ZOOM", ((TextView) main.findViewById(R.id.txtZoom)).getText().toString());
    }
}
