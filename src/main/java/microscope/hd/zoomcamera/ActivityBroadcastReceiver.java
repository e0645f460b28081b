/*
 * Broadcast receiver constructed with the MainActivity it belongs to, held in a final field for
 * the receiver's whole lifetime.
 */
package microscope.hd.zoomcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ActivityBroadcastReceiver extends BroadcastReceiver {
    private final MainActivity activity;

    ActivityBroadcastReceiver(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.ads.displayInterstitial();
    }
}
