/*
 * Draws the image clipped to a circle centred in the view, with an optional smaller concentric
 * hole cut out of it. Each setter stores a ratio or the flag and invalidates the view. onDraw
 * rebuilds one reused Path from those values and the current size before every draw, so a resize
 * needs no extra call.
 */
package kr.dorsania.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Album art cut to a disc, with a hole in its middle like a record. The radii are ratios of the
 * view's width.
 */
public class DonutImageView extends ImageView {
    private float outerCircleRatio = 0.5f;
    private float innerCircleRatio = 0.08f;
    private boolean showInnerCircle = true;
    private final Path clip = new Path();

    public DonutImageView(Context context) {
        super(context);
    }

    public DonutImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOuterCircleRatio(float ratio) {
        outerCircleRatio = ratio;
        invalidate();
    }

    public void setInnerCircleRatio(float ratio) {
        innerCircleRatio = ratio;
        invalidate();
    }

    public void isShowInnerCircle(boolean show) {
        showInnerCircle = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        clip.reset();
        // With EVEN_ODD fill, the area inside both circles counts as outside, so adding the inner
        // circle cuts the hole; with ratios 0.5 and 0.08 on a 200-pixel-wide view, the disc has
        // radius 100 and the hole radius 16.
        clip.setFillType(Path.FillType.EVEN_ODD);
        clip.addCircle(cx, cy, getWidth() * outerCircleRatio, Path.Direction.CW);
        // A ratio of 0 or less, or the flag off, leaves a full disc with no hole.
        if (showInnerCircle && innerCircleRatio > 0) {
            clip.addCircle(cx, cy, getWidth() * innerCircleRatio, Path.Direction.CW);
        }
        // save and restore confine the clip to this view's own drawing, so later drawing on the
        // same canvas is not cut.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
