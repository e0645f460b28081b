package microscope.hd.zoomcamera.adsandsplash;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * One interstitial ad for an activity: forOnCreate loads it, displayInterstitial shows it once it
 * has loaded.
 */
public class ads {
    private final Activity activity;
    private InterstitialAd interstitial;
    private AdListener adListener;

    public ads(Activity activity) {
        this.activity = activity;
    }

    /**
     * Handed to every interstitial that forOnCreate loads from then on.
     */
    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void forOnCreate() {
        interstitial = new InterstitialAd(activity);
        interstitial.setAdListener(adListener);
        interstitial.loadAd(new AdRequest.Builder().build());
    }

    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }
}
