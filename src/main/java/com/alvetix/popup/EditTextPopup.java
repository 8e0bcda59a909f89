/*
 * Popup with a title, a text field and confirm and cancel buttons. Confirm hands the trimmed text
 * to the caller's listener, then the popup closes. Cancel, or a touch released outside the inner
 * layout, just closes it. In password mode the field hides its input, accepts only the characters
 * in the pwd_regex string resource and takes at most 10 characters. Otherwise it takes up to 24.
 */
package com.alvetix.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvetix.R;
import com.alvetix.utils.UIUtils;

public class EditTextPopup extends PopupWindow implements View.OnClickListener{

    Activity context;
    private EditTextOnSubmitListener onSelect;
    private View view;
    private String mTitle;
    private Button commitBtn;
    private EditText editTextView;
    /**
     * Set from the constructor's type argument and read once in initViewData, so it can't change
     * after construction.
     */
    private boolean isPwdType;

    public EditTextPopup(Activity context,String title,boolean type,EditTextOnSubmitListener onSelect){
        super(context);
        this.context = context;
        mTitle = title;
        isPwdType = type;
        this.onSelect = onSelect;
        initViewData();
    }

    private void initViewData() {
        LayoutInflater layoutInflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = layoutInflater.inflate(R.layout.popup_edittext, null);
        TextView title = view.findViewById(R.id.popup_title);
        title.setText(mTitle);
        commitBtn = view.findViewById(R.id.btn_edittext_confirm);
        //设置按钮监听
        Button btn_exit = view.findViewById(R.id.btn_edittext_cancel);
        btn_exit.setOnClickListener(this);
        commitBtn.setOnClickListener(this);
        editTextView = view.findViewById(R.id.popup_edittext_et);
        if (isPwdType) {
            // The password variation hides the typed characters. It is set before the key listener
            // because setInputType replaces any key listener with a plain text one.
            editTextView.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // getInputType is overridden so that the field and keyboard keep the text password
            // type rather than the listener's own input type.
            editTextView.setKeyListener(new DigitsKeyListener() {

                @Override
                public int getInputType() {
                    return InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }

                @Override
                protected char[] getAcceptedChars() {
                    // The characters of the resource string are used one by one as the allowed
                    // set, not as a pattern.
                    return UIUtils.getString(R.string.pwd_regex).toCharArray();
                }
            });
            editTextView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10)});
        }else {
            editTextView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(24)});
        }
        //设置弹出窗体的View
        this.setContentView(view);
        //设置弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        //设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置弹出窗体可点击
        this.setFocusable(true);
        //设置弹出窗体动画效果
        this.setAnimationStyle(R.style.AnimCenter);
        //实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        //设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        //编辑框出现时上顶
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        //view添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        view.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // The bounds of the inner layout are read on each touch, so they follow any resize
                // caused by the soft keyboard.
                int top = view.findViewById(R.id.popup_edittext_layout).getTop();
                int bottom = view.findViewById(R.id.popup_edittext_layout).getBottom();
                int left = view.findViewById(R.id.popup_edittext_layout).getLeft();
                int right = view.findViewById(R.id.popup_edittext_layout).getRight();
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Only the release counts, so a drag that ends outside the layout closes the
                // popup; returning true consumes every touch on the root view.
                if(event.getAction() == MotionEvent.ACTION_UP){
                    if(y < top || y > bottom || x < left || x > right){
                        dismiss();
                    }
                }
                return true;
            }
        });

    }

    public interface EditTextOnSubmitListener{
        public void onSubmit(String editTextValue);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_edittext_confirm:
                // Leading and trailing spaces are dropped, e.g. "  abc " is passed as "abc", and
                // an all-blank field passes an empty string.
                String editTextValue = editTextView.getText().toString().trim();
                onSelect.onSubmit(editTextValue);
                break;

            case R.id.btn_edittext_cancel:
                dismiss();
                break;
            default:
                break;
        }
        // Runs after every button, so confirm also closes the popup once the listener returns.
        dismiss();
    }

}
