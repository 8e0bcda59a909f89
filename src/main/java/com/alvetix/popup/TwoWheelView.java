/*
 * Builds a popup that shows two looping wheels and reports the pair of chosen labels to a submit
 * callback. The constructor stores the two label lists and the starting values, then inflates and
 * wires the layout in one pass. Each wheel's listener overwrites its own selected-value field as
 * the user scrolls. On OK the two fields are joined into one string for the callback and the popup
 * closes; Cancel only closes it.
 */
package com.alvetix.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alvetix.R;
import com.alvetix.utils.UIUtils;
import com.alvetix.view.CycleWheelView;

import java.util.ArrayList;

public class TwoWheelView extends BasePopupWindow implements View.OnClickListener {

    protected Button cancelBtn;
    protected Button submitBtn;
    protected View view;
    protected BasePopupWindow.OnSubmitListener mOnSubmit;
    private Context context;
    private CycleWheelView wvView1;
    private CycleWheelView wvView2;
    private ArrayList<String> mWheelViewOneDatas;
    private ArrayList<String> mWheelViewTwoDatas;
    private String mSelectedValue1; //默认选中值1
    private String mSelectedValue2; //默认选中值2
    private int mWidth;
    private int mHeight;

    private TwoWheelView(Context context) {
        super(context);
    }

    /**
     * 单个字符的默认值会在前面补0
     */
    public TwoWheelView(Context context, ArrayList<String> wvOneDatas, ArrayList<String> wvTwoDatas,
                        String defaultValue1, String defaultValue2, BasePopupWindow.OnSubmitListener onSubmit) {
        super(context);
        this.context = context;
        this.mWheelViewOneDatas = wvOneDatas;
        this.mWheelViewTwoDatas = wvTwoDatas;

        // A one-character default gets a leading zero, so "5" becomes "05" and can match two-digit
        // labels such as "00" to "23"; any other length is kept as given.
        if (defaultValue1.length() == 1) {
            this.mSelectedValue1 = "0" + defaultValue1;
        }
        else {
            this.mSelectedValue1 = defaultValue1;
        }

        if (defaultValue2.length() == 1) {
            this.mSelectedValue2 = "0" + defaultValue2;
        }
        else {
            this.mSelectedValue2 = defaultValue2;
        }

        this.mOnSubmit = onSubmit;

        // Runs last because it reads the lists, the padded defaults and the context set above.
        initViewData();
    }

    private void initViewData() {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.popup_two_wheel_view, null);

        wvView1 = view.findViewById(R.id.wv_one);
        // A null list is replaced with the built-in "100" to "119" labels, so the null check and
        // the contains call below always have a list to work on.
        if (mWheelViewOneDatas == null) {
            mWheelViewOneDatas = getDefaultData();
        }
        wvView1.setLabels(mWheelViewOneDatas);
        try {
            wvView1.setWheelSize(3); //设置3个项，1个中心项，和上下2项
        }
        catch (CycleWheelView.CycleWheelViewException e) {
            e.printStackTrace();
        }
        wvView1.setCycleEnable(true);
        // The wheel is moved only when the default is one of the labels; otherwise no selection is
        // set, but the field still holds the default until the user scrolls.
        if (mWheelViewOneDatas.contains(mSelectedValue1)) {
            int defSelected = mWheelViewOneDatas.indexOf(mSelectedValue1);
            wvView1.setSelection(defSelected);
        }
        wvView1.setAlphaGradual(0.6f);
        wvView1.setDivider(UIUtils.getColor(R.color.grey), 2);
        // Both solid colours are fully transparent ARGB values.
        wvView1.setSolid(0x00000000, 0x00000000);
        wvView1.setLabelColor(UIUtils.getColor(R.color.grey));
        wvView1.setLabelSelectColor(UIUtils.getColor(R.color.black));
        wvView1.setOnWheelItemSelectedListener(new CycleWheelView.WheelItemSelectedListener() {
            @Override
            public void onItemSelected(int position, String label) {
                // Only scrolling changes this field, and OK reads it, so it always holds the last
                // label shown or the padded default.
                mSelectedValue1 = label;
            }
        });

        // The second wheel is set up the same way as the first, with its own list, default and
        // field.
        wvView2 = view.findViewById(R.id.wv_two);
        if (mWheelViewTwoDatas == null) {
            mWheelViewTwoDatas = getDefaultData();
        }
        wvView2.setLabels(mWheelViewTwoDatas);
        try {
            wvView2.setWheelSize(3); //设置3个项，1个中心项，和上下2项
        }
        catch (CycleWheelView.CycleWheelViewException e) {
            e.printStackTrace();
        }
        wvView2.setCycleEnable(true);
        if (mWheelViewTwoDatas.contains(mSelectedValue2)) {
            int defSelected = mWheelViewTwoDatas.indexOf(mSelectedValue2);
            wvView2.setSelection(defSelected);
        }
        wvView2.setAlphaGradual(0.6f);
        wvView2.setDivider(UIUtils.getColor(R.color.grey), 2);
        wvView2.setSolid(0x00000000, 0x00000000);
        wvView2.setLabelColor(UIUtils.getColor(R.color.grey));
        wvView2.setLabelSelectColor(UIUtils.getColor(R.color.black));
        wvView2.setOnWheelItemSelectedListener(new CycleWheelView.WheelItemSelectedListener() {
            @Override
            public void onItemSelected(int position, String label) {
                mSelectedValue2 = label;
            }
        });

        cancelBtn = view.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(this);

        submitBtn = view.findViewById(R.id.btn_ok);
        submitBtn.setOnClickListener(this);

        // The window size, focus and transparent background are set after the content view is
        // attached.
        setContentView(view);

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.AnimRight);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    @Override
    public void onClick(View v) {
        // Other clicks reach the default branch and do nothing.
        switch (v.getId()) {

            case R.id.btn_cancel:
                dismiss();
                break;

            case R.id.btn_ok:
                // The values are joined with two spaces, a colon and two spaces, so "08" and "30"
                // are sent as "08  :  30".
                mOnSubmit.onSubmit(mSelectedValue1 + "  :  " + mSelectedValue2);
                dismiss();
                break;

            default:
                break;
        }
    }

    private ArrayList<String> getDefaultData() {
        ArrayList<String> data = new ArrayList<>();
        // Gives 20 labels, "100" through "119", with no padding.
        for (int i = 100; i < 120; i++) {
            data.add(i + "");
        }

        return data;
    }
}
