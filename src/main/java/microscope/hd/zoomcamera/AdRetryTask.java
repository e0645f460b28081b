/*
 * Runnable that AdStatusListener posts after a failed ad load, keeping a reference to that
 * listener.
 */
package microscope.hd.zoomcamera;

class AdRetryTask implements Runnable {
    private final AdStatusListener listener;

    AdRetryTask(AdStatusListener adStatusListener) {
        listener = adStatusListener;
    }

    @Override
    public void run() {
        listener.activity.ads.forOnCreate();
    }
}
