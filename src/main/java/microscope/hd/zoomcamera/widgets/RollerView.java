package microscope.hd.zoomcamera.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The zoom roller: evenly spaced vertical ridges that setStep moves sideways by the dragged
 * distance, so the roller seems to turn under the finger.
 */
public class RollerView extends View {
    private static final float RIDGE_SPACING = 20;
    private final Paint paint = new Paint();
    private float offset;

    public RollerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(2);
    }

    /**
     * Moves the ridges by step pixels; the offset wraps at the ridge spacing.
     */
    public void setStep(float step) {
        offset = ((offset + step) % RIDGE_SPACING + RIDGE_SPACING) % RIDGE_SPACING;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (float x = offset; x < getWidth(); x += RIDGE_SPACING) {
            canvas.drawLine(x, 0, x, getHeight(), paint);
        }
    }
}
