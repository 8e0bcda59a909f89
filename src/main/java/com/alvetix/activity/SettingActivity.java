/*
 * Settings screen for the connected BLE device. It shows the device nickname and a set of feature
 * checkboxes, saves each checkbox to the private preferences file, and sends an off command
 * through the shared BluetoothLeService whenever a feature is unchecked. The receiver registered
 * in initData uses the views and preferences set up in initView. Device replies come back as
 * broadcasts to BleReceiver, which updates the continuous-pilot toggle, reacts to disconnection
 * and power changes, and completes the password change that the password popup starts. Feature
 * state is also mirrored in static fields of Constants and FunctionActivity.
 */
package com.alvetix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alvetix.BaseApplication;
import com.alvetix.R;
import com.alvetix.RemoteObservable;
import com.alvetix.ble.BleConstant;
import com.alvetix.ble.BluetoothLeService;
import com.alvetix.popup.EditTextPopup;
import com.alvetix.utils.AppManager;
import com.alvetix.utils.Constant;
import com.alvetix.utils.Constants;
import com.alvetix.utils.UIUtils;

/**
 * 设置界面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, RemoteObservable {
    private String TAG = "SettingActivity";
    private TextView nicknameTv;//用户昵称
    private CheckBox cb_blower, cb_night_light, cb_led_light, cb_split_flow, cb_aux;//复选框
    private ToggleButton tb_pilot;//常燃火
    private boolean hasReady = false;
    /**
     * Holds the password between submitting it and the BLE_CHECK_PWD_OK reply, so the success
     * branch stores exactly the value that was sent.
     */
    private String passwordValue;//修改的密码

    private SharedPreferences sp;
    private BleReceiver receiver;//蓝牙广播接受
    private BluetoothLeService bLeService;//蓝牙服务
    private LinearLayout show_split;

    private LinearLayout show_aux;
    private RelativeLayout show_pilot;
    private Handler mHandler;
    /**
     * True while the device power is on, which disables and dims the continuous-pilot toggle; it
     * is set from the launching intent and again from FIRE_POWER_CHANGED broadcasts.
     */
    private boolean powerIsOpen = false;
    private TextView tv_pilot;
    private TextView text_night_light;

    /**
     * Builds the UI from stored state: checkbox values come from preferences, each defaulting to
     * true when never saved, and the pilot toggle comes from FunctionActivity.pilotSwitch.
     */
    @Override
    protected void initView() {
        //电源状态
        powerIsOpen = getIntent().getBooleanExtra(Constant.POWER_STATUS(), false);
        setContentView(R.layout.activity_setting);
        findViewById(R.id.setting_layout).setOnClickListener(this);
        //相关配置信息
        sp = getSharedPreferences(Constant.EFIRE_CONFIG(), Context.MODE_PRIVATE);
        //蓝牙服务
        bLeService = BaseApplication.getBleService();

        cb_blower = findViewById(R.id.st_cb_blower);
        cb_night_light = findViewById(R.id.st_cb_night_light);
        cb_led_light = findViewById(R.id.st_cb_led_light);
        cb_split_flow = findViewById(R.id.st_cb_split_flow);
        cb_aux = findViewById(R.id.st_cb_aux);
        tb_pilot = findViewById(R.id.st_tb_continuous_pilot);
        show_split = findViewById(R.id.show_split);
        show_aux = findViewById(R.id.show_aux);
        show_pilot = findViewById(R.id.show_pilot);
        tv_pilot = findViewById(R.id.st_text_pilot);
        nicknameTv = findViewById(R.id.setting_tv_nickname);
        text_night_light = findViewById(R.id.text_night_light);
        //设置复选框状态
        cb_blower.setChecked(sp.getBoolean(Constant.BLOWER_SHOW(), true));
        cb_night_light.setChecked(sp.getBoolean(Constant.NIGHT_LIGHT(), true));
        cb_led_light.setChecked(sp.getBoolean(Constant.LED_LIGHT(), true));
        cb_split_flow.setChecked(sp.getBoolean(Constant.SPLIT_FLOW(), true));
        cb_aux.setChecked(sp.getBoolean(Constant.AUX(), true));
        findViewById(R.id.setting_btn_back).setOnClickListener(this);
        findViewById(R.id.setting_btn_switch).setOnClickListener(this);
        findViewById(R.id.setting_set_nickname_layout).setOnClickListener(this);
        findViewById(R.id.setting_set_password_layout).setOnClickListener(this);

        //拿到对应的昵称
        String nickname = BaseApplication.currentBleName;
        if (!TextUtils.isEmpty(BaseApplication.currentBleAddress)) {
            nickname = sp.getString(BaseApplication.currentBleAddress, nickname);
        }
        nicknameTv.setText(nickname);

        // With power on the pilot toggle cannot be changed; alpha 0.4 greys it out together with
        // its label, and 1 restores both.
        tb_pilot.setEnabled(!powerIsOpen);
        tb_pilot.setAlpha(powerIsOpen ? 0.4f : 1f);
        tv_pilot.setAlpha(powerIsOpen ? 0.4f : 1f);
        tb_pilot.setChecked(FunctionActivity.pilotSwitch);

        cb_blower.setOnCheckedChangeListener(this);
        cb_night_light.setOnCheckedChangeListener(this);
        cb_led_light.setOnCheckedChangeListener(this);
        cb_split_flow.setOnCheckedChangeListener(this);
        cb_aux.setOnCheckedChangeListener(this);
        tb_pilot.setOnCheckedChangeListener(this);//复选框的点击监听
    }

    /**
     * Registers for BLE and power broadcasts and then asks the device for its 0xE3 data; that
     * reply arrives as BLE_RESPONSE_DATA0XE3 and sets the pilot toggle.
     */
    @Override
    protected void initData() {
        mHandler = UIUtils.getMainHandler();
        IntentFilter intentFilter = new IntentFilter();
        receiver = new BleReceiver();
        intentFilter.addAction(BleConstant.ACTION_BLE_NONSUPPORT);//蓝牙不支持
        intentFilter.addAction(BleConstant.ACTION_GATT_CONNECTED);//连接
        intentFilter.addAction(BleConstant.ACTION_GATT_DISCONNECTED);//断开连接
        intentFilter.addAction(Constant.Action.BLE_CHECK_PWD_OK);//密码检查结果
        intentFilter.addAction(Constant.Action.BLE_RESPONSE_DATA0XE3);//读取0xe3数据
        //电源状态改变的广播
        intentFilter.addAction(Constant.Action.FIRE_POWER_CHANGED);
        //注册监听
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }

        // Requested only after registration, so the reply cannot arrive before the receiver is
        // listening.
        bLeService.read0xE3Data(false);
    }

    /**
     * Unregisters as soon as the screen finishes, so late broadcasts stop reaching it; nulling the
     * field makes the same guard in onDestroy skip a second unregister, which would throw
     * IllegalArgumentException.
     */
    @Override
    public void finish() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_btn_back: //返回
                finish();
                break;
            case R.id.setting_btn_switch: //换连接
                startActivity(new Intent(this, SettingSearchActivity.class));
                break;
            // Tapping an empty part of the layout hides the soft keyboard.
            case R.id.setting_layout: //布局根
                closeKeyboard(v);
                break;
            case R.id.setting_set_nickname_layout: //昵称设置
                new EditTextPopup(this, UIUtils.getString(R.string.tip_enter_nickname), false, nicknameOnSelect)
                        .showAtLocation((View) findViewById(R.id.setting_layout), Gravity.CENTER, 0, 0);
                break;
            case R.id.setting_set_password_layout: //密码设置
                new EditTextPopup(this, UIUtils.getString(R.string.tip_enter_password), true, passwordOnSelect)
                        .showAtLocation((View) findViewById(R.id.setting_layout), Gravity.CENTER, 0, 0);
                break;
            //默认情况不存在
            default:
                break;
        }
    }

    /**
     * Hides the soft keyboard for the window of v and moves focus to v, so no text field keeps it.
     */
    private void closeKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        v.requestFocus();
    }

    /**
     * Each feature follows one pattern: unchecking saves false, sends the matching off command and
     * resets the shared state in Constants, while checking only saves true and sends nothing.
     * Calling setChecked with the state the button already has does not fire this listener again.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.st_cb_blower: //风机开关
                if (!compoundButton.isChecked()) { //关闭风机
                    sp.edit().putBoolean(Constant.BLOWER_SHOW(), false).commit();
                    cb_blower.setChecked(false);
                    // Speed 0 stops the blower, and Constants.blowerSpeed is reset to match.
                    bLeService.controlBlowerSpeed((byte) 0, false);
                    Constants.blowerSpeed = 0f;
                } else { //打开风机
                    sp.edit().putBoolean(Constant.BLOWER_SHOW(), true).commit();
                    cb_blower.setChecked(true);
                }
                break;

            case R.id.st_cb_night_light: //夜灯开关
                if (!compoundButton.isChecked()) { //关闭
                    sp.edit().putBoolean(Constant.NIGHT_LIGHT(), false).commit();
                    cb_night_light.setChecked(false);
                    bLeService.sendNightLight((byte) 0, false);
                    Constants.nightlight = 0f;
                } else { //打开
                    sp.edit().putBoolean(Constant.NIGHT_LIGHT(), true).commit();
                    cb_night_light.setChecked(true);
                }
                break;

            case R.id.st_cb_led_light: //灯光开关
                if (!compoundButton.isChecked()) { //关闭灯光
                    sp.edit().putBoolean(Constant.LED_LIGHT(), false).commit();
                    cb_led_light.setChecked(false);
                    // Turning the lights off also clears the cycle, ember-bed and color selection
                    // flags and sets view_color to true.
                    bLeService.sendLightOffCmd(false);
                    Constants.lights = false;//将全局变量关闭
                    Constants.cycleClick = false;//闪烁按钮关闭
                    Constants.emberBedClick = false;
                    Constants.colorClick = false;
                    Constants.view_color = true;
                } else {//打开灯光
                    sp.edit().putBoolean(Constant.LED_LIGHT(), true).commit();
                    cb_led_light.setChecked(true);
                }
                break;

            case R.id.st_cb_split_flow: //分流开关
                if (!compoundButton.isChecked()) { //关闭
                    sp.edit().putBoolean(Constant.SPLIT_FLOW(), false).commit();
                    cb_split_flow.setChecked(false);
                    bLeService.sendSplitFlow(false, false);
                    Constants.splitFlow = false;
                } else { //打开
                    sp.edit().putBoolean(Constant.SPLIT_FLOW(), true).commit();
                    cb_split_flow.setChecked(true);
                }
                break;

            case R.id.st_cb_aux: //附加功能
                if (!compoundButton.isChecked()) { //关闭
                    sp.edit().putBoolean(Constant.AUX(), false).commit();
                    cb_aux.setChecked(false);
                    bLeService.sendAuxiliaryContact(false, false);
                    Constants.aux = false;
                } else { //打开
                    sp.edit().putBoolean(Constant.AUX(), true).commit();
                    cb_aux.setChecked(true);
                }
                break;
            // The pilot toggle is not stored in preferences; its state lives in
            // FunctionActivity.pilotSwitch, and both on and off send a BLE command.
            case R.id.st_tb_continuous_pilot:
                if (compoundButton.isChecked()) {
                    bLeService.sendPilot(true, false);
                    FunctionActivity.pilotSwitch = true;
                } else {
                    bLeService.sendPilot(false, false);
                    FunctionActivity.pilotSwitch = false;
                }
                break;
            //默认情况下不存在
            default:
                break;
        }
    }

    /**
     * Handles device broadcasts while the screen is registered; the actions are matched in turn
     * and only the first match runs.
     */
    private class BleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            byte result = -1;
            //0xe3
            if (Constant.Action.BLE_RESPONSE_DATA0XE3.equals(action)) {
                //常燃火开关状态
                FunctionActivity.pilotSwitch = intent.getBooleanExtra("pilotSwitch", false);
                // The listener is removed around setChecked, so a state reported by the device is
                // not sent back as a sendPilot command.
                tb_pilot.setOnCheckedChangeListener(null);
                tb_pilot.setChecked(FunctionActivity.pilotSwitch);
                tb_pilot.setOnCheckedChangeListener(SettingActivity.this);
            } else //蓝牙不支持
                if (BleConstant.ACTION_BLE_NONSUPPORT.equals(action)) {
                    Toast.makeText(SettingActivity.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_LONG).show();
                } else //已经连接，不做处理
                    if (BleConstant.ACTION_GATT_CONNECTED.equals(action)) {
                    } else //已经断开连接
                        if (BleConstant.ACTION_GATT_DISCONNECTED.equals(action)) {
                            Log.d(TAG, "断开连接！");
                            // Only the foreground instance reacts: it clears the current device
                            // name and address, finishes every activity except
                            // SearchDeviceActivity, and opens that screen to search again.
                            if (AppManager.getAppManager().currentActivity() != null) {
                                if (AppManager.getAppManager().currentActivity() == SettingActivity.this) {
                                    BaseApplication.currentBleName = null;
                                    BaseApplication.currentBleAddress = null;
                                    AppManager.getAppManager().finishOtherActivity(SearchDeviceActivity.class);
                                    startActivity(new Intent(SettingActivity.this, SearchDeviceActivity.class));
                                }
                            }
                        } else //密码检查结果
                            if (Constant.Action.BLE_CHECK_PWD_OK.equals(action)) {
                                // The value -1 is returned when the extra is missing; like any
                                // value other than 0 or 1, it falls through the switch with no
                                // action.
                                result = intent.getByteExtra(Constant.CHECK_PWD_RESULT(), (byte) -1);//密码结果
                                switch (result) {
                                    case 0://成功
                                        // The password is stored under PWD_MAC() followed by the
                                        // device address, and the screen closes only on this
                                        // success reply.
                                        sp.edit().putString(Constant.PWD_MAC() + BaseApplication.currentBleAddress, passwordValue).commit();
                                        Toast.makeText(UIUtils.getContext(), R.string.tip_password_success, Toast.LENGTH_SHORT).show();
                                        finish();
                                        break;
                                    case 1: //失败
                                        Toast.makeText(UIUtils.getContext(), R.string.tip_password_fail, Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            } else if (Constant.Action.FIRE_POWER_CHANGED.equals(action)) {
                                //电源改变
                                powerIsOpen = intent.getBooleanExtra(Constant.POWER_STATUS(), false);
                                tb_pilot.setEnabled(!powerIsOpen);
                                tb_pilot.setAlpha(powerIsOpen ? 0.4f : 1f);
                                tv_pilot.setAlpha(powerIsOpen ? 0.4f : 1f);
                            }
        }
    }

    /**
     * 昵称确定点击监听
     */
    private EditTextPopup.EditTextOnSubmitListener nicknameOnSelect = new EditTextPopup.EditTextOnSubmitListener() {
        // Empty input is ignored. Otherwise the nickname is saved under the current MAC address
        // key, NAME_IS_UPDATE is set to true, and the screen closes.
        @Override
        public void onSubmit(String input) {
            if (!TextUtils.isEmpty(input)) {
                sp.edit().putString(BaseApplication.currentBleAddress, input).commit();
                sp.edit().putBoolean(Constant.NAME_IS_UPDATE(), true).commit();
                nicknameTv.setText(input);
                Toast.makeText(SettingActivity.this, R.string.tip_nickname_changed, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };

    /**
     * 密码确定监听
     */
    private EditTextPopup.EditTextOnSubmitListener passwordOnSelect = new EditTextPopup.EditTextOnSubmitListener() {
        // Input shorter than 1 or longer than 10 characters, or a missing BLE service, is ignored
        // without any message.
        @Override
        public void onSubmit(String input) {
            //密码的长度在1-10之间，蓝牙服务不为空
            if (!TextUtils.isEmpty(input) && input.length() > 0 && input.length() <= 10 && bLeService != null) {
                passwordValue = input;
                if (!TextUtils.isEmpty(passwordValue)) {
                    // The change takes two writes: sendPasswordSet goes first, then
                    // sendPasswordData sends the characters 200 ms later on the main handler. The
                    // outcome is handled when BLE_CHECK_PWD_OK reaches BleReceiver.
                    bLeService.sendPasswordSet(false); //发送修改密码
                    //延迟发送密码数据
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bLeService.sendPasswordData(passwordValue.toCharArray(), false); //发送具体的密码数据
                        }
                    }, 200);
                } else {
                    Toast.makeText(UIUtils.getContext(), R.string.pwd_empty, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
}
