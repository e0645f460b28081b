/*
 * Caches asset typefaces by file name under a lock on the map, so concurrent callers share one
 * instance per name. If createFromAsset throws, nothing is stored.
 */
package microscope.hd.zoomcamera.widgets;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces made from assets, each made once and kept by asset name.
 */
public class Typefaces {
    private static final HashMap<String, Typeface> cache = new HashMap<>();

    public static Typeface get(Context context, String name) {
        synchronized (cache) {
            Typeface typeface = cache.get(name);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), name);
                cache.put(name, typeface);
            }
            return typeface;
        }
    }
}
