/*
 * Stand-in for the BubbleSeekBar library, which no registry here serves: a horizontal seek bar
 * (track, progress and thumb drawn by itself) over a min..max range with a float progress, read
 * from the layout attributes bsb_min, bsb_max and bsb_progress (styleable BubbleSeekBar).
 */
package com.xw.repo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alvetix.R;

public class BubbleSeekBar extends View {

    private static final int TRACK_COLOR = 0xFFD6D6D6;
    private static final int PROGRESS_COLOR = 0xFFFF7A00;
    private static final int DISABLED_COLOR = 0xFFB0B0B0;

    private final float min;
    private final float max;
    private float progress;
    private OnProgressChangedListener listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float trackHeight;
    private final float progressHeight;

    /**
     * Only the layout constructor exists here, and only bsb_min, bsb_max and bsb_progress are
     * read, unlike the BubbleSeekBar library, which also has constructors for code and reads many
     * more attributes, such as bsb_track_color and the section settings.
     */
    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleSeekBar);
        min = a.getFloat(R.styleable.BubbleSeekBar_bsb_min, 0f);
        max = a.getFloat(R.styleable.BubbleSeekBar_bsb_max, 100f);
        progress = clamp(a.getFloat(R.styleable.BubbleSeekBar_bsb_progress, min));
        a.recycle();

        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        trackHeight = 2 * density;
        progressHeight = 4 * density;
    }

    /**
     * Sets the progress (kept within min..max) and tells the listener, with fromUser false,
     * through onProgressChanged and getProgressOnFinally, even when the value is unchanged.
     */
    public void setProgress(float progress) {
        this.progress = clamp(progress);
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, getProgress(), this.progress, false);
            listener.getProgressOnFinally(this, getProgress(), this.progress, false);
        }
    }

    /** The progress rounded to the nearest whole number. */
    public int getProgress() {
        return Math.round(progress);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(Math.round(180 * getResources().getDisplayMetrics().density)
                + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(Math.round(2 * thumbRadius) + getPaddingTop() + getPaddingBottom(),
                heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Draws only the track, the progress line and the thumb, in fixed colours and sizes; unlike
     * the BubbleSeekBar library, no bubble showing the value appears above the thumb while
     * dragging, and no attribute sets the colours.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = trackLeft();
        float right = Math.max(left, trackRight());
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float thumbX = left + (right - left) * fraction();
        int activeColor = isEnabled() ? PROGRESS_COLOR : DISABLED_COLOR;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(TRACK_COLOR);
        paint.setStrokeWidth(trackHeight);
        canvas.drawLine(left, centerY, right, centerY, paint);

        paint.setColor(activeColor);
        paint.setStrokeWidth(progressHeight);
        canvas.drawLine(left, centerY, thumbX, centerY, paint);

        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(thumbX, centerY, thumbRadius, paint);
    }

    /**
     * Down and move put the thumb under the finger (whole steps) and report onProgressChanged;
     * up reports getProgressOnActionUp then getProgressOnFinally. A disabled bar takes no touch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                moveTo(event.getX());
                finishTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                finishTouch();
                return true;
            default:
                return true;
        }
    }

    private void moveTo(float x) {
        float length = trackRight() - trackLeft();
        if (length <= 0) {
            // Not laid out yet: there is no track to map the finger onto, so the progress stays.
            return;
        }
        float f = Math.max(0f, Math.min(1f, (x - trackLeft()) / length));
        float value = clamp(Math.round(min + f * (max - min)));
        if (value != progress) {
            progress = value;
            invalidate();
            if (listener != null) {
                listener.onProgressChanged(this, getProgress(), progress, true);
            }
        }
    }

    private void finishTouch() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        if (listener != null) {
            listener.getProgressOnActionUp(this, getProgress(), progress);
            listener.getProgressOnFinally(this, getProgress(), progress, true);
        }
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float fraction() {
        return max > min ? (progress - min) / (max - min) : 0f;
    }

    private float clamp(float value) {
        return Math.max(min, Math.min(max, value));
    }

    public interface OnProgressChangedListener {

        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    public static abstract class OnProgressChangedListenerAdapter implements OnProgressChangedListener {

        @Override
        public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
        }

        @Override
        public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
        }

        @Override
        public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
        }
    }
}
