/*
 * Stand-in for MapScaleView (com.github.pengrad:mapscaleview, not served): a map scale bar. From the
 * camera's zoom and latitude it works out the ground length of a pixel on a Web Mercator map
 * (256 dp tiles, as Google Maps uses), picks the longest round length (1, 2 or 5 x 10^n metres) that
 * fits in the view, and draws a bar of that length with its label ("500 m", "2 km"). The label is
 * also the view's content description. Only the metric scale is drawn (the app asks for metersOnly).
 */
package com.github.pengrad.mapscaleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

public class MapScaleView extends View {

    /** Equator length of the WGS 84 ellipsoid, in metres. */
    private static final double EQUATOR_METRES = 2 * Math.PI * 6378137.0;
    private static final int TILE_DP = 256;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private boolean expandRtl;
    private float zoom = -1;
    private double latitude;
    private String label = "";
    private float barLengthPx;

    public MapScaleView(Context context) {
        this(context, null);
    }

    public MapScaleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        barPaint.setColor(Color.DKGRAY);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(2 * density);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(12 * density);
    }

    /** Label text size in pixels. */
    public void setTextSize(float textSize) {
        textPaint.setTextSize(textSize);
        requestLayout();
        invalidate();
    }

    /** Bar line width in pixels. */
    public void setStrokeWidth(float strokeWidth) {
        barPaint.setStrokeWidth(strokeWidth);
        requestLayout();
        invalidate();
    }

    /** Metric units only; this stand-in draws no other scale. */
    public void metersOnly() {
        // This call is ignored because this stub always draws only the metric bar; MapScaleView
        // draws both metric and imperial scales unless metersOnly is called.
        invalidate();
    }

    /** When enabled, the bar is anchored at the right edge and grows to the left. */
    public void setExpandRtlEnabled(boolean enabled) {
        expandRtl = enabled;
        invalidate();
    }

    public void update(float zoom, double latitude) {
        this.zoom = zoom;
        this.latitude = latitude;
        recompute();
        invalidate();
    }

    private void recompute() {
        if (zoom < 0) {
            return;
        }
        double metresPerDp = EQUATOR_METRES * Math.cos(Math.toRadians(latitude))
                / (TILE_DP * Math.pow(2, zoom));
        double metresPerPx = metresPerDp / density;
        float maxPx = maxBarLength();
        if (metresPerPx <= 0 || maxPx <= 0) {
            label = "";
            barLengthPx = 0;
            setContentDescription(label);
            return;
        }
        double maxMetres = metresPerPx * maxPx;
        double metres = roundDown(maxMetres);
        barLengthPx = (float) (metres / metresPerPx);
        label = format(metres);
        setContentDescription(label);
    }

    /** The largest 1, 2 or 5 x 10^n not above the given length. */
    private static double roundDown(double metres) {
        double power = Math.pow(10, Math.floor(Math.log10(metres)));
        double leading = metres / power;
        double nice = leading >= 5 ? 5 : leading >= 2 ? 2 : 1;
        return nice * power;
    }

    private static String format(double metres) {
        if (metres >= 1000) {
            // Round lengths of 1 km and more are whole kilometres.
            return Math.round(metres / 1000) + " km";
        }
        if (metres >= 1) {
            return Math.round(metres) + " m";
        }
        return String.format(Locale.US, "%s m", metres);
    }

    private float maxBarLength() {
        int width = getWidth() > 0 ? getWidth() : getMeasuredWidth();
        if (width <= 0) {
            width = Math.round(100 * density);
        }
        return width - getPaddingLeft() - getPaddingRight() - barPaint.getStrokeWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = Math.round(100 * density) + getPaddingLeft() + getPaddingRight();
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        int height = Math.round(metrics.descent - metrics.ascent + barPaint.getStrokeWidth() * 2 + 4 * density)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        recompute();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (barLengthPx <= 0) {
            return;
        }
        float stroke = barPaint.getStrokeWidth();
        float half = stroke / 2f;
        float bottom = getHeight() - getPaddingBottom() - half;
        float tick = Math.min(bottom - getPaddingTop(), 6 * density);
        float start;
        float end;
        if (expandRtl) {
            end = getWidth() - getPaddingRight() - half;
            start = end - barLengthPx;
        } else {
            start = getPaddingLeft() + half;
            end = start + barLengthPx;
        }
        canvas.drawLine(start, bottom, end, bottom, barPaint);
        canvas.drawLine(start, bottom, start, bottom - tick, barPaint);
        canvas.drawLine(end, bottom, end, bottom - tick, barPaint);

        float textWidth = textPaint.measureText(label);
        float textX = expandRtl ? end - textWidth : start;
        float textY = bottom - stroke - textPaint.getFontMetrics().descent - 2 * density;
        canvas.drawText(label, textX, textY, textPaint);
    }
}
