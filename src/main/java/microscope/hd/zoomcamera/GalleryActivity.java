/*
 * Shows the app's media files in a scrolling grid and opens one in PhotoViewActivity on tap. It
 * has 3 columns in portrait and 5 when the display is rotated 90 or 270 degrees, and each cell is
 * a square sized from the screen width. Each cell loads its entry from FileManager with Glide.
 * Entries not ending in "jpg" or "png" are treated as video and get a duration label read through
 * one shared MediaMetadataRetriever, which onDestroy releases. Scroll position survives recreation
 * through saved state, and the viewer's returned position lets the exit shared-element callback
 * point the "photo" transition at the right cell.
 */
package microscope.hd.zoomcamera;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.SharedElementCallback;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import microscope.hd.zoomcamera.adsandsplash.ads;
import microscope.hd.zoomcamera.utils.FileManager;
import microscope.hd.zoomcamera.utils.GridSpacingItemDecoration;

public class GalleryActivity extends AppCompatActivity {

    private GridLayoutManager manager;
    private GalleryAdapter adapter;

    /**
     * -1 means no scroll position is known yet; the value comes from saved state, or onResume
     * fills it in on a first visit. screenWidth must be set before any view holder is built.
     */
    private int lastFirstVisiblePosition = -1, screenWidth;
    /**
     * Position handed back by the viewer, waiting for the exit transition; -1 means none is
     * pending.
     */
    private int newSharedPos = -1;
    private static String LASTPOS = "lastPos";
    private int spanCount = 3;

    /**
     * Every video bind reuses this one retriever in turn, so its data source is replaced on each
     * call.
     */
    private MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    ads ads;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_gallery);

        // Called before the adapter exists because RegularViewHolder divides screenWidth by
        // spanCount.
        initScreenWidth();
        ads = new ads(this);
        ads.forOnCreate();
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ads.displayInterstitial();
                finish();
            }
        });

        if (savedInstanceState != null)
            lastFirstVisiblePosition = savedInstanceState.getInt(LASTPOS, -1);

        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        spanCount = 3;
        int rotation = d.getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
            spanCount = 5;

        RecyclerView recView = findViewById(R.id.recView);
        recView.setHasFixedSize(true);
        recView.setLayoutManager(manager = new GridLayoutManager(this, spanCount));
        recView.setAdapter(adapter = new GalleryAdapter());
        recView.addItemDecoration(new GridSpacingItemDecoration(spanCount, 10, false));

        // Restores the position written by onSaveInstanceState; on a fresh start onResume chooses
        // the position instead.
        manager.scrollToPosition(lastFirstVisiblePosition);

        // When the viewer reports a different item, this swaps the "photo" shared element for that
        // item's grid cell, so the return animation lands on the right cell. Resetting the value
        // to -1 lets later transitions keep the default mapping.
        setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                if (newSharedPos > -1) {
                    View newSharedView = manager.findViewByPosition(newSharedPos);
                    sharedElements.put("photo", newSharedView);
                    newSharedPos = -1;
                }
            }
        });

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds everything on each return so files added or removed while away show up.
        adapter.notifyDataSetChanged();
        if (lastFirstVisiblePosition == -1) {
            // On a first visit, starts near the end of the list, for example 20 files gives
            // position 17.
            lastFirstVisiblePosition = FileManager.getInstance().getFilesCount() - 3;
            manager.scrollToPosition(lastFirstVisiblePosition);
        }
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        // The scroll runs before the exit callback maps elements, so the returned cell has a view
        // for findViewByPosition. The current position is kept when the extra is absent.
        newSharedPos = data.getIntExtra("newPosition", lastFirstVisiblePosition);
        manager.scrollToPosition(newSharedPos);
    }

    public void initScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the first fully visible item, so recreation shows the same top row.
        lastFirstVisiblePosition = manager.findFirstCompletelyVisibleItemPosition();
        outState.putInt(LASTPOS, lastFirstVisiblePosition);
    }

    /**
     * Left empty so the back key does nothing; the close button, which also shows an interstitial,
     * is the way out.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View v = inflater.inflate(R.layout.item_gallery, viewGroup, false);
            return new RegularViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {
            // The cast holds because onCreateViewHolder only ever creates RegularViewHolder.
            final RegularViewHolder holder = (RegularViewHolder) viewHolder;
            final String uri = FileManager.getInstance().getUriForPosition(i);
            Glide.with(GalleryActivity.this).load(uri).into(holder.img);
            // The media type is judged only by the ending of the URI string, so other extensions
            // get the video badge.
            if (uri.endsWith("jpg") || uri.endsWith("png")) {
                holder.iconVideo.setVisibility(View.GONE);
                holder.txtLength.setVisibility(View.GONE);
            } else {
                holder.iconVideo.setVisibility(View.VISIBLE);
                holder.txtLength.setVisibility(View.VISIBLE);
                try {
                    Uri videoUri = Uri.parse(uri);
                    retriever.setDataSource(NVApplication.getContext(), videoUri);
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    holder.txtLength.setText("00:00");
                    // Duration arrives in milliseconds. For example, 3725000 becomes 3725 seconds,
                    // then 1 hour with 125 left, then 2 minutes and 5 seconds, shown as
                    // "01:02:05".
                    long millisec = Long.parseLong(duration);
                    millisec = millisec / 1000;
                    long hours = millisec / 3600;
                    millisec -= hours * 3600;
                    long mins = millisec / 60;
                    millisec -= mins * 60;
                    String hoursString = String.valueOf(hours);
                    // Pads single-digit parts with a leading zero; larger values are printed as
                    // they are.
                    if (hours < 10)
                        hoursString = String.format(Locale.US, "0%d", hours);
                    String minsString = String.valueOf(mins);
                    if (mins < 10)
                        minsString = String.format(Locale.US, "0%d", mins);
                    String secsString = String.valueOf(millisec);
                    if (millisec < 10)
                        secsString = String.format(Locale.US, "0%d", millisec);
                    // The hours field is dropped when zero, so 65000 ms shows "01:05".
                    if (hours == 0)
                        holder.txtLength.setText(minsString + ":" + secsString);
                    else
                        holder.txtLength.setText(hoursString + ":" + minsString + ":" + secsString);
                } catch (Exception e) {
                    // Any failure, such as a null duration or an unreadable source, falls back to
                    // "00:00".
                    holder.txtLength.setText("00:00");
                    e.printStackTrace();
                }
            }
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(GalleryActivity.this, PhotoViewActivity.class);
                    // Reads the position at click time instead of capturing i, so the value
                    // matches the adapter's current order.
                    intent.putExtra("pos", viewHolder.getAdapterPosition());
                    startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(GalleryActivity.this, view, "photo").toBundle());
                }
            });
        }

        @Override
        public int getItemCount() {
            return FileManager.getInstance().getFilesCount();
        }

        private class RegularViewHolder extends RecyclerView.ViewHolder {
            ImageView img, iconVideo;
            TextView txtLength;

            RegularViewHolder(View itemView) {
                super(itemView);
                img = itemView.findViewById(R.id.img);
                iconVideo = itemView.findViewById(R.id.iconVideo);
                txtLength = itemView.findViewById(R.id.txtLength);
                // Square cell: a 1080-pixel width with 3 columns gives 360 by 360.
                img.getLayoutParams().width = screenWidth / spanCount;
                img.getLayoutParams().height = img.getLayoutParams().width;
            }

        }
    }
}
