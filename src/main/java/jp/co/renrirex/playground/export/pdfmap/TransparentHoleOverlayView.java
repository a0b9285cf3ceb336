/*
 * Dims its whole area with translucent black, then clears a rectangle to full transparency so that
 * whatever lies below shows through. The hole is set in view pixels or as fractions of the view
 * size centred in it, and each change redraws the view.
 */
package jp.co.renrirex.playground.export.pdfmap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

// This view creates a transparent hole on the screen that can be moved and resized.
public class TransparentHoleOverlayView extends View {

    private Paint backgroundPaint;
    private Paint transparentPaint;
    private RectF holeRectF;

    public TransparentHoleOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TransparentHoleOverlayView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Enable software rendering for clearing the path.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        // Semi-transparent black background.
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.BLACK);
        // 96 of 255, about 38 percent opacity.
        backgroundPaint.setAlpha(96);

        // Xfermode for clearing part of the view.
        transparentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        transparentPaint.setColor(Color.TRANSPARENT);
        transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Starts empty, so no hole shows until setHoleRect is called.
        holeRectF = new RectF(0, 0, 0, 0);
    }

    /**
     * Centres the hole: widthRatio 0.5 on a view 1000 px wide gives left 250 and right 750. It
     * reads the current size, so before layout both are 0 and the hole is empty.
     */
    public void setHoleRect(float widthRatio, float heightRatio)
    {
        setHoleRect(
                getWidth() * (1 - widthRatio) / 2,
                getHeight() * (1 - heightRatio) / 2,
                getWidth() * (1 + widthRatio) / 2,
                getHeight() * (1 + heightRatio) / 2);
    }

    public void setHoleRect(float left, float top, float right, float bottom)
    {
        holeRectF.set(left, top, right, bottom);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Create an overlay background
        super.onDraw(canvas);
        // The background must be drawn first; the clear that follows then erases the hole, whereas
        // the reverse order would paint over it.
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);

        // Clear the hole
        canvas.drawRect(holeRectF, transparentPaint);
    }
}
