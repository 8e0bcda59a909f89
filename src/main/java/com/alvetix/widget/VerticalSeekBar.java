package com.alvetix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar turned upright: the minimum is at the bottom and the maximum at the top. It draws the
 * plain SeekBar in a canvas turned by -90 degrees, so a horizontal drawable laid from left to
 * right runs from bottom to top here. The background is painted in the same turned canvas.
 */
public class VerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener listener;
    /**
     * The background, painted along the bar in onDraw instead of by View.
     */
    private Drawable barBackground;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        // Also reached from setBackground and from View's constructor for the XML background.
        barBackground = background;
        super.setBackgroundDrawable(null);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // SeekBar lays out its track and thumb for a bar as long as this view is tall.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        if (barBackground != null) {
            barBackground.setBounds(0, 0, getHeight(), getWidth());
            barBackground.draw(canvas);
        }
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // SeekBar places the thumb by the view's width; place it again along the height.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public void setProgressDrawable(Drawable d) {
        super.setProgressDrawable(d);
        // Here too SeekBar places the thumb by the view's width; place it again along the height.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                trackTouch(event);
                setPressed(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    /**
     * Sets the progress from the touch height: the bottom of the track is 0, the top is max.
     * The padding on the left and right of the turned bar lies at its bottom and top.
     */
    private void trackTouch(MotionEvent event) {
        int available = getHeight() - getPaddingLeft() - getPaddingRight();
        float pos = getHeight() - event.getY() - getPaddingLeft();
        float scale = available > 0 ? pos / available : 0;
        if (scale < 0) {
            scale = 0;
        } else if (scale > 1) {
            scale = 1;
        }
        setProgress(Math.round(scale * getMax()));
    }
}
