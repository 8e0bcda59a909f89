/*
 * Popup that pairs a color picker with a vertical brightness bar. Picked colors go to the caller's
 * listener. The picker calls setSeekBarColor back, so the bar's background shows a gradient from
 * that color to black. While the bar is dragged, its value is passed to the picker's setBrightness
 * about once every 300 ms at most, and the last value is applied 300 ms after the touch ends. The
 * layout is measured when the popup is built, so callers can read its size before showing it.
 */
package com.alvetix.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.alvetix.R;
import com.alvetix.utils.UIUtils;
import com.alvetix.view.ColorPickView;
import com.alvetix.widget.VerticalSeekBar;

/*
 * RGB打光的调光窗口
 */
public class ColorPickerPopupWindow extends PopupWindow implements
        ColorPickView.OnSeekBarColorListener {

    private Context mContext;
    private VerticalSeekBar verticalSeekBar;
    private ColorPickView colorPickerView;
    private ColorPickView.OnColorChangedListener mOnColorChangedListener;
    /**
     * Natural size of the content, measured once with unspecified specs in initView and returned
     * by getMeasuredHeight and getMeasuredWidth.
     */
    private int mHeight;
    private int mWidth;
    private View view;

    public ColorPickerPopupWindow(Context context,
                                  ColorPickView.OnColorChangedListener mOnColorChangedListener) {
        super(context);
        this.mContext = context;
        this.mOnColorChangedListener = mOnColorChangedListener;
        initView();
    }

    /**
     * Latest value of the bar, starting at 127; flag and mLastTime limit how often it reaches the
     * picker.
     */
    protected int mProgress = 127;
    protected boolean flag;
    protected long mLastTime;

    private void initView() {
        LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = layoutInflater.inflate(R.layout.popup_picker_color, null);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        // 根据设定的spec,测量当前布局的高宽
        view.measure(widthSpec, heightSpec);
        mHeight = view.getMeasuredHeight();
        mWidth = view.getMeasuredWidth();
        colorPickerView = view
                .findViewById(R.id.color_picker_view);
        verticalSeekBar = view.findViewById(R.id.vsb_brightness);
        colorPickerView.setOnColorChangedListener(mOnColorChangedListener);
        colorPickerView.setOnSeekBarColorListener(this);
        verticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Applies the final value once dragging stops, because the limit in
                // onProgressChanged can skip the last moves.
                UIUtils.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        colorPickerView.setBrightness(mProgress);

                    }
                }, 300);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                mProgress = progress;
                // The first change after a send records the time; later changes send only once
                // more than 300 ms has passed since then. E.g. changes at 0, 100 and 350 ms send
                // only at 350, and the next change starts a new window.
                if (!flag) {
                    mLastTime = System.currentTimeMillis();
                    flag = true;
                }
                if (System.currentTimeMillis() - mLastTime > 300) {
                    colorPickerView.setBrightness(progress);
                    flag = false;
                }
            }
        });

        this.setContentView(view);
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.AnimRight);
        ColorDrawable dw = new ColorDrawable(0);
        this.setBackgroundDrawable(dw);
    }

    public int getMeasuredHeight() {
        return mHeight;
    }

    public int getMeasuredWidth() {
        return mWidth;
    }

    @Override
    public void setSeekBarColor(int color) {
        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT, new int[] {
                color, 0xFF000000 });
        // The progress drawable is made transparent so that only the gradient background is seen
        // on the bar.
        ColorDrawable colorDrawable = new ColorDrawable(0);
        verticalSeekBar.setBackground(gradientDrawable);
        verticalSeekBar.setProgressDrawable(colorDrawable);
        verticalSeekBar.invalidate();
    }
}
