/*
 * Ad listener tied to a MainActivity. When an ad fails to load, it posts an AdRetryTask on a
 * Handler ten seconds later; onAdLoaded only calls the base class.
 */
package microscope.hd.zoomcamera;

import android.os.Handler;

import com.google.android.gms.ads.AdListener;

class AdStatusListener extends AdListener {
    final MainActivity activity;

    AdStatusListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        new Handler().postDelayed(new AdRetryTask(this), 10000);
    }
}
