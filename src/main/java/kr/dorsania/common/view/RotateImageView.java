/*
 * Layout whose children are drawn rotated about its centre, turned by a knob-style gesture. A
 * touch held for 250 ms unlocks rotation, vibrates and notifies the listener. After that, finger
 * movement is turned into a clockwise angle from twelve o'clock and added to rotationAngle, with
 * small moves snapped to a 2.5 degree grid. Each change redraws through dispatchDraw, which
 * applies initAngle plus rotationAngle to the canvas, and the listener hears of each step and of
 * every finger down and up.
 */
package kr.dorsania.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import kr.dorsania.common.VibratorUtil;

public class RotateImageView extends RelativeLayout {
    private int width;
    private int height;
    private boolean rotatable = false;
    private float initAngle;
    private float rotationAngle;
    private float moveAngle;
    private Context context;
    private RotateImageViewTouchListener touchListener;
    /**
     * Indexed by quadrant 1 to 4; index 0 is never set, because getQuadrant never returns 0.
     */
    private boolean[] touchFlags;

    public RotateImageView(Context context) {
        super(context);
        init(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RotateImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        touchFlags = new boolean[]{false, false, false, false, false};

        this.setOnTouchListener(new RotateTouchListener());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    /**
     * Returns degrees clockwise from straight up, from 0 to 360: top is 0, right 90, bottom 180
     * and left 270. For example, a point right of and above the centre at equal distances gives 90
     * - 45 = 45.
     */
    private double computeAngle(double x, double y) {
        double centerX = x - width / 2.0;
        double centerY = (height - y) - height / 2.0;
        int quadrant = getQuadrant(x, y);

        switch(quadrant) {
            case 1:
                return 90 - (Math.atan(centerY / centerX) * 180 / Math.PI);

            case 4:
                return Math.abs(Math.atan(centerY / centerX) * 180 / Math.PI) + 90;

            case 2:
            case 3:
                return 270 - (Math.atan(centerY / centerX) * 180 / Math.PI);
        }

        return 0;
    }

    private int getQuadrant(double x, double y) {
        double centerX = x - width / 2.0;
        double centerY = (height - y) - height / 2.0;

        // Quadrant placement based on y being up positive
        if (centerX >= 0) {
            return centerY >= 0 ? 1 : 4;
        } else {
            return centerY >= 0 ? 2 : 3;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.rotate(initAngle + rotationAngle, width/2, height/2);
        super.dispatchDraw(canvas);
    }

    public void setRotateImageViewTouchListener(RotateImageViewTouchListener listener) {
        this.touchListener = listener;
    }

    public void setInitAngle(float angle) {
        initAngle = angle;

        invalidate();
    }

    /**
     * Resets only the gesture rotation and does not redraw, so the change shows on the next
     * invalidate, for example through rotate.
     */
    public void setInitMoveAngle() {
        rotationAngle = 0;
    }

    public void rotate(int angle) {
        rotationAngle += angle;
        invalidate();
    }

    public void setRotatable(boolean flag) {
        this.rotatable = flag;
    }

    class RotateTouchListener implements View.OnTouchListener {
        private double lastAngle = Double.NaN;
        private int lastQuadrant = 0;

        Handler handler = new Handler();

        /**
         * Runs only if the finger stays down for 250 ms, because ACTION_UP or ACTION_CANCEL
         * removes it first. Once it has run, rotatable stays true until a caller calls
         * setRotatable(false).
         */
        Runnable longPressRunnable = new Runnable() {
            @Override
            public void run() {
                setRotatable(true);
                VibratorUtil.vibrate(context);

                for(int i=0; i<touchFlags.length; i++) {
                    touchFlags[i] = false;
                }

                if(touchListener != null) {
                    touchListener.onTouchDown();
                }
            }
        };

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if(touchListener != null) touchListener.onTouchDownDirect();
                    handler.postDelayed(longPressRunnable, 250);
                    // The starting angle and quadrant are recorded before rotation unlocks and are
                    // not updated by moves while it is locked, so the first move after unlocking
                    // measures its delta from the down point.
                    lastAngle = computeAngle(event.getX(), event.getY());
                    lastQuadrant = getQuadrant(event.getX(), event.getY());
                    break;

                case MotionEvent.ACTION_MOVE:
                    if(rotatable) {
                        double nowAngle = computeAngle(event.getX(), event.getY());
                        int nowQuadrant = getQuadrant(event.getX(), event.getY());
                        double delta = nowAngle - lastAngle;



                        // Small moves gather in moveAngle and only move the rotation once they
                        // cross a 2.5 degree grid line, and then land exactly on it. For example,
                        // from 5.0, moves of 0.9, 0.9 and 0.9 reach 7.7; floor(5/2.5) = 2 becomes
                        // 3, so rotationAngle becomes 7.5 and moveAngle 0.
                        if(delta < 2.5 && delta > -2.5) {
                            moveAngle += delta;

                            if(moveAngle >= 0) {
                                if(Math.floor(rotationAngle/2.5) != Math.floor((rotationAngle+moveAngle)/2.5)) {
                                    moveAngle = 0;
                                    rotationAngle = (float) (Math.floor(rotationAngle/2.5)+1) * 2.5f;
                                }
                            } else if(moveAngle < 0) {
                                if(Math.ceil(rotationAngle/2.5) != Math.ceil((rotationAngle+moveAngle)/2.5)) {
                                    moveAngle = 0;
                                    // Stepping from the ceiling lands on the next grid point
                                    // below, also when rotationAngle is off the grid.
                                    rotationAngle = (float) (Math.ceil(rotationAngle/2.5)-1) * 2.5f;
                                }
                            }
                        } else {
                            // Steps of 2.5 degrees or more are applied without snapping. Crossing
                            // twelve o'clock makes the raw angle jump by about 360, so a move from
                            // quadrant 2 to 1 adds 360 and a move from 1 to 2 takes 360 away; for
                            // example, 358 to 2 gives -356 + 360 = 4.
                            moveAngle = 0;

                            if(lastQuadrant == 2 && nowQuadrant == 1) {
                                rotationAngle += (float) (delta + 360);
                            } else if(lastQuadrant == 1 && nowQuadrant == 2) {
                                rotationAngle += (float) (delta - 360);
                            } else {
                                rotationAngle += (float) delta;
                            }
                        }


                        lastAngle = nowAngle;
                        lastQuadrant = nowQuadrant;

                        if(touchListener != null) touchListener.onTouchMove(rotationAngle);
                        invalidate();
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if(touchListener != null) touchListener.onTouchUpDirect();
                    handler.removeCallbacks(longPressRunnable);
                    // onTouchUp only follows a gesture that unlocked rotation, while
                    // onTouchUpDirect fires on every release or cancel.
                    if(rotatable && touchListener != null) {
                        touchListener.onTouchUp();
                    }
                    break;
            }

            // Records, on every event, each quadrant the finger visits; the long press clears this
            // record.
            touchFlags[getQuadrant(event.getX(), event.getY())] = true;

            // Consuming every event keeps the MOVE and UP events coming to this listener.
            return true;
        }
    }

    public interface RotateImageViewTouchListener {
        void onTouchDown();
        void onTouchDownDirect();
        void onTouchUp();
        void onTouchUpDirect();
        void onTouchMove(float angle);
    }
}
