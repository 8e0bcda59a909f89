package com.alvetix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel. The angle of a touch from the centre picks the hue (red to the right, then
 * yellow, green, cyan, blue and magenta going clockwise) and the distance picks the saturation
 * (white in the centre, full colour at the rim). The colour reported when the finger lifts is that
 * pick at the current brightness, 0-255; the seek bar listener gets the pick at full brightness.
 */
public class ColorPickView extends View {

    public interface OnColorChangedListener {
        void onColorChange(int color);
    }

    public interface OnSeekBarColorListener {
        void setSeekBarColor(int color);
    }

    private OnColorChangedListener mOnColorChangedListener;
    private OnSeekBarColorListener mOnSeekBarColorListener;

    private final Paint mHuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSaturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float mCenterX;
    private float mCenterY;
    private float mRadius;
    private float mSelectorRadius;

    /**
     * The last pick; mPicked stays false until the wheel is first touched.
     */
    private boolean mPicked;
    private float mHue;
    private float mSaturation;
    private int mBrightness = 127;

    public ColorPickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mSelectorRadius = 8 * density;
        mSelectorPaint.setStyle(Paint.Style.STROKE);
        mSelectorPaint.setStrokeWidth(2 * density);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mOnColorChangedListener = listener;
    }

    public void setOnSeekBarColorListener(OnSeekBarColorListener listener) {
        mOnSeekBarColorListener = listener;
    }

    /**
     * Applies a brightness of 0-255 to the last pick and reports the colour. Before the first pick
     * it is only kept.
     */
    public void setBrightness(int brightness) {
        mBrightness = brightness;
        if (mPicked && mOnColorChangedListener != null) {
            mOnColorChangedListener.onColorChange(getColor(mBrightness / 255f));
        }
    }

    private int getColor(float value) {
        return Color.HSVToColor(new float[]{mHue, mSaturation, value});
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a size from the layout the wheel is 200 dp across.
        int size = (int) (200 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCenterX = w / 2f;
        mCenterY = h / 2f;
        mRadius = Math.max(Math.min(w, h) / 2f - mSelectorRadius, 1);
        int[] hues = new int[]{0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF,
                0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};
        mHuePaint.setShader(new SweepGradient(mCenterX, mCenterY, hues, null));
        mSaturationPaint.setShader(new RadialGradient(mCenterX, mCenterY, mRadius,
                0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(mCenterX, mCenterY, mRadius, mHuePaint);
        canvas.drawCircle(mCenterX, mCenterY, mRadius, mSaturationPaint);
        if (mPicked) {
            double angle = Math.toRadians(mHue);
            float x = mCenterX + (float) (Math.cos(angle) * mSaturation * mRadius);
            float y = mCenterY + (float) (Math.sin(angle) * mSaturation * mRadius);
            mSelectorPaint.setColor(mBrightness > 127 && mSaturation < 0.5f ? Color.BLACK : Color.WHITE);
            canvas.drawCircle(x, y, mSelectorRadius, mSelectorPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                pick(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                pick(event.getX(), event.getY());
                if (mOnColorChangedListener != null) {
                    mOnColorChangedListener.onColorChange(getColor(mBrightness / 255f));
                }
                break;
        }
        return true;
    }

    /**
     * Takes hue and saturation from the point; a point past the rim counts as on the rim.
     */
    private void pick(float x, float y) {
        float dx = x - mCenterX;
        float dy = y - mCenterY;
        // y grows downwards, so the angle grows clockwise like the sweep gradient.
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        if (hue < 0) {
            hue += 360;
        }
        mHue = hue;
        mSaturation = Math.min((float) Math.hypot(dx, dy) / mRadius, 1f);
        mPicked = true;
        if (mOnSeekBarColorListener != null) {
            mOnSeekBarColorListener.setSeekBarColor(getColor(1f));
        }
        invalidate();
    }
}
