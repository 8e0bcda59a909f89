/*
 * Provides SharedPreferences key names and broadcast action names. Most keys are built at call
 * time by appending BaseApplication.currentBleAddress, so each connected device gets its own set
 * of stored values, and the same call gives a different key after the current address changes. The
 * keys from DEVICE_MAC onward have no suffix and are shared by all devices. The nested Action
 * class holds fixed intent action strings for Bluetooth events.
 */
package com.alvetix.utils;

import com.alvetix.BaseApplication;

/**
 * Keys are methods rather than constants because the address suffix has to be read each time a key
 * is built.
 */
public class Constant {

    /* SharePreferences keys. */


    public static String COLOR() {
        // There is no separator before the address, so an address A gives "colorA", while PWD_MAC
        // gives "pwd_A"; stored data depends on these exact strings.
        return "color" + BaseApplication.currentBleAddress;
    }


    public static String PWD_MAC() {
        // The only per-device key with an underscore before the address.
        return "pwd_" + BaseApplication.currentBleAddress;
    }

    public static String CHECK_PWD_RESULT() {
        // Like every suffixed key here, this returns a different key whenever currentBleAddress
        // changes, so values written for one device are not read back for another.
        return "check_pwd_result" + BaseApplication.currentBleAddress;
    }

    public static String BLE_VER() {
        return "ble_ver" + BaseApplication.currentBleAddress;
    }

    /**
     * Shares the text "mcu_fw_ver" with Action.MCU_FW_VER, but this one is a storage key with the
     * address appended.
     */
    public static String MCU_FW_VER() {
        return "mcu_fw_ver" + BaseApplication.currentBleAddress;
    }

    public static String BLOWER_SHOW() {
        return "blower_show" + BaseApplication.currentBleAddress;
    }

    public static String NAME_IS_UPDATE() {
        return "name_is_update" + BaseApplication.currentBleAddress;
    }

    public static String NIGHT_LIGHT() {
        return "night_light" + BaseApplication.currentBleAddress;
    }

    public static String LED_LIGHT() {
        return "led_light" + BaseApplication.currentBleAddress;
    }

    public static String SPLIT_FLOW() {
        return "split_flow" + BaseApplication.currentBleAddress;
    }

    public static String AUX() {
        return "aux" + BaseApplication.currentBleAddress;
    }

    public static String POWER_STATUS() {
        return "power_status" + BaseApplication.currentBleAddress;
    }

    /**
     * From here on the keys do not depend on the current device, so every device reads and writes
     * the same value.
     */
    public static String DEVICE_MAC() {
        return "device_mac";
    }
    /**
     * Returns the fixed string "eFIRE", with no address suffix.
     */
    public static String EFIRE_CONFIG(){
        return "eFIRE";
    }
    /**
     * A fixed key with no address suffix.
     */
    public static String MAC_SET() {
        return "macs_set";
    }

    /**
     * 记录蓝牙版本不兼容的key
     */
    public static String SOFTWARE_REVISION() {
        // A single fixed key, so only one stored value exists for all devices.
        return "errorBleVersion";
    }

    /**
     * Action
     */
    public static final class Action {
        /**
         * 蓝牙连接成功
         */
        public static final String BLE_CONNECT = "action.efire.ble.connect";
        /**
         * 蓝牙断开连接
         */
        public static final String BLE_DISCONNECT = "action.efire.ble.disconnect";
        /**
         * 密码检查通过
         */
        public static final String BLE_CHECK_PWD_OK = "action.efire.ble.check_pwd_ok ";
        /**
         * 蓝牙绑定成功
         */
        public static final String BLE_BIND_SUCCESS = "action.efire.ble.bind_success ";
        /**
         * 读取状态
         */
        public static final String BLE_READSTATE = "action.efire.ble.readstate";
        /**
         * 开关机状态
         */
        public static final String BLE_RESPONSE_POWERSTATE = "action.efire.ble.powerstate";
        /**
         * 返回蓝牙配置的状态
         */
        public static final String BLE_SETTING_STATE = "action.efire.ble.setting_state";
        /**
         * 0xE2接收数据的广播
         */
        public static final String BLE_RESPONSE_DATA0XE2 = "action.efire.ble.data0xe2";

        /**
         * 0xE3接收数据的广播
         */
        public static final String BLE_RESPONSE_DATA0XE3 = "action.efire.ble.data0xe3";
        /**
         * 返回MCU版本号
         */
        public static final String MCU_FW_VER = "action.efire.ble.mcu_fw_ver";
        /**
         * 返回蓝牙版本号
         */
        public static final String BLE_VER = "action.efire.ble.ble_ver";
        /**
         * 0xE4接收数据的广播
         */
        public static final String BLE_RESPONSE_DATA0XE4 = "action.efire.ble.data0xe4";
        /**
         * 定时器
         */
        public static final String BLE_RESPONSE_TIMER = "action.efire.ble.timer";
        /**
         * 同步时间
         */
        public static final String BLE_RESPONSE_SYNCTIME = "action.efire.ble.synctime";
        /**
         * 返回灯光颜色
         */
        public static final String BLE_RESPONSE_LIGHTCOLOR = "action.efire.ble.lightcolor";
        /**
         * 返回灯光状态
         */
        public static final String BLE_RESPONSE_LIGHTSTATE = "action.efire.ble.lightstate";
        /**
         * 读取密码
         */
        public static final String BLE_RESPONSE_READPWD = "action.efire.ble.readpwd";
        /**
         * 设置密码状态的广播
         */
        public static final String BLE_RESPONSE_SETPWDSTATE = "action.efire.ble.setpwdstate";
        /**
         * 开关机广播
         */
        public static final String FIRE_POWER_CHANGED = "action.efire.power.changed";
        /**
         * 用户模式变化
         */
        public static final String REMOTER_USER_MODE_CHANGE = "action.efire.usermode.change";
    }
}
