/*
 * Draws a 270-degree white arc inset 4 px from the edges. While animating, each frame moves the
 * start angle on by 10 degrees and schedules the next frame 30 ms later, so one turn is 36 frames,
 * about 1.1 s. stop only clears the flag, so the arc freezes after the frame already queued.
 */
package microscope.hd.zoomcamera.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * "Processing" indicator: an arc that turns while started and stands still once stopped.
 */
public class MyProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean animating;
    private float angle;

    public MyProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    public void start() {
        animating = true;
        invalidate();
    }

    public void stop() {
        animating = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(4, 4, getWidth() - 4, getHeight() - 4);
        canvas.drawArc(bounds, angle, 270, false, paint);
        if (animating) {
            // The modulo keeps the start angle in the range 0 to 350.
            angle = (angle + 10) % 360;
            postInvalidateDelayed(30);
        }
    }
}
