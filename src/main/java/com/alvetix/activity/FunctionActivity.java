/*
 * Drives the main control screen for a connected BLE device, keeping the switches, sliders, colour
 * swatch and timer in step with the device. Shared device state lives in static Constants fields,
 * so the screen can be rebuilt from them. setData copies that cache into the widgets on every
 * resume. User actions send commands through BluetoothLeService and write the new value back into
 * Constants. Device replies arrive as broadcasts; BleBroadcastReceiver reconciles them with the
 * cache and updates the widgets. A CountDownTimer shows the remaining timer. Losing the
 * connection, or having no current address, opens the search screen and finishes this one.
 */
package com.alvetix.activity;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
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
import com.alvetix.popup.BasePopupWindow;
import com.alvetix.popup.ColorPickerPopupWindow;
import com.alvetix.popup.TwoWheelView;
import com.alvetix.utils.AppManager;
import com.alvetix.utils.Constant;
import com.alvetix.utils.Constants;
import com.alvetix.utils.DateUtils;
import com.alvetix.utils.LocationUtils;
import com.alvetix.utils.LogUtils;
import com.alvetix.utils.UIUtils;
import com.alvetix.view.ColorPickView;
import com.alvetix.widget.RectRegion;
import com.alvetix.widget.RemoteLayerView;
import com.alvetix.widget.VerticalSeekBar;
import com.xw.repo.BubbleSeekBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One click listener serves every control. onClick branches on the view id, so a new clickable
 * view needs both a setOnClickListener call in initView and a case in the switch.
 */
public class FunctionActivity extends BaseActivity implements View.OnClickListener, RemoteObservable {

    protected String TAG;
    /**
     * Set when the user releases the flame or blower bar, or taps the small-wind icon or text. The
     * bar listeners send or cache progress only while it is true, and power-off clears it so the
     * bars can be reset without counting as user input.
     */
    private boolean isMove = false;
    /**
     * Set by releasing the night light bar or tapping the small-light icon or text. The night
     * light listeners send and cache only while it is true.
     */
    private boolean isNightlight = false;
    /**
     * Set on each release of the flame bar. Both flame send paths also require it.
     */
    private boolean isFirstFlameHeight = false;
    /**
     * syncTimer is created in initData and cancelled in onDestroy. syncTimeTask holds the one
     * repeating task scheduled on it, which is replaced on each timer submit.
     */
    private Timer syncTimer;
    private SyncTimeTask syncTimeTask;
    /**
     * Remaining timer time, written by TimeCount.onTick, the timer response and the wheel submit.
     * It is read by SyncTimeTask on the Timer thread and by the wheel prefill.
     */
    protected int mTimingHour;
    protected int mTimingMinute;
    public int mTimingSecond;
    private String deviceMac;
    private int width, height;
    private LinearLayout fn_layout;
    /**
     * Static, so it outlives the activity. It is set from the pilotSwitch extra of each 0xE3
     * response.
     */
    public static boolean pilotSwitch;
    private BleBroadcastReceiver bleFnReceiver;
    protected VerticalSeekBar mVerticalSeekBar;
    /**
     * Only one countdown is kept. Each place that starts a new one cancels the previous one first,
     * so two countdowns never update the timer views at once.
     */
    private TimeCount mTimeCount;
    private BluetoothLeService bLeService;
    private ToggleButton powerToggle, lightsToggle, cycleToggle, emberBedToggle, auxToggle, splitFlowToggle;
    private TextView colorText, setHourTv, setMinuteTv, nicknameTv, timeDotView;
    private RelativeLayout show_blower, show_night_light, setColorRl, fn_rl_set_timer;
    private LinearLayout show_led_light, show_split, show_aux, time_show;
    private TextView fn_tv_small_wind, fn_tv_small_light, fn_tv_split_flow;
    private ImageView fn_iv_small_light, fn_iv_small_wind;
    private Button settingBtn, clearTimerBtn;
    private BubbleSeekBar flameHeightSb, blowerSpeedSb, nightLightSb;
    private ColorPickerPopupWindow colorPickerPopupWindow;
    /**
     * Preferences file that holds the saved colour, the section visibility flags, the nickname
     * flag and the device MAC.
     */
    private SharedPreferences sp;
    /**
     * Last colour from the picker or from a device colour response. setLastColor treats 0 as no
     * colour known and sends nothing.
     */
    private int mCurrentColor;
    private View view_blower, view_night_light, view_led_light, view_flame_height,
            view_blower_speed, disableSetColorView, disableSetTimerView;
    /**
     * True while a countdown that the device reported or the user submitted is running. It decides
     * whether the timer wheel opens at the remaining time or at 00:00.
     */
    private boolean timerOn;

    private String newNickname;

    /**
     * Issues a read for every characteristic that matches SOFTWARE_REVISION_CHARACTER, across all
     * services. It depends on bLeService having been set in initView.
     */
    private void readDeviceInfo() {
        List<BluetoothGattService> serviceList = bLeService.getSupportedGattServices();
        for (BluetoothGattService service : serviceList) {
            List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();
            if (!characteristicList.isEmpty()) {
                for (final BluetoothGattCharacteristic characteristic : characteristicList) {
                    if (characteristic.getUuid().equals(BleConstant.SOFTWARE_REVISION_CHARACTER)) {
                        LogUtils.v("getCharacteristics: " + characteristic.getUuid());
                        bLeService.readCharacteristic(characteristic);
                    }
                }
            }
        }
    }

    /**
     * Gives all six toggles the same size taken from the screen width. Example at 1080 px wide and
     * density 3: (1080 − 60) × 9 / 31.8 = 288.68, minus 30 gives 258 px wide, and 258 / 4 gives 64
     * px high by integer division. The int product is formed before the float division.
     */
    private void setupSize() {
        DisplayMetrics metric = getResources().getDisplayMetrics();
        width = metric.widthPixels;  // 屏幕宽度（像素）
        height = metric.heightPixels;  // 屏幕高度（像素）
        int w = (int) ((width - dp2px(20)) * 9 / 31.8F - dp2px(10));
        ViewGroup.LayoutParams auxParams = auxToggle.getLayoutParams();
        ViewGroup.LayoutParams splitParams = splitFlowToggle.getLayoutParams();
        ViewGroup.LayoutParams powerParams = powerToggle.getLayoutParams();
        ViewGroup.LayoutParams lightParams = lightsToggle.getLayoutParams();
        ViewGroup.LayoutParams cycleParams = cycleToggle.getLayoutParams();
        ViewGroup.LayoutParams emberParams = emberBedToggle.getLayoutParams();
        auxParams.width = w;
        auxParams.height = w / 4;
        splitParams.width = w;
        splitParams.height = w / 4;
        powerParams.width = w;
        powerParams.height = w / 4;
        lightParams.width = w;
        lightParams.height = w / 4;
        cycleParams.width = w;
        cycleParams.height = w / 4;
        emberParams.width = w;
        emberParams.height = w / 4;
        auxToggle.setLayoutParams(auxParams);
        splitFlowToggle.setLayoutParams(splitParams);
        powerToggle.setLayoutParams(powerParams);
        lightsToggle.setLayoutParams(lightParams);
        cycleToggle.setLayoutParams(cycleParams);
        emberBedToggle.setLayoutParams(emberParams);
    }

