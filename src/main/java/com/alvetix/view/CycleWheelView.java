package com.alvetix.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of labels drawn as rows, with the selected row in the middle. Dragging scrolls it, a
 * fling carries it on, a tap on a row brings that row to the middle, and it always settles on a
 * whole row and then tells the listener. With cycling on, the labels repeat past both ends.
 * The scroll position is kept in rows, so setSelection works before the view is laid out.
 */
public class CycleWheelView extends View {

    public interface WheelItemSelectedListener {
        void onItemSelected(int position, String label);
    }

    public static class CycleWheelViewException extends Exception {
        public CycleWheelViewException(String message) {
            super(message);
        }
    }

    private List<String> mLabels = new ArrayList<String>();
    private int mWheelSize = 5;
    private boolean mCycleEnable;
    private float mAlphaGradual = 0.7f;
    private int mDividerColor;
    private int mDividerHeight;
    private int mSolidColor;
    private int mSelectedSolidColor;
    private int mLabelColor = 0xFF888888;
    private int mLabelSelectColor = 0xFF000000;
    private WheelItemSelectedListener mListener;

    /**
     * The label index at the middle; fractional while moving.
     */
    private float mOffset;
    private int mSelection;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaint = new Paint();
    private VelocityTracker mVelocityTracker;
    private ValueAnimator mAnimator;
    private float mDownY;
    private float mLastY;
    private boolean mDragging;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;

    public CycleWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setLabels(List<String> labels) {
        mLabels = new ArrayList<String>(labels);
        if (mSelection >= mLabels.size()) {
            mSelection = 0;
        }
        mOffset = mSelection;
        invalidate();
    }

    /**
     * The number of rows shown: odd, 3 or more, so one row sits in the middle.
     */
    public void setWheelSize(int wheelSize) throws CycleWheelViewException {
        if (wheelSize < 3 || wheelSize % 2 == 0) {
            throw new CycleWheelViewException("Wheel size must be an odd number of at least 3");
        }
        mWheelSize = wheelSize;
        requestLayout();
        invalidate();
    }

    public void setCycleEnable(boolean cycleEnable) {
        mCycleEnable = cycleEnable;
        invalidate();
    }

    /**
     * Puts the label at this index in the middle at once and reports it.
     */
    public void setSelection(int position) {
        if (position < 0 || position >= mLabels.size()) {
            return;
        }
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        settle(position);
    }

    /**
     * Each row away from the middle keeps this share of the alpha of the row nearer to it.
     */
    public void setAlphaGradual(float alphaGradual) {
        mAlphaGradual = alphaGradual;
        invalidate();
    }

    /**
     * Lines of this colour and height above and below the middle row.
     */
    public void setDivider(int color, int height) {
        mDividerColor = color;
        mDividerHeight = height;
        invalidate();
    }

    /**
     * Fills the wheel with the first colour and the middle row with the second.
     */
    public void setSolid(int unselectedColor, int selectedColor) {
        mSolidColor = unselectedColor;
        mSelectedSolidColor = selectedColor;
        invalidate();
    }

    public void setLabelColor(int color) {
        mLabelColor = color;
        invalidate();
    }

    public void setLabelSelectColor(int color) {
        mLabelSelectColor = color;
        invalidate();
    }

    public void setOnWheelItemSelectedListener(WheelItemSelectedListener listener) {
        mListener = listener;
    }

    private float itemHeight() {
        return getHeight() / (float) mWheelSize;
    }

    /**
     * The label index for a row, or -1 when the row lies past an end of a wheel that does not
     * cycle.
     */
    private int labelIndex(int row) {
        int n = mLabels.size();
        if (mCycleEnable) {
            return ((row % n) + n) % n;
        }
        return row >= 0 && row < n ? row : -1;
    }

    private void settle(int row) {
        int index = labelIndex(row);
        mSelection = index;
        mOffset = index;
        invalidate();
        if (mListener != null) {
            mListener.onItemSelected(index, mLabels.get(index));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a size from the layout each row is 40 dp high and the wheel 80 dp wide.
        float density = getResources().getDisplayMetrics().density;
        int width = (int) (80 * density);
        int height = (int) (40 * density * mWheelSize);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = itemHeight();
        float middleTop = (getHeight() - itemHeight) / 2;
        float middleBottom = middleTop + itemHeight;

        mPaint.setColor(mSolidColor);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        mPaint.setColor(mSelectedSolidColor);
        canvas.drawRect(0, middleTop, getWidth(), middleBottom, mPaint);

        if (!mLabels.isEmpty() && itemHeight > 0) {
            mTextPaint.setTextSize(itemHeight * 0.5f);
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            float baseline = -(fm.ascent + fm.descent) / 2;
            int first = (int) Math.floor(mOffset) - mWheelSize / 2 - 1;
            int last = (int) Math.ceil(mOffset) + mWheelSize / 2 + 1;
            int nearest = Math.round(mOffset);
            for (int row = first; row <= last; row++) {
                int index = labelIndex(row);
                if (index < 0) {
                    continue;
                }
                float distance = Math.abs(row - mOffset);
                int color = row == nearest ? mLabelSelectColor : mLabelColor;
                int alpha = (int) (((color >>> 24) & 0xFF) * Math.pow(mAlphaGradual, distance));
                mTextPaint.setColor((color & 0x00FFFFFF) | (alpha << 24));
                float centerY = getHeight() / 2f + (row - mOffset) * itemHeight;
                canvas.drawText(mLabels.get(index), getWidth() / 2f, centerY + baseline, mTextPaint);
            }
        }

        if (mDividerHeight > 0) {
            mPaint.setColor(mDividerColor);
            canvas.drawRect(0, middleTop, getWidth(), middleTop + mDividerHeight, mPaint);
            canvas.drawRect(0, middleBottom - mDividerHeight, getWidth(), middleBottom, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mLabels.isEmpty() || itemHeight() <= 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mAnimator != null) {
                    mAnimator.cancel();
                }
                mDownY = event.getY();
                mLastY = mDownY;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(event.getY() - mDownY) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    scrollRows((mLastY - event.getY()) / itemHeight());
                    mLastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                float target;
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    float velocity = mVelocityTracker.getYVelocity();
                    if (Math.abs(velocity) < mMinFlingVelocity) {
                        velocity = 0;
                    }
                    // A fling carries on, slowing by 2000 dp/s every second: v * v / (2 * a).
                    float deceleration = 2000 * getResources().getDisplayMetrics().density;
                    float flingPixels = velocity * Math.abs(velocity) / (2 * deceleration);
                    target = Math.round(mOffset - flingPixels / itemHeight());
                } else {
                    // A tap brings the row under the finger to the middle.
                    target = Math.round(mOffset + (event.getY() - getHeight() / 2f) / itemHeight());
                }
                smoothTo(target);
                releaseVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                smoothTo(Math.round(mOffset));
                releaseVelocityTracker();
                break;
        }
        return true;
    }

    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Moves by a number of rows; without cycling it stops at the first and last label.
     */
    private void scrollRows(float rows) {
        mOffset = clamp(mOffset + rows);
        invalidate();
    }

    private float clamp(float offset) {
        if (mCycleEnable) {
            return offset;
        }
        return Math.max(0, Math.min(offset, mLabels.size() - 1));
    }

    private void smoothTo(float target) {
        final int row = Math.round(clamp(target));
        mAnimator = ValueAnimator.ofFloat(mOffset, row);
        mAnimator.setDuration(Math.min(600, 150 + (long) (Math.abs(row - mOffset) * 60)));
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mOffset = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    settle(row);
                }
            }
        });
        mAnimator.start();
    }
}
