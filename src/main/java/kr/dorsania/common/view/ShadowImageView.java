/*
 * Image view that paints a wedge of translucent black, alpha CC, starting at twelve o'clock and
 * sweeping clockwise by the angle given to drawShadow; reset brings the sweep back to zero. onDraw
 * does not call super.onDraw, so the wedge is the only thing this view draws.
 */
package kr.dorsania.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ShadowImageView extends ImageView {
    private int height;
    private int width;
    private Context context;
    private Paint paint;
    private RectF rect;
    private float sweepAngle;
    private PorterDuffXfermode xfermode;

    public ShadowImageView(Context context) {
        super(context);
        init(context);
    }

    public ShadowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ShadowImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setColor(Color.parseColor("#CC000000"));
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;

        // The wedge's bounds are a square inset by 3/64 of the width on each side, sized from the
        // width alone. For example, a width of 640 gives 30 to 610 on both axes.
        rect = new RectF(width*3/64, width*3/64, width*61/64, width*61/64);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        p.setDither(true);
        p.setColor(Color.parseColor("#CC000000"));

        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawArc(rect, -90, sweepAngle, true, p);
    }

    public void reset() {
        sweepAngle = 0;
        invalidate();
    }

    /**
     * Positive angles sweep clockwise, and 360 fills the whole circle.
     */
    public void drawShadow(float sweepAngle) {
        this.sweepAngle = sweepAngle;
        invalidate();
    }
}