    @Override
    protected void initView() {
        // The service is taken from the application before anything else, because readDeviceInfo
        // at the end of this method and the later initData both call into it.
        bLeService = BaseApplication.getBleService();
        setContentView(R.layout.activity_function);
        time_show = findViewById(R.id.time_show);
        nightLightSb = findViewById(R.id.fn_sb_light_speed);
        flameHeightSb = findViewById(R.id.fn_sb_fire_force);
        blowerSpeedSb = findViewById(R.id.fn_sb_wind_speed);
        fn_layout = findViewById(R.id.fn_layout);
        show_blower = findViewById(R.id.show_blower);
        fn_tv_split_flow = findViewById(R.id.fn_tv_split_flow);
        show_night_light = findViewById(R.id.show_night_light);
        show_led_light = findViewById(R.id.show_led_light);
        show_split = findViewById(R.id.show_split);
        show_aux = findViewById(R.id.show_aux);
        splitFlowToggle = findViewById(R.id.fn_tg_split_flow);
        auxToggle = findViewById(R.id.fn_tg_aux);
        powerToggle = findViewById(R.id.fn_tg_power);
        settingBtn = findViewById(R.id.fn_setting_btn);
        lightsToggle = findViewById(R.id.fn_tg_lights);
        cycleToggle = findViewById(R.id.fn_tg_cycle);
        colorText = findViewById(R.id.fn_tv_set_color);
        setColorRl = findViewById(R.id.fn_rl_set_color);
        disableSetColorView = findViewById(R.id.fn_v_disable);
        disableSetTimerView = findViewById(R.id.fn_timer_disable);
        emberBedToggle = findViewById(R.id.fn_tg_bmber_red);
        fn_rl_set_timer = findViewById(R.id.fn_rl_set_timer);
        setHourTv = findViewById(R.id.fn_tv_hour);
        setMinuteTv = findViewById(R.id.fn_tv_minute);
        timeDotView = findViewById(R.id.fn_tv_dot);
        clearTimerBtn = findViewById(R.id.fn_btn_clear_timer);
        view_blower = findViewById(R.id.view_blower);
        view_night_light = findViewById(R.id.view_night_light);
        view_led_light = findViewById(R.id.view_led_light);
        view_flame_height = findViewById(R.id.view_flame_height);
        view_blower_speed = findViewById(R.id.view_blower_speed);
        fn_iv_small_wind = findViewById(R.id.fn_iv_small_wind);
        fn_iv_small_light = findViewById(R.id.fn_iv_small_light);
        fn_tv_small_wind = findViewById(R.id.fn_tv_small_wind);
        fn_tv_small_light = findViewById(R.id.fn_tv_small_light);
        findViewById(R.id.fn_ib_ver_info).setOnClickListener(this);
        nicknameTv = findViewById(R.id.fn_tv_nickname);
        sp = getSharedPreferences(Constant.EFIRE_CONFIG(), MODE_PRIVATE);
        // The swatch first shows the colour saved by onColorChange. setData overwrites it with
        // Constants.colorRGB on resume.
        int colorInt = sp.getInt(Constant.COLOR(), 0xFFF);
        colorText.setBackgroundColor(colorInt);
        powerToggle.setOnClickListener(this);
        lightsToggle.setOnClickListener(this);
        cycleToggle.setOnClickListener(this);
        emberBedToggle.setOnClickListener(this);
        splitFlowToggle.setOnClickListener(this);
        auxToggle.setOnClickListener(this);
        fn_rl_set_timer.setOnClickListener(this);
        clearTimerBtn.setOnClickListener(this);
        setColorRl.setOnClickListener(this);
        settingBtn.setOnClickListener(this);
        fn_iv_small_wind.setOnClickListener(this);
        fn_tv_small_wind.setOnClickListener(this);
        fn_iv_small_light.setOnClickListener(this);
        fn_tv_small_light.setOnClickListener(this);
        // Start in the powered-off, lights-off state: the flame and blower bars, cycle, ember bed,
        // colour and timer are disabled, and the overlays cover colour and timer. setData later
        // applies the cached state.
        flameHeightSb.setEnabled(false);
        blowerSpeedSb.setEnabled(false);
        cycleToggle.setEnabled(false);
        emberBedToggle.setEnabled(false);
        setColorRl.setEnabled(false);
        fn_rl_set_timer.setEnabled(false);
        clearTimerBtn.setEnabled(false);
        nightLightSb.setEnabled(true);
        splitFlowToggle.setEnabled(true);
        auxToggle.setEnabled(true);
        disableSetColorView.setVisibility(View.VISIBLE);
        disableSetTimerView.setVisibility(View.VISIBLE);
        // The seek bar listeners are attached before setupSize and before the first service read.
        setSeekBar();
        setupSize();
        readDeviceInfo();
    }

