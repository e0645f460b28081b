/*
 * Opens one gallery entry full screen. The position from the launching intent is turned into a
 * path by the shared FileManager, and isPhoto decides which of the two views stays visible. The
 * back key returns that same position before finishing with the shared-element transition. The
 * gallery test hands this result to onActivityReenter to scroll its grid back.
 */
package microscope.hd.zoomcamera;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;

import microscope.hd.zoomcamera.utils.FileManager;

/**
 * Shows the file at the "pos" extra: a photo through Glide, or a video played in place. On
 * closing it reports that position back as "newPosition" for the gallery's return transition.
 */
public class PhotoViewActivity extends AppCompatActivity {

    /**
     * Index into FileManager's list. It is read once in onCreate and sent back unchanged on back.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, or the framework throws;
        // the fullscreen flags hide the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photo_view);

        // When the extra is missing, this falls back to 0, the first file.
        position = getIntent().getIntExtra("pos", 0);
        ImageView imgPhoto = findViewById(R.id.imgPhoto);
        VideoView videoView = findViewById(R.id.videoView);
        String path = FileManager.getInstance().getPath(position);
        // Anything isPhoto rejects is treated as video and played from the plain path; the view
        // that is not used is hidden.
        if (FileManager.isPhoto(path)) {
            videoView.setVisibility(View.GONE);
            Glide.with(this).load(FileManager.getInstance().getUriForPosition(position)).into(imgPhoto);
        } else {
            imgPhoto.setVisibility(View.GONE);
            videoView.setVideoPath(path);
            videoView.start();
        }
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra("newPosition", position);
        setResult(RESULT_OK, data);
        // Finishing after the transition lets the shared image animate back into its grid cell.
        supportFinishAfterTransition();
    }
}
