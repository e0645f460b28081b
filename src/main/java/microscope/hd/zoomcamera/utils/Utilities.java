/*
 * Formatting and unit helpers. Latitude and longitude are turned into degree, minute and second
 * strings with a hemisphere letter. Sizes are converted between dp, sp and pixels using the
 * display metrics.
 */
package microscope.hd.zoomcamera.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class Utilities {

    public static String convertLatitudeToDMS(double latitude) {
        // Exactly zero returns a fixed string with no hemisphere letter.
        if (latitude == 0) {
            return "00°00'00''";
        }

        double absLatitude = latitude;
        if (latitude < 0) {
            absLatitude = -1*latitude;
        }

        // Each part is truncated, not rounded. For -33.75: degrees 33, minutes 0.75 * 60 = 45,
        // seconds 0, giving 33°45'0" S.
        int degrees = (int) absLatitude;
        double minutesVal = Math.abs (absLatitude - degrees);
        minutesVal *= 60;

        int min = (int) minutesVal;
        double secondsVal = Math.abs(minutesVal - min);
        secondsVal *= 60;

        int sec = (int) secondsVal;

        String northSouthPole;

        if (latitude < 0) {
            northSouthPole = "%d°%d'%d\" S";
        } else {
            northSouthPole = "%d°%d'%d\" N";
        }

        return String.format(northSouthPole, degrees, min, sec);
    }

    public static String convertLongitudeToDMS(double longtitude) {
        if (longtitude == 0) {
            return "00°00'00''";
        }

        double absLongtitude = longtitude;
        if (longtitude < 0) {
            absLongtitude = -1*longtitude;
        }

        // Same steps as latitude; for 12.5 it gives 12°30'0" E.
        int degrees = (int) absLongtitude;
        double minutesVal = Math.abs (absLongtitude - degrees);
        minutesVal *= 60;

        int min = (int) minutesVal;
        double secondsVal = Math.abs(minutesVal - min);
        secondsVal *= 60;

        int sec = (int) secondsVal;

        String eastWestPole;

        if (longtitude < 0) {
            eastWestPole = "%d°%d'%d\" W";
        } else {
            eastWestPole = "%d°%d'%d\" E";
        }

        return String.format(eastWestPole, degrees, min, sec);
    }

    public static int dpToPx(float dp) {
        // Uses the system display density and truncates; at density 2.0, 10.5dp gives 21px.
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * scale);
    }

    public static int spToPx(Context context, float sp) {
        // Sp conversion uses the context's metrics, which include the user's font scale.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static float pxToDp(int pixel) {
        // Inverse of dpToPx, kept as a float; 21px at density 2.0 gives 10.5dp.
        return pixel / Resources.getSystem().getDisplayMetrics().density;
    }
}