    /**
     * Each section's visibility comes from a preference flag that defaults to shown. Blower, night
     * light and LED each hide a companion view along with the section. Aux uses INVISIBLE, so its
     * space is kept when it is hidden, while the others use GONE.
     */
    private void showControl() {
        show_blower.setVisibility(sp.getBoolean(Constant.BLOWER_SHOW(), true) ? View.VISIBLE : View.GONE);
        view_blower.setVisibility(sp.getBoolean(Constant.BLOWER_SHOW(), true) ? View.VISIBLE : View.GONE);
        show_night_light.setVisibility(sp.getBoolean(Constant.NIGHT_LIGHT(), true) ? View.VISIBLE : View.GONE);
        view_night_light.setVisibility(sp.getBoolean(Constant.NIGHT_LIGHT(), true) ? View.VISIBLE : View.GONE);
        show_led_light.setVisibility(sp.getBoolean(Constant.LED_LIGHT(), true) ? View.VISIBLE : View.GONE);
        view_led_light.setVisibility(sp.getBoolean(Constant.LED_LIGHT(), true) ? View.VISIBLE : View.GONE);
        show_split.setVisibility(sp.getBoolean(Constant.SPLIT_FLOW(), true) ? View.VISIBLE : View.GONE);
        show_aux.setVisibility(sp.getBoolean(Constant.AUX(), true) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void initData() {
        // The timer must exist before a timer submit, because the submit listener schedules the
        // hourly sync only when syncTimer is not null.
        syncTimer = new Timer();
        bleFnReceiver = new BleBroadcastReceiver();
        IntentFilter bleFilter = new IntentFilter();
        bleFilter.addAction(BleConstant.ACTION_GATT_DISCONNECTED);
        bleFilter.addAction(Constant.Action.BLE_RESPONSE_LIGHTSTATE);
        bleFilter.addAction(Constant.Action.BLE_RESPONSE_LIGHTCOLOR);
        bleFilter.addAction(Constant.Action.BLE_RESPONSE_DATA0XE2);
        bleFilter.addAction(Constant.Action.BLE_RESPONSE_DATA0XE4);
        bleFilter.addAction(Constant.Action.BLE_RESPONSE_TIMER);
        bleFilter.addAction(Constant.Action.BLE_RESPONSE_POWERSTATE);
        bleFilter.addAction(Constant.Action.BLE_RESPONSE_DATA0XE3);
        bleFilter.addAction(Constant.Action.BLE_SETTING_STATE);
        // On API 33 and later, dynamic receivers must declare whether they are exported. This one
        // is registered as not exported, so it takes broadcasts from the app itself and the
        // system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(bleFnReceiver, bleFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(bleFnReceiver, bleFilter);
        }
        bLeService.sendCheckRemoter(false);
    }

    /**
     * Copies the Constants cache into the widgets. Flame height is cached 1-based and the bar is
     * 0-based: a cache of 3 gives progress 2, and 0 or less gives 0. The blower and night light
     * caches hold raw bar progress, so they are set unchanged.
     */
    private void setData() {
        // The 0xE6 read is only requested here. Any reply arrives later through the receiver.
        bLeService.read0xE6Data(false);
        powerToggle.setChecked(Constants.power);

        if (Constants.flameHeight <= 0) {
            flameHeightSb.setProgress(0);
        } else {
            flameHeightSb.setProgress(Constants.flameHeight - 1);
        }

        view_flame_height.setVisibility(Constants.view_flameHeight ? View.VISIBLE : View.GONE);
        flameHeightSb.setEnabled(Constants.flameHeightClick);
        blowerSpeedSb.setProgress(Constants.blowerSpeed);
        blowerSpeedSb.setEnabled(Constants.blowerSpeedClick);
        view_blower_speed.setVisibility(Constants.view_blowerSpeed ? View.VISIBLE : View.GONE);
        nightLightSb.setProgress(Constants.nightlight);
        lightsToggle.setChecked(Constants.lights);
        cycleToggle.setChecked(Constants.cycle);

        cycleToggle.setEnabled(Constants.cycleClick);
        emberBedToggle.setChecked(Constants.emberBed);

        emberBedToggle.setEnabled(Constants.emberBedClick);
        setColorRl.setEnabled(Constants.colorClick);
        disableSetColorView.setVisibility(Constants.view_color ? View.VISIBLE : View.GONE);
        colorText.setBackgroundColor(Constants.colorRGB);
        splitFlowToggle.setChecked(Constants.splitFlow);
        auxToggle.setChecked(Constants.aux);
        disableSetTimerView.setVisibility(Constants.view_timer ? View.VISIBLE : View.GONE);
        fn_rl_set_timer.setEnabled(Constants.timerClick);
        clearTimerBtn.setEnabled(Constants.timerBtnClick);

    }

    /**
     * Two guards run first: with no service nothing happens, and with no current address checkBle
     * opens the search screen and finishes.
     */
    public void onClick(View v) {
        if (bLeService == null) {
            return;
        }

        if(!checkBle()){
            return;
        }
        switch (v.getId()) {
            case R.id.fn_tg_power:
                // Power on enables both bars and hides their overlays, sends the power command,
                // then requests 0xE4 data. The receiver fills the bars from that reply.
                if (powerToggle.isChecked()) {
                    flameHeightSb.setEnabled(true);
                    blowerSpeedSb.setEnabled(true);
                    view_blower_speed.setVisibility(View.INVISIBLE);
                    view_flame_height.setVisibility(View.INVISIBLE);
                    bLeService.sendPowerOnCmd(false);
                    bLeService.read0xE4Data(false);
                } else {
                    // With isMove false, the bar listeners neither send nor cache, so the progress
                    // resets below only change the screen. The cache is cleared by hand so that a
                    // later setData shows the off state.
                    isMove = false;
                    flameHeightSb.setProgress(0);
                    blowerSpeedSb.setProgress(0);
                    flameHeightSb.setEnabled(false);
                    blowerSpeedSb.setEnabled(false);
                    view_blower_speed.setVisibility(View.VISIBLE);
                    view_flame_height.setVisibility(View.VISIBLE);
                    bLeService.sendPowerOffCmd(false);
                    Constants.flameHeight = 0; Constants.blowerSpeed = 0;
                    Constants.view_flameHeight = true; Constants.view_blowerSpeed = true;
                    Constants.flameHeightClick = false; Constants.blowerSpeedClick = false;
                }

                // The timer is re-checked after every power change. With power and lights off and
                // the night light at 0, it is disabled and a zero timer is sent.
                Constants.power = powerToggle.isChecked();
                timerViewState(true);
                break;
            case R.id.fn_rl_set_color:
                // The picker popup is created once and reused. Colour picks go to
                // mOnColorChangedListener.
                if (colorPickerPopupWindow == null) {
                    colorPickerPopupWindow = new ColorPickerPopupWindow(this, mOnColorChangedListener);
                }
                colorPickerPopupWindow.getMeasuredWidth();
                colorPickerPopupWindow.getMeasuredHeight();
                int[] location = new int[2];
                colorText.getLocationOnScreen(location);
                colorPickerPopupWindow.showAtLocation(colorText, Gravity.CENTER, 0, 0);
                break;
            case R.id.fn_tg_lights:
                // Cycle and ember bed can only be used while the lights are on, so both follow the
                // lights toggle, and their flags are cached for setData.
                if (lightsToggle.isChecked()) {
                    bLeService.sendLightOnCmd(false);
                    emberBedToggle.setEnabled(true);
                    cycleToggle.setEnabled(true);
                    Constants.cycleClick = true;Constants.emberBedClick = true;
                } else {
                    bLeService.sendLightOffCmd(false);
                    emberBedToggle.setEnabled(false);
                    cycleToggle.setEnabled(false);
                    Constants.cycleClick = false;Constants.emberBedClick = false;
                }
                timerViewState(true);
                Constants.lights = lightsToggle.isChecked();
                // colorState must run before setLastColor, because both check the same lights,
                // ember bed and cycle condition. The last colour is re-sent 500 ms later only in
                // plain colour mode.
                colorState();
                setLastColor();
                break;
            case R.id.fn_tg_bmber_red:

                // Ember bed and cycle exclude each other. Turning one on unchecks the other on
                // screen and in the cache, but only the command for the one turned on is sent.
                if (emberBedToggle.isChecked()) {
                    cycleToggle.setChecked(false);
                    bLeService.sendEmberBed(true, false);
                    Constants.emberBed = true;
                    Constants.cycle = false;
                } else {
                    bLeService.sendEmberBed(false, false);
                    Constants.emberBed = false;
                }
                colorState();
                break;
            case R.id.fn_tg_cycle:
                if (cycleToggle.isChecked()) {
                    emberBedToggle.setChecked(false);
                    bLeService.sendCycle(true, false);
                    Constants.cycle = true;
                    Constants.emberBed = false;
                } else {
                    bLeService.sendCycle(false, false);
                    Constants.cycle = false;
                }
                colorState();
                break;
            // Split flow and aux each send their new state and then cache it. Neither depends on
            // power or lights.
            case R.id.fn_tg_split_flow:
                if (splitFlowToggle.isChecked()) {
                    bLeService.sendSplitFlow(true, false);
                } else {
                    bLeService.sendSplitFlow(false, false);
                }
                Constants.splitFlow = splitFlowToggle.isChecked();
                break;
            case R.id.fn_tg_aux:
                if (auxToggle.isChecked()) {
                    bLeService.sendAuxiliaryContact(true, false);
                } else {
                    bLeService.sendAuxiliaryContact(false, false);
                }
                Constants.aux = auxToggle.isChecked();
                break;
            case R.id.fn_rl_set_timer:
                // The wheel is pre-filled only while a countdown with time left is running;
                // otherwise it starts at "00" "00". It is pre-filled with the remaining time
                // rounded up by one minute: 1h 29m left gives 90 minutes, shown as "1" and "30".
                if (timerOn) {
                    int minute = mTimingHour * 60 + mTimingMinute;
                    if (minute > 0) {
                        int tmp = (minute + 1);// 秒、分舍去 + 1
                        int reHour = tmp / 60;// 小时
                        int reMinute = tmp % 60;// 分钟
                        timerWheelView = new TwoWheelView(
                                this,
                                DateUtils.getHour(),
                                DateUtils.getMinute(),
                                reHour + "",
                                reMinute + "",
                                mTimerOnSubmitListener);
                    } else {
                        timerWheelView = new TwoWheelView(
                                this,
                                DateUtils.getHour(),
                                DateUtils.getMinute(),
                                "00",
                                "00",
                                mTimerOnSubmitListener);
                    }
                } else {
                    timerWheelView = new TwoWheelView(
                            this,
                            DateUtils.getHour(),
                            DateUtils.getMinute(),
                            "00",
                            "00",
                            mTimerOnSubmitListener);
                }
                // The wheel popup is placed with its right edge 12 dp inside time_show's right
                // edge and its bottom 1 dp above time_show's top, using an assumed size of 218 by
                // 200 dp. At density 3 that is a width of 654 px.
                int popupWidth = dp2px(218);
                int popupHeight = dp2px(200);

                int[] locations = new int[2];
                time_show.getLocationOnScreen(locations);
                timerWheelView.showAtLocation(time_show, Gravity.NO_GRAVITY,
                        locations[0] + time_show.getMeasuredWidth() - popupWidth
                                - UIUtils.dip2px(12),
                        locations[1] - popupHeight - UIUtils.dip2px(1));
                break;
            // The small-wind icon and text share one case. Both mark a user move and set the
            // blower bar to 0, then re-check the timer.
            case R.id.fn_iv_small_wind:
            case R.id.fn_tv_small_wind:
                isMove = true;
                blowerSpeedSb.setProgress(0);
                timerViewState(true);
                break;
            // Setting the night light to 0 here can disable the timer when power and lights are
            // also off, because timerViewState reads the bar's progress.
            case R.id.fn_iv_small_light:
            case R.id.fn_tv_small_light:
                isNightlight = true;
                nightLightSb.setProgress(0);
                timerViewState(true);
                break;
            case R.id.fn_setting_btn:
                Intent intent = new Intent(this, SettingActivity.class);
                // The settings screen receives the current power toggle state as an extra.
                intent.putExtra(Constant.POWER_STATUS(), powerToggle.isChecked());
                startActivity(intent);
                break;
            case R.id.fn_ib_ver_info:
                Intent verInfoIntent = new Intent(this, VerInfoActivity.class);
                startActivity(verInfoIntent);
                break;
            // Clearing shows dashes, sends a zero timer with its flag false, and resets the
            // remaining time. With timerOn false, the next wheel opens at 00:00.
            case R.id.fn_btn_clear_timer:
                setHourTv.setText("--");
                setMinuteTv.setText("--");
                timeDotView.setVisibility(View.VISIBLE);
                bLeService.sendTimerCmd(0, 0, false, false);
                if (mTimeCount != null) {
                    mTimeCount.cancel();
                }
                mTimingHour = 0;
                mTimingMinute = 0;
                mTimingSecond = 0;
                timerOn = false;
                break;
            default:
                break;
        }
    }

    /**
     * Each bar has three callbacks. The release and final callbacks send to the device, while
     * onProgressChanged only writes Constants. Any callback that finds the connection not ready
     * goes to the search screen. The flame and blower bars also do nothing while the power toggle
     * is off.
     */
    private void setSeekBar() {
        flameHeightSb.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                // Release sets both flags, so the send below runs whenever power is on and the
                // link is ready.
                isMove = true;
                isFirstFlameHeight = true;
                if (bLeService != null) {
                	// Only STATE_BLE_READY sends. Any other state opens the search screen and
                	// finishes this activity.
                	if(bLeService.getCurrentConnState() == BluetoothLeService.STATE_BLE_READY){
                		if (isMove) {
                            if (!powerToggle.isChecked()) {
                                return;
                            }
                            if (isFirstFlameHeight) {
                                // The bar is 0-based and the device level 1-based: a progressFloat
                                // of 2.0 is sent as 3 and cached as 3.0, which setData turns back
                                // into progress 2.
                                bLeService.controlFlameHeight((byte) (progressFloat + 1), false);
                                Constants.flameHeight = (progressFloat + 1);
                            }
                        } else {
                            isMove = false;
                        }
                	}else{
                		gotoSearch();
                	}
                }
            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                if (bLeService != null) {
                	if(bLeService.getCurrentConnState() == BluetoothLeService.STATE_BLE_READY){
                		if (isMove) {
                            if (!powerToggle.isChecked()) {
                                return;
                            }
                            if (isFirstFlameHeight) {
                                bLeService.controlFlameHeight((byte) (progressFloat + 1), false);

                            }
                        } else {
                            isMove = false;
                        }
                	}else{
                		gotoSearch();
                	}
                }
            }

            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                if (bLeService != null) {
                	if(bLeService.getCurrentConnState() == BluetoothLeService.STATE_BLE_READY){
                		if (isMove) {
                            if (!powerToggle.isChecked()) {
                                return;
                            }
                            if (isFirstFlameHeight) {
                                Constants.flameHeight = (progressFloat + 1);
                            }
                        } else {
                            isMove = false;
                        }
                	}else{
                		gotoSearch();
                	}
                }
            }

        });
        blowerSpeedSb.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                isMove = true;
                // Converts bar progress to a device step by rounding tenths half up. Any nonzero
                // progress gives at least step 1. Examples: 0 → 0, 4 → 0 plus a remainder of 4 →
                // 1, 15 → 2, 24 → 2, 25 → 3.
                int step = (int)(progress / 10.0 + 0.5);
                int remainder = progress % 10;
                byte data = 0;
                if (step <= 0) {
                    if (remainder <= 0) {
                        data = 0;
                    } else {
                        data = (byte) (step + 1);
                    }
                } else {
                    data = (byte) step;
                }
                if (bLeService != null) {
                	if(bLeService.getCurrentConnState() == BluetoothLeService.STATE_BLE_READY){
                		if (isMove) {
                            if (!powerToggle.isChecked()) {
                                return;
                            }
                            bLeService.controlBlowerSpeed(data, false);
                            // The cache keeps the raw bar value, not the step. The 0xE4 branch of
                            // the receiver divides it by 10 before comparing it with the device's
                            // byte.
                            Constants.blowerSpeed = progressFloat;
                        } else {
                            isMove = false;
                        }
                	}else{
                		gotoSearch();
                	}
                }

            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                int step = (int)(progress / 10.0 + 0.5);
                int remainder = progress % 10;
                byte data = 0;
                if (step <= 0) {
                    if (remainder <= 0) {
                        data = 0;
                    } else {
                        data = (byte) (step + 1);
                    }
                } else {
                    data = (byte) step;
                }

                if (bLeService != null) {
                	if(bLeService.getCurrentConnState() == BluetoothLeService.STATE_BLE_READY){
                		if (isMove) {
                            if (!powerToggle.isChecked()) {
                                return;
                            }
                            bLeService.controlBlowerSpeed(data, false);
                            Constants.blowerSpeed = progressFloat;
                        } else {
                            isMove = false;
                        }
                	}else{
                		gotoSearch();
                	}
                }
            }

            // Runs while the blower bar is dragged. It only caches the value, so the device gets a
            // command only on release or at the final callback.
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

                if (bLeService != null) {
                	if(bLeService.getCurrentConnState() == BluetoothLeService.STATE_BLE_READY){
                		if (isMove) {
                            if (!powerToggle.isChecked()) {
                                return;
                            }
                            Constants.blowerSpeed = progressFloat;
                        } else {
                            isMove = false;
                        }
                	}else{
                		gotoSearch();
                	}

                }
            }

        });
        nightLightSb.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                // The timer check runs first, so releasing the night light at 0 can disable the
                // timer. Unlike the other two bars, the night light has no power-toggle check.
                timerViewState(true);
                isNightlight = true;
                int step = (int)(progress / 10.0 + 0.5);
                int remainder = progress % 10;
                byte data = 0;
                if (step <= 0) {
                    if (remainder <= 0) {
                        data = 0;
                    } else {
                        data = (byte) (step + 1);
                    }
                } else {
                    data = (byte) step;
                }
                Log.d("FunctionActivity", "progress:" + progress);
                Log.d("FunctionActivity", "progressFloat:" + progressFloat);
                Log.d("FunctionActivity", "nightlight:" + data);

                if (bLeService != null) {
                	if(bLeService.getCurrentConnState() == BluetoothLeService.STATE_BLE_READY){
                		if (isNightlight) {
                            bLeService.sendNightLight(data, false);
                            Constants.nightlight = progressFloat;
                        } else {
                            isNightlight = false;
                        }
                	}else{
                		gotoSearch();
                	}
                }
            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                // Same tenths-to-step rounding as on release, so the final callback sends the same
                // step for the same progress.
                int step = (int)(progress / 10.0 + 0.5);
                int remainder = progress % 10;
                byte data = 0;
                if (step <= 0) {
                    if (remainder <= 0) {
                        data = 0;
                    } else {
                        data = (byte) (step + 1);
                    }
                } else {
                    data = (byte) step;
                }
                if (bLeService != null) {
                	if(bLeService.getCurrentConnState() == BluetoothLeService.STATE_BLE_READY){
                		if (isNightlight) {
                            bLeService.sendNightLight(data, false);
                            Constants.nightlight = progressFloat;
                        } else {
                            isNightlight = false;
                        }
                	}else{
                		gotoSearch();
                	}
                }
            }

            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                if (bLeService != null) {
                	if(bLeService.getCurrentConnState() == BluetoothLeService.STATE_BLE_READY){
                		if (isNightlight) {
                            Constants.nightlight = progressFloat;
                        } else {
                            isNightlight = false;
                        }
                	}else{
                		gotoSearch();
                	}
                }
            }

        });
    }

    /**
     * The colour picker is enabled only when the lights are on and neither ember bed nor cycle is
     * on. The flags are cached so that setData restores the same state after a resume.
     */
    private void colorState() {
        if (lightsToggle.isChecked() && !emberBedToggle.isChecked() && !cycleToggle.isChecked()) {
            setColorRl.setEnabled(true);
            disableSetColorView.setVisibility(View.GONE);
            Constants.colorClick = true;Constants.view_color = false;
        } else {
            setColorRl.setEnabled(false);
            disableSetColorView.setVisibility(View.VISIBLE);
            Constants.colorClick = false;Constants.view_color = true;
        }
    }

    @Override
    protected void onDestroy() {
        // The countdown and the sync timer are stopped before the receiver is removed, so neither
        // touches views or the service after this activity is gone.
        if (mTimeCount != null) {
            mTimeCount.cancel();
        }
        if (syncTimer != null) {
            syncTimer.cancel();
        }
        // unregisterReceiver throws if the receiver was never registered, so this relies on
        // initData having run.
        unregisterReceiver(bleFnReceiver);
        Constants.isDestroy = true;
        super.onDestroy();
    }

    /**
     * Each return to this screen runs the full reload, picking up changes made on the settings or
     * version screens.
     */
    protected void onResume() {
        super.onResume();
        resumeReload();
    }
    /**
     * The saved nickname, keyed by the current BLE address, is used only when the NAME_IS_UPDATE
     * flag is set and an address exists. Otherwise the default title is shown.
     */
    private void resumeReload(){
    	boolean isUpdate = sp.getBoolean(Constant.NAME_IS_UPDATE(), false);
    	if (!TextUtils.isEmpty(BaseApplication.currentBleAddress) && isUpdate) {
            newNickname = sp.getString(BaseApplication.currentBleAddress, getString(R.string.main_title));
        } else {
            newNickname = getString(R.string.main_title);
        }
        nicknameTv.setText(newNickname);

        setData();
        // After the widgets are refilled from the cache, a BLE_READSTATE broadcast is sent.
        // checkBle runs last and may leave this screen when there is no address.
        sendBroadcast(new Intent(Constant.Action.BLE_READSTATE));
        showControl();
        checkBle();
    }
    @Override
    protected void userModeRestoreAny(boolean userMode) {

        if (userMode) {
            showRemoteUse();
        } else {
            hideRemoteUse();
            resumeReload();
        }
    }
    private void showRemoteUse() {

        findViewById(R.id.lltRemote).setVisibility(View.VISIBLE);

        // The LED section's screen rectangle is moved up by the status bar height before it
        // becomes the overlay region. If the section is hidden, an empty region list is set
        // instead.
        RectF rcSwitch = LocationUtils.getViewLocation(show_led_light);

        rcSwitch.top -= getStatusBarHeight(this);
        rcSwitch.bottom -= getStatusBarHeight(this);

        RectRegion region = new RectRegion(rcSwitch);
        if (show_led_light.getVisibility() == View.VISIBLE) {
            ((RemoteLayerView) findViewById(R.id.lltRemote)).setRegion(region);
        } else {
            ((RemoteLayerView) findViewById(R.id.lltRemote)).setRegions(new ArrayList<RectRegion>());
        }

        LinearLayout lltMark = findViewById(R.id.lltMark);
        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams)lltMark.getLayoutParams();

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int w = dm.widthPixels;
        int h = dm.heightPixels;

        // The mark is 64% of the screen width, with a height of 70% of that. Its top margin is
        // half of (region top + h44 − mark height). At 1080 px wide: 691 by 483, and a top of 800
        // with h44 of 132 gives (800 + 132 − 483) / 2 = 224.
        mp.width = (int)(w * 0.64f);
        mp.height = (int)(mp.width * 0.7f);
        mp.topMargin = (int)((rcSwitch.top + getResources().getDimensionPixelSize(R.dimen.h44) - mp.height) / 2);

        lltMark.setLayoutParams(mp);

    }

    private void hideRemoteUse() {
        findViewById(R.id.lltRemote).setVisibility(View.GONE);
    }

    /**
     * Looks the platform's status_bar_height dimension up by name and returns it in pixels.
     * getDimensionPixelSize throws Resources.NotFoundException if the lookup returns id 0.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();

        //获取status_bar_height资源的ID
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * Rounds half up: 100 px at density 2.625 is 38.1 + 0.5, which gives 38 dp.
     */
    public int px2dip(int pxValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Rounds half up: 20 dp at density 2.625 is 52.5 + 0.5, which gives 53 px.
     */
    public int dp2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Math.round rounds half up, so 2.5 → 3 and 2.4 → 2. The receiver uses it to compare cached
     * float values with the device's integer levels.
     */
    private int float2int(float num){
    	return Math.round(num);
    }

    /**
     * Only a null address counts as disconnected. In that case the search screen is opened, this
     * activity finishes, and false is returned.
     */
    private  boolean checkBle(){
    	boolean ableflag = true;
    	if(BaseApplication.currentBleAddress == null){
    		gotoSearch();
    		ableflag = false;
    	}
    	return ableflag;
    }

    /**
     * finish removes this screen, so the back button from the search screen does not return here.
     */
    private void gotoSearch(){
    	Intent searchIntent = new Intent(FunctionActivity.this, SearchDeviceActivity.class);
        startActivity(searchIntent);
        finish();
    }

    /**
     * Reconnects to the MAC stored under DEVICE_MAC when the service exists.
     */
    public Runnable reConnTask = new Runnable() {
        public void run() {
            deviceMac = sp.getString(Constant.DEVICE_MAC(), "");
            if (bLeService != null) {
                bLeService.connect(deviceMac);
            }
        }
    };

    /**
     * Runs on the Timer's own thread, not the UI thread, and reads fields written there. It sends
     * only while more than 60 minutes remain: 1 h 0 m (60) sends nothing, 1 h 1 m (61) sends.
     */
    private class SyncTimeTask extends TimerTask {

        public void run() {
        	if(mTimingHour*60 + mTimingMinute> 60){
        		  if (bLeService != null) {
                      bLeService.sendSyncTime(mTimingHour, mTimingMinute, mTimingSecond, false);
                  }
        	}

        }

    }

	/**
	 * The timer is usable while power is on, lights are on, or the night light is nonzero.
	 * Otherwise it is disabled, the countdown is cancelled and the remaining time is zeroed, with
	 * an optional zero-timer command. Every caller in this class passes true.
	 */
	private void timerViewState(boolean isSendCloseTimer) {
       if (powerToggle.isChecked() || lightsToggle.isChecked() || nightLightSb.getProgress() != 0) {
            disableSetTimerView.setVisibility(View.GONE);
            fn_rl_set_timer.setEnabled(true);
            clearTimerBtn.setEnabled(true);
            Constants.view_timer = false;
            Constants.timerClick = true;Constants.timerBtnClick = true;
        } else {
            disableSetTimerView.setVisibility(View.VISIBLE);
            fn_rl_set_timer.setEnabled(false);
            clearTimerBtn.setEnabled(false);
            Constants.view_timer = true;
            Constants.timerClick = false;Constants.timerBtnClick = false;
            if (mTimeCount != null) {
                mTimeCount.cancel();
            }
            setHourTv.setText("--");
            setMinuteTv.setText("--");
            timeDotView.setVisibility(View.VISIBLE);
            if (isSendCloseTimer) {
                bLeService.sendTimerCmd(0, 0, false, false);
            }
            mTimingHour = 0;
            mTimingMinute = 0;
            mTimingSecond = 0;
        }
    }

    /**
     * Rebuilt on each tap of the timer area, so its initial values always reflect the current
     * countdown.
     */
    private TwoWheelView timerWheelView;
    /**
     * Time of the last back press. Back presses within 2 s of it exit.
     */
    private long exitTime = 0;
    /**
     * Applies the hours and minutes chosen in the timer wheel.
     */
    private BasePopupWindow.OnSubmitListener mTimerOnSubmitListener = new BasePopupWindow.OnSubmitListener() {
        @Override
        public void onSubmit(String strdata) {
            Log.i("timer", strdata);
            // Expects text like "1  :  30", with two spaces on each side of the colon. parseInt
            // throws NumberFormatException if either part is not a number.
            String[] hourMinute = strdata.split("  :  ");
            if (mTimeCount != null) {
                mTimeCount.cancel();
            }
            mTimingHour = Integer.parseInt(hourMinute[0]);
            mTimingMinute = Integer.parseInt(hourMinute[1]);
            if (bLeService != null) {
            	bLeService.sendTimerCmd(mTimingHour, mTimingMinute, true, false);
                if (syncTimer != null) {
                	if(syncTimeTask != null){
                		syncTimeTask.cancel();
                	}
                    // The sync task is replaced and runs at once, then every 3,600,000 ms (one
                    // hour).
                    syncTimeTask = new SyncTimeTask();
                    syncTimer.schedule(syncTimeTask, 0, 60 * 60 * 1000);
                }
            }
            mTimingSecond  = 0;
            // Example: 1 h 30 m gives 5,400,000 ms. The countdown ticks every 500 ms.
            int time = (mTimingHour * 60 * 60 * 1000) + (mTimingMinute * 60 * 1000) + (mTimingSecond * 1000);
            mTimeCount = new TimeCount(time, 500);
            mTimeCount.start();
            timerOn = true;

        }
    };

    /**
     * After 500 ms, re-sends mCurrentColor when plain colour mode is still on. Channel values
     * above 127 become negative bytes with the same low 8 bits: 200 is sent as −56.
     */
    private void setLastColor() {
        if (lightsToggle.isChecked() && !emberBedToggle.isChecked() && !cycleToggle.isChecked()) {
            UIUtils.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mCurrentColor != 0) {
                        byte red = (byte) Color.red(mCurrentColor);
                        byte green = (byte) Color.green(mCurrentColor);
                        byte blue = (byte) Color.blue(mCurrentColor);
                        if (bLeService != null) {
                        	if(bLeService.getCurrentConnState() == BluetoothLeService.STATE_BLE_READY){
                        		bLeService.sendColorCmd(red, green, blue, false);
                        	}else{
                        		gotoSearch();
                        	}
                        }

                    }
                }
            }, 500);
        }
    }

    /**
     * CountDownTimer calls onTick and onFinish on the thread that created it. Every instance here
     * is created from a UI callback, so these methods may touch views.
     */
    class TimeCount extends CountDownTimer {

        private boolean blinkFlag = false;

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * At the end of the countdown, the screen and the cache show the device as off: the timer
         * is disabled, power is unchecked, FIRE_POWER_CHANGED is broadcast with false, the night
         * light is sent level 0, and the cached power, flame, blower, night light and light flags
         * are cleared.
         */
        public void onFinish() {
            disableSetTimerView.setVisibility(View.VISIBLE);
            fn_rl_set_timer.setEnabled(false);
            clearTimerBtn.setEnabled(false);
            setHourTv.setText("--");
            setMinuteTv.setText("--");
            timeDotView.setVisibility(View.VISIBLE);
            powerToggle.setChecked(false);
            sendBroadcast(new Intent(Constant.Action.FIRE_POWER_CHANGED).putExtra(Constant.POWER_STATUS(), false));
            mTimingHour = 0;
            mTimingMinute = 0;
            mTimingSecond = 0;
            timerOn = false;

            nightLightSb.setProgress(0);
            bLeService.sendNightLight((byte)0, false);

            Constants.power = false;
            Constants.flameHeight = 0; Constants.blowerSpeed = 0;Constants.nightlight = 0;
            Constants.view_flameHeight = true;Constants.view_blowerSpeed = true;
            Constants.lights = false;
            Constants.cycleClick = false;Constants.emberBedClick = false;
            Constants.timerClick = false;Constants.timerBtnClick = false;Constants.view_timer = true;

        }

        public void onTick(long millisUntilFinished) {
            // Example: 5,399,500 ms gives 5399 s, so hour 1, minute 29 and second 59. The display
            // minutes are then 90, shown as "01" and "30".
            mTimingHour  = (int) (((millisUntilFinished / 1000) / 60) / 60);
            mTimingMinute =  (int) (((millisUntilFinished / 1000) / 60) % 60);
            mTimingSecond = (int) ((millisUntilFinished / 1000) % 60);
            // Remaining whole minutes, rounded up for display
            int min = mTimingHour * 60 + mTimingMinute + 1;
            int hours = min / 60;
            int minutes = min % 60;
            String h_str = hours < 10 ? "0" + hours : String.valueOf(hours);
            String m_str = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
            String s_str = mTimingSecond < 10 ? "0" + mTimingSecond : String.valueOf(mTimingSecond);
            // The flag flips on each 500 ms tick, so the dot flashes once per second.
            blinkFlag = !blinkFlag;

            if (blinkFlag) {
                timeDotView.setVisibility(View.VISIBLE);
            } else {
                timeDotView.setVisibility(View.GONE);
            }

            setHourTv.setText(h_str);
            setMinuteTv.setText(m_str);

            Log.d("main", "------------------>>>>>>   " + mTimingHour + ":" + mTimingMinute + ":" + mTimingSecond);
        }
    }

    /**
     * Returns the minutes from now until the given clock time. An equal time gives 1440. Example:
     * at 22:00 (1320) with an end of 06:30 (390), the result is 390 − 1320 + 1440 = 510.
     */
    private int getTimingTime(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        int nowMinutes = (calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE);

        int endMinutes = (hour * 60) + minute;

        //If the time has passed into the second day
        if(endMinutes > nowMinutes){
        	return endMinutes - nowMinutes;

        }else{
        	return (endMinutes - nowMinutes + 24*60);
        }
    }

    private ColorPickView.OnColorChangedListener mOnColorChangedListener = new ColorPickView.OnColorChangedListener() {

        @Override
        public void onColorChange(int color) {
            // commit writes the preference before returning. The swatch, mCurrentColor and the
            // cache are updated even when the link turns out not to be ready.
            mCurrentColor = color;
            sp.edit().putInt(Constant.COLOR(), color).commit();
            colorText.setBackgroundColor(color);
            byte red = (byte) Color.red(color);
            byte green = (byte) Color.green(color);
            byte blue = (byte) Color.blue(color);
            Constants.colorRGB = color;
            if (bLeService != null) {
            	if(bLeService.getCurrentConnState() == BluetoothLeService.STATE_BLE_READY){
            		bLeService.sendColorCmd(red, green, blue, false);
            	}else{
            		gotoSearch();
            	}

            }


        }
    };

    /**
     * Each branch reconciles one kind of device reply. If the cached value already matches the
     * device, the finer cached value is kept on screen. Otherwise the device value is shown and
     * written into Constants.
     */
    private class BleBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Constant.Action.BLE_RESPONSE_DATA0XE3.equals(action)) {
                    byte lampControl = intent.getByteExtra("lampControl", (byte)0);
                    // The device reports the night light in levels and the bar uses tenths. A
                    // cache of 47 rounds from 4.7 to 5: a device level of 5 keeps 47 on the bar,
                    // while a device level of 3 sets the bar and the cache to 30.
                    if (float2int(Constants.nightlight / 10) ==  lampControl) {

                        nightLightSb.setProgress(Constants.nightlight);

                    } else {
                        nightLightSb.setProgress(lampControl * 10);

                        Constants.nightlight = lampControl * 10;

                    }
                 bLeService.sendMainMode(false);
                pilotSwitch = intent.getBooleanExtra("pilotSwitch", false);
                timerViewState(true);
            } else if (BleConstant.ACTION_GATT_DISCONNECTED.equals(action)) {
                // The disconnect is handled only when this activity is AppManager's current
                // activity. It then closes GATT, clears the current name and address, and opens
                // the search screen.
                if (AppManager.getAppManager().currentActivity() != null) {
                    Activity activity = AppManager.getAppManager().currentActivity();
                    if (activity == FunctionActivity.this) {
                        bLeService.closeGatt();
                        BaseApplication.currentBleName = null;
                        BaseApplication.currentBleAddress = null;
                        gotoSearch();
                    }
                }
            } else if (Constant.Action.BLE_RESPONSE_LIGHTSTATE.equals(action)) {
                // Cycle and ember bed are enabled or disabled with the lights. In both branches
                // the toggle ends up matching the device.
                boolean lightState = intent.getBooleanExtra("lightState", false);
                if (Constants.lights == lightState) {
                	lightsToggle.setChecked(Constants.lights);
                    if (Constants.lights) {
                        cycleToggle.setEnabled(true);
                        emberBedToggle.setEnabled(true);
                        Constants.cycleClick = true;Constants.emberBedClick = true;
                    } else {
                        cycleToggle.setEnabled(false);
                        emberBedToggle.setEnabled(false);
                        Constants.cycleClick = false;Constants.emberBedClick = false;
                    }


                } else {
                	lightsToggle.setChecked(lightState);
                    if (lightState) {
                        cycleToggle.setEnabled(true);
                        emberBedToggle.setEnabled(true);
                        Constants.cycleClick = true;Constants.emberBedClick = true;
                    } else {
                        cycleToggle.setEnabled(false);
                        emberBedToggle.setEnabled(false);
                        Constants.cycleClick = false;Constants.emberBedClick = false;
                    }
                    Constants.lights = lightState;
                }
            } else if (Constant.Action.BLE_RESPONSE_LIGHTCOLOR.equals(action)) {

                int[] color = intent.getIntArrayExtra("color");
                // Any other array length is ignored. Color.rgb builds an opaque colour from the
                // three channels.
                if (color.length == 3) {
                    mCurrentColor = Color.rgb(color[0], color[1], color[2]);
                    if (Constants.colorRGB == mCurrentColor) {
                    	colorText.setBackgroundColor(Constants.colorRGB);
                    } else {
                    	colorText.setBackgroundColor(mCurrentColor);
                        Constants.colorRGB = mCurrentColor;
                    }
                }
            } else if (Constant.Action.BLE_RESPONSE_DATA0XE2.equals(action)) {
                boolean emberBed = intent.getBooleanExtra("emberBed", false);
                if (Constants.emberBed == emberBed) {
                	emberBedToggle.setChecked(Constants.emberBed);
                } else {
                	emberBedToggle.setChecked(emberBed);
                    Constants.emberBed = emberBed;
                }
                boolean cycle = intent.getBooleanExtra("cycle", false);
                if (Constants.cycle == cycle) {
                	cycleToggle.setChecked(Constants.cycle);
                } else {
                	cycleToggle.setChecked(cycle);
                    Constants.cycle = cycle;
                }
                intent.getBooleanExtra("holdMode", false);
                // After ember bed or cycle changes, colorState works out again whether the picker
                // can be used.
                colorState();
            } else if (Constant.Action.BLE_RESPONSE_DATA0XE4.equals(action)) {
                byte blowerSpeed = intent.getByteExtra("blowerSpeed", (byte) 0);
                byte flameHeight = intent.getByteExtra("flameHeight", (byte) 0);

                // Flame and blower values are applied only while power is on. Example: a cached
                // flame of 3.0 matches device 3, so the bar shows progress 2. A cached blower of
                // 26 rounds to 3, so it is kept if the device sends 3, and becomes 10 if the
                // device sends 1.
                if (powerToggle.isChecked()) {
                    flameHeightSb.setEnabled(true);
                    blowerSpeedSb.setEnabled(true);
                    view_blower_speed.setVisibility(View.INVISIBLE);
                    view_flame_height.setVisibility(View.INVISIBLE);
                    if (float2int(Constants.flameHeight) == flameHeight) {

                        flameHeightSb.setProgress(Constants.flameHeight - 1);

                    } else {
                        flameHeightSb.setProgress(flameHeight > 0 ? flameHeight - 1 : 0);

                        Constants.flameHeight = flameHeight;
                    }
                    if (float2int(Constants.blowerSpeed / 10) == blowerSpeed) {
                        blowerSpeedSb.setProgress(Constants.blowerSpeed);
                    } else {
                        blowerSpeedSb.setProgress(blowerSpeed > 0 ? blowerSpeed * 10 : 0);

                        Constants.blowerSpeed = blowerSpeed * 10;

                    }
                    Constants.view_flameHeight = false;Constants.view_blowerSpeed = false;
                    Constants.flameHeightClick = true;Constants.blowerSpeedClick = true;
                } else {
                    // With power off, both bars are reset to 0 and locked under their overlays,
                    // whatever the device sent.
                    flameHeightSb.setEnabled(false);
                    blowerSpeedSb.setEnabled(false);
                    view_blower_speed.setVisibility(View.VISIBLE);
                    view_flame_height.setVisibility(View.VISIBLE);
                    flameHeightSb.setProgress(0);
                    blowerSpeedSb.setProgress(0);
                    Constants.view_flameHeight = true;Constants.view_blowerSpeed = true;
                    Constants.flameHeightClick = false;Constants.blowerSpeedClick = false;
                }
                // Split flow and aux are applied whether or not the power is on.
                boolean splitFlow = intent.getBooleanExtra("splitFlow", false);
                boolean auxiliaryContact = intent.getBooleanExtra("auxiliaryContact", false);
                if (Constants.splitFlow == splitFlow) {
                	splitFlowToggle.setChecked(Constants.splitFlow);
                } else {
                	splitFlowToggle.setChecked(splitFlow);
                    Constants.splitFlow = splitFlow;
                }
                if (Constants.aux == auxiliaryContact) {
                	auxToggle.setChecked(Constants.aux);
                } else {
                	auxToggle.setChecked(auxiliaryContact);
                    Constants.aux = auxiliaryContact;
                }
            } else if (Constant.Action.BLE_RESPONSE_TIMER.equals(action)) {
            	// Hour, minute and second arrive as bytes. The countdown restarts from the
            	// device's remaining time only when timerOn is set. A zero total, or timerOn
            	// cleared, cancels the countdown without starting a new one.
            	mTimingHour = intent.getByteExtra("hour", (byte) 0);
            	mTimingMinute = intent.getByteExtra("minute", (byte) 0);
            	mTimingSecond = intent.getByteExtra("second", (byte) 0);
            	timerOn = intent.getBooleanExtra("timerOn", false);
                if (timerOn) {
                    // Example: hour 1, minute 2, second 3 gives 3723 s, so the countdown starts at
                    // 3,723,000 ms.
                    int time = (mTimingHour * 60 * 60) + (mTimingMinute * 60) + mTimingSecond;
                    if (mTimeCount != null) {
                        mTimeCount.cancel();
                    }
                    if (time > 0) {
                        mTimeCount = new TimeCount(time * 1000, 500);
                        mTimeCount.start();
                    }
                } else if (mTimeCount != null) {
                    mTimeCount.cancel();
                }
            } else if (Constant.Action.BLE_RESPONSE_POWERSTATE.equals(action)) {
                // Only the toggle and the cache change. The bars are updated by the next 0xE4
                // reply.
                boolean powerState = intent.getBooleanExtra("powerState", false);
                if (Constants.power == powerState) {
                	powerToggle.setChecked(Constants.power);
                } else {
                	powerToggle.setChecked(powerState);
                    Constants.power = powerState;
                }

            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if ((System.currentTimeMillis() - exitTime) > 2000) {
                        Toast.makeText(getApplicationContext(), R.string.exit_app, Toast.LENGTH_SHORT).show();
                        exitTime = System.currentTimeMillis();
                    } else {
                        BaseApplication.currentBleAddress = null;
                        // Putting a null string removes the key, so a later read of DEVICE_MAC
                        // falls back to its default.
                        sp.edit().putString(Constant.DEVICE_MAC(), null).commit();
                        if (bLeService != null) {
                           bLeService.closeGatt();
                        }
                        finish();
                    }
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

}
