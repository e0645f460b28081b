/*
 * Keeps the user here until the camera permission is granted, then moves on to MainActivity.
 * onResume either proceeds or asks once. A refusal reveals an info panel whose button opens the
 * app's system settings page, and coming back from there runs the onResume check again.
 * callMainActivity starts MainActivity after FileManager sets up its photo paths, then closes this
 * screen.
 */
package microscope.hd.zoomcamera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import microscope.hd.zoomcamera.utils.FileManager;

public class PermissionsActivity extends AppCompatActivity {

    private View layInfo;
    /**
     * mainActivityStarted stops a second launch when both onResume and the permission result grant
     * access. askedForPermissions stops onResume, which runs again after the dialog closes, from
     * asking in a loop.
     */
    private boolean mainActivityStarted, askedForPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        layInfo = findViewById(R.id.layInfo);
    }

    /**
     * Opens this app's details page in system settings so the user can grant the permission by
     * hand.
     */
    public void btnTurnOn_Click(View view) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            callMainActivity();
        } else if (!askedForPermissions) {
            askedForPermissions = true;
            // Request code 100 is the one onRequestPermissionsResult checks for.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 100);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            // An empty result, as when the request is cancelled, counts as refused.
            boolean cameraGranted = grantResults.length > 0;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    cameraGranted = false;
                    break;
                }
            }
            if (cameraGranted) {
                callMainActivity();
            } else {
                layInfo.setVisibility(View.VISIBLE);
            }
        }
    }

    private void callMainActivity() {
        if (!mainActivityStarted) {
            mainActivityStarted = true;
            // Photo paths are set up before MainActivity starts.
            FileManager.getInstance().initPhotosPaths();
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();
        }
    }
}
