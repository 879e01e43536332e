/*
 * A layout whose children are all drawn turned by an angle the user drags. The touch listener set
 * up at construction sends every event to handleTouch. handleTouch keeps the running total in
 * rotationAngle and the last raw finger angle in lastAngle. dispatchDraw rotates the canvas by
 * that total around the centre, so every child turns together. The listener is optional, and
 * reset() also zeroes the total from outside.
 */
package kr.dorsania.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * The alarm screen's handle. Dragging around the center turns it; the listener gets the angle
 * turned since the finger went down, clockwise positive, in degrees, and beyond one turn. It
 * ignores touches while disabled, and springs back when let go within a quarter turn.
 */
public class SnoozeImageView extends RelativeLayout {
    private float rotationAngle;
    private double lastAngle;
    private SnoozeImageViewTouchListener touchListener;

    public SnoozeImageView(Context context) {
        super(context);
        init();
    }

    public SnoozeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(event);
            }
        });
    }

    /**
     * Degrees clockwise from 12 o'clock, -180 to 180.
     */
    private double computeAngle(float x, float y) {
        // atan2 takes the rightward offset first and the upward offset second, so straight up
        // gives 0, right gives 90 and left gives -90; y is flipped because screen y grows
        // downward.
        return Math.toDegrees(Math.atan2(x - getWidth() / 2.0, getHeight() / 2.0 - y));
    }

    private boolean handleTouch(MotionEvent event) {
        if (!isEnabled()) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                rotationAngle = 0;
                lastAngle = computeAngle(event.getX(), event.getY());
                if (touchListener != null) touchListener.onTouchDown(rotationAngle);
                break;

            case MotionEvent.ACTION_MOVE:
                double nowAngle = computeAngle(event.getX(), event.getY());
                // Only the change since the last event is added, so the total can pass 180 and
                // 360; going from 175 to -175, the raw delta of -350 becomes +10.
                double delta = nowAngle - lastAngle;
                // Crossing 6 o'clock makes the raw angle jump by 360.
                if (delta > 180) delta -= 360;
                else if (delta < -180) delta += 360;
                rotationAngle += (float) delta;
                lastAngle = nowAngle;
                invalidate();
                if (touchListener != null) touchListener.onTouchMove(rotationAngle);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchListener != null) touchListener.onTouchUp(rotationAngle);
                // At 90 degrees or more either way, the view keeps its angle until reset() is
                // called from outside.
                if (Math.abs(rotationAngle) < 90) reset();
                break;
        }
        // Returning true consumes the down event, so the move and up events of the same gesture
        // keep arriving here.
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(rotationAngle, getWidth() / 2f, getHeight() / 2f);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    public void setSnoozeImageViewTouchListener(SnoozeImageViewTouchListener listener) {
        touchListener = listener;
    }

    public void reset() {
        rotationAngle = 0;
        invalidate();
    }

    public interface SnoozeImageViewTouchListener {
        void onTouchDown(float angle);

        void onTouchMove(float angle);

        void onTouchUp(float angle);
    }
}
