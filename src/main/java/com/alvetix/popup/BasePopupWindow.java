/*
 * Base popup with protected fields for a content view, cancel and submit buttons and a submit
 * listener; its constructor sets none of them.
 */
package com.alvetix.popup;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

public class BasePopupWindow extends PopupWindow {

    protected OnSubmitListener onSubmit;
    protected View view;
    protected Button winCancelBtn;
    protected Button winSubmitBtn;

    public BasePopupWindow(Context context) {
        super(context);

    }
    // 编辑文字框提交文字的接口
    public interface OnSubmitListener{
        public void onSubmit(String result);
    }
}
