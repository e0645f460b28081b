package microscope.hd.zoomcamera;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for classes that have none of their own, and names the local
 * broadcast that asks MainActivity to show its interstitial.
 */
public class NVApplication extends Application {
    public static final String SHOW_AD = "microscope.hd.zoomcamera.SHOW_AD";

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
