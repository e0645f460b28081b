/*
 * Robolectric tests for the gallery grid and the photo viewer. They run on real empty files in the
 * public Pictures folder, which the shared FileManager re-scans. Helpers create files, find an
 * index by file name, drain the main looper, and poll until Glide's background decode reaches an
 * ImageView. The tests cover video badges and lengths, the banner log, column counts per
 * orientation, the shared-element round trip from grid to viewer and back, and video playback in
 * the viewer.
 */
package microscope.hd.zoomcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SharedElementCallback;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import microscope.hd.zoomcamera.utils.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /**
     * The same instance the activities read; files refreshes it after creating files.
     */
    private final FileManager fm = FileManager.getInstance();

    /** Creates the files in Pictures/<folder_name> and re-reads the shared FileManager. */
    private File files(String... names) throws Exception {
        // The folder name comes from the app's own string resource, so the paths line up with what
        // FileManager lists.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                RuntimeEnvironment.getApplication().getString(R.string.folder_name));
        dir.mkdirs();
        for (String name : names) {
            // Empty files are enough here. createNewFile leaves a file that already exists alone.
            new File(dir, name).createNewFile();
        }
        // Without this re-scan, getFilesCount and getPath would not include the new files.
        fm.initPhotosPaths();
        return dir;
    }

    private int indexOf(String name) {
        for (int i = 0; i < fm.getFilesCount(); i++) {
            // Matching the suffix with its leading '/' stops "a.jpg" from matching a name like
            // "ba.jpg". The method returns -1 when no file matches.
            if (fm.getPath(i).endsWith("/" + name)) return i;
        }
        return -1;
    }

    private static void settle() {
        // Runs the main-looper tasks that fall due within one simulated second, including delayed
        // posts queued by setup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Glide decodes on its own threads and posts the picture to the main looper. */
    static void awaitPicture(ImageView img) throws InterruptedException {
        // Up to 100 tries of 50 ms, about 5 s of real time. The decode runs on real threads that
        // simulated time cannot hurry, and each idle delivers whatever they have posted.
        for (int i = 0; i < 100 && img.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(img.getDrawable());
    }

    private static GridLayoutManager grid(Activity a) {
        return (GridLayoutManager) ((RecyclerView) a.findViewById(R.id.recView)).getLayoutManager();
    }

    @Test
    public void gridMarksVideosWithLengthLoadsBannerAndCloses() throws Exception {
        files("a.jpg", "b.mp4");
        // The metadata must be registered under the same URI the adapter reads, so it is built
        // from getUriForPosition.
        Uri video = Uri.parse(fm.getUriForPosition(indexOf("b.mp4")));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), video),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");
        GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        settle();
        // Portrait expects three columns.
        assertEquals(3, grid(a).getSpanCount());
        View photo = grid(a).findViewByPosition(indexOf("a.jpg"));
        View movie = grid(a).findViewByPosition(indexOf("b.mp4"));
        // For a photo, both the video icon and the length label are hidden.
        assertEquals(View.GONE, photo.findViewById(R.id.iconVideo).getVisibility());
        assertEquals(View.GONE, photo.findViewById(R.id.txtLength).getVisibility());
        awaitPicture(photo.findViewById(R.id.img));
        assertEquals(View.VISIBLE, movie.findViewById(R.id.iconVideo).getVisibility());
        assertEquals("01:02:05", ((TextView) movie.findViewById(R.id.txtLength)).getText().toString());
        // The banner load is observed only through log lines tagged Ads.
        assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(l -> l.msg.equals("banner loaded")));
        a.findViewById(R.id.btnClose).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    @Config(qualifiers = "land")
    public void rotatedDisplayShowsFiveColumns() throws Exception {
        files("a.jpg");
        GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // The land qualifier must give five columns straight after setup.
        assertEquals(5, grid(a).getSpanCount());
    }

    @Test
    public void tappedPhotoOpensViewerWhoseResultScrollsGalleryBack() throws Exception {
        // Thirty files make the later scroll to position 29 move the first visible position past
        // 1.
        String[] names = new String[30];
        for (int i = 0; i < names.length; i++) names[i] = i + ".jpg";
        files(names);
        ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class).setup();
        GalleryActivity a = gallery.get();
        grid(a).scrollToPosition(0);
        settle();
        // Clicking position 1 must start the viewer for a result, with pos 1 and one shared
        // element named "photo".
        grid(a).findViewByPosition(1).findViewById(R.id.img).performClick();
        ShadowActivity.IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PhotoViewActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(1, open.intent.getIntExtra("pos", -1));
        // The transition info sits under a framework-internal key, and its names are read by
        // reflection.
        Object transition = open.options.get("android:activity.sceneTransitionInfo");
        assertEquals(Collections.singletonList("photo"), ReflectionHelpers.getField(transition, "mSharedElementNames"));
        // As the host does while the viewer covers the gallery; this ends the exit transition.
        gallery.pause().stop();

        // Building the viewer from the captured intent carries pos 1 into it; 1.jpg is a photo, so
        // the video view must be gone.
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, open.intent).setup().get();
        assertEquals(View.GONE, viewer.findViewById(R.id.videoView).getVisibility());
        awaitPicture(viewer.findViewById(R.id.imgPhoto));
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());

        // Scrolling away first gives the re-enter step a scroll to undo.
        grid(a).scrollToPosition(29);
        settle();
        assertTrue(grid(a).findFirstVisibleItemPosition() > 1);
        // The viewer's result carries newPosition 1. After restart and resume, the first visible
        // position must be 0, which is the row holding index 1 in a three-column grid.
        a.onActivityReenter(Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        gallery.restart().resume();
        settle();
        assertEquals(0, grid(a).findFirstVisibleItemPosition());
        Map<String, View> shared = new HashMap<>();
        // The activity's private exit callback must map "photo" to the cell now at position 1, so
        // the image returns to the right place.
        SharedElementCallback exit = ReflectionHelpers.getField(a, "mExitTransitionListener");
        exit.onMapSharedElements(new ArrayList<>(Collections.singletonList("photo")), shared);
        assertSame(grid(a).findViewByPosition(1), shared.get("photo"));
    }

    @Test
    public void viewerPlaysVideoInPlaceOfPhoto() throws Exception {
        // b.mp4 becomes entry 1 after a.jpg, so the viewer opened at pos 1 gets the video.
        fm.addVideo(new File(files("a.jpg"), "b.mp4"));
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class,
                new Intent().putExtra("pos", 1)).setup().get();
        assertEquals(View.GONE, viewer.findViewById(R.id.imgPhoto).getVisibility());
        ShadowVideoView video = shadowOf((VideoView) viewer.findViewById(R.id.videoView));
        assertEquals(fm.getPath(1), video.getVideoPath());
        // The viewer must start playback itself, not just set the path.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        viewer.onBackPressed();
        // Back returns the position unchanged as newPosition.
        assertEquals(1, shadowOf(viewer).getResultIntent().getIntExtra("newPosition", -1));
    }
}
