/*
 * Stand-in for the Like Button library (com.github.jd-alexander:LikeButton, not served): a heart
 * drawn in code, filled when liked and outlined when not. A tap on an enabled button flips the
 * state and then tells the OnLikeListener; setLiked changes the state without telling it.
 */
package com.like;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class LikeButton extends View implements View.OnClickListener {

    private static final int LIKED_COLOR = Color.rgb(0xE9, 0x1E, 0x63);
    private static final int UNLIKED_COLOR = Color.rgb(0x9E, 0x9E, 0x9E);

    private boolean liked;
    private OnLikeListener likeListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path heart = new Path();

    public LikeButton(Context context) {
        this(context, null);
    }

    public LikeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LikeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        // XML attributes reach only View here; the library's own attributes, such as the icon, the
        // drawables and the starting liked or enabled state, are not read.
        super(context, attrs, defStyleAttr);
        setClickable(true);
        setOnClickListener(this);
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
        invalidate();
    }

    public boolean isLiked() {
        return liked;
    }

    public void setOnLikeListener(OnLikeListener likeListener) {
        this.likeListener = likeListener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    public void onClick(View v) {
        if (!isEnabled()) {
            return;
        }
        // The state flips with no animation; the library plays its circle-and-dots burst when a
        // like is turned on.
        liked = !liked;
        invalidate();
        if (likeListener != null) {
            if (liked) {
                likeListener.liked(this);
            } else {
                likeListener.unLiked(this);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int preferred = Math.round(32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(preferred, widthMeasureSpec), resolveSize(preferred, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(w, h);
        if (size <= 0) {
            return;
        }
        float left = getPaddingLeft() + (w - size) / 2f;
        float top = getPaddingTop() + (h - size) / 2f;

        // Two lobes at the top meeting in a point at the bottom, inside a size x size square.
        heart.reset();
        heart.moveTo(left + size / 2f, top + size * 0.9f);
        heart.cubicTo(left - size * 0.15f, top + size * 0.45f,
                left + size * 0.15f, top - size * 0.05f,
                left + size / 2f, top + size * 0.28f);
        heart.cubicTo(left + size * 0.85f, top - size * 0.05f,
                left + size * 1.15f, top + size * 0.45f,
                left + size / 2f, top + size * 0.9f);
        heart.close();

        paint.setAlpha(255);
        if (liked) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(LIKED_COLOR);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, size / 14f));
            paint.setColor(UNLIKED_COLOR);
        }
        if (!isEnabled()) {
            paint.setAlpha(96);
        }
        canvas.drawPath(heart, paint);
    }
}
