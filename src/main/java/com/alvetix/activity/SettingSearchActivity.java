/*
 * Lists the devices saved in preferences, marks which of them a running BLE scan can see, and lets
 * the user connect to one or remove it. initData builds the list from the MAC_SET string set,
 * registers SearchBleReceiver and starts the scan; the receiver promotes saved devices to READY as
 * they are found. Choosing a READY device hands it to SearchDeviceActivity to connect. The delete
 * dialog removes the device's stored entries and, if it was the connected device, drops the
 * connection. Leaving by touch or by the back key stops the scan first.
 */
package com.alvetix.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvetix.BaseApplication;
import com.alvetix.R;
import com.alvetix.adapter.SettingSearchDevicesAdapter;
import com.alvetix.ble.BleConstant;
import com.alvetix.ble.BluetoothLeService;
import com.alvetix.ble.bean.BleDevice;
import com.alvetix.utils.AppManager;
import com.alvetix.utils.Constant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SettingSearchActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "com.alvetix.activity.SettingSearchActivity";
    private BluetoothLeService bLeService;
    private List<BleDevice> mDevices = new ArrayList<>();
    private ListView popupLvSelectDevice;
    private SettingSearchDevicesAdapter mAdapter;
    private SearchBleReceiver receiver;
    private Context mContext;
    private Dialog deleteDialog;
    private SharedPreferences sp;
    /**
     * The device the user last picked, either to connect to or for the delete dialog opened from
     * its row.
     */
    private BleDevice waitDevice;

    @Override
    protected void initView() {
        mContext = this;
        setContentView(R.layout.activity_setting_search);
        popupLvSelectDevice = findViewById(R.id.popup_lv_select_device);
    }

    /**
     * 触摸页面回退
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //停止周边蓝牙搜索
        bLeService.scanLeDevice(false);
        finish();
        return super.onTouchEvent(event);
    }

    /**
     * 返回键退出当前界面
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //停止周边蓝牙搜索
            bLeService.scanLeDevice(false);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void initData() {
        sp = getSharedPreferences(Constant.EFIRE_CONFIG(), Context.MODE_PRIVATE);
        //蓝牙服务
        bLeService = BaseApplication.getBleService();
        // When no set was saved the list stays empty, because found devices are only matched
        // against saved entries.
        Set<String> macset = sp.getStringSet(Constant.MAC_SET(), null);
        if (macset != null) {
            List<String> list = new ArrayList<>(macset);
            for (int i = 0; i < list.size(); i++) {//遍历list，设置已连接过的设备
                String mac = list.get(i);
                Log.d(TAG, "====连接过的设备====" + mac);
                //默认蓝牙名字，如果保存过昵称则使用保存的
                String deviceName = "NAP_FPC_" + mac.replace(":", "").substring(8, 12);
                // A nickname saved under the MAC key, the same key SettingActivity writes,
                // replaces the default name.
                deviceName = sp.getString(mac, deviceName);
                BleDevice device = new BleDevice();//实例化设备
                device.setMacAddress(mac);//mac
                device.setDeviceName(deviceName);//名字
                //如果mac等于当前连接设备mac，那么设备状态为连接，其他情况下状态为已保存
                if (mac.equals(BaseApplication.currentBleAddress)) {
                    // States used in this screen: CONNECTED means the current connection,
                    // NOT_READY saved but not yet seen in the scan, READY saved and found by it.
                    device.setState(BleConstant.CONNECTED);//连接中的状态
                } else {
                    device.setState(BleConstant.NOT_READY);//已经保存了的设备
                }
                mDevices.add(device);
            }
        }
        //设备适配器
        mAdapter = new SettingSearchDevicesAdapter(this, mDevices, this);
        popupLvSelectDevice.setAdapter(mAdapter);
        //侦听item事件
        popupLvSelectDevice.setOnItemClickListener(this);
        receiver = new SearchBleReceiver();
        //注册蓝牙广播侦听
        receiver.register(this);
        //开始扫描
        bLeService.scanLeDevice(true);
    }

    @Override
    protected void onDestroy() { //释放广播
        if (receiver != null) {
            receiver.unregister(this);
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.item_devices_del:

                waitDevice = (BleDevice) view.getTag();
                showDeleteDialog();
                break;
        }
    }

    /**
     * 显示删除对话框
     */
    private void showDeleteDialog() {
        View dialog = View.inflate(mContext, R.layout.dialog_delete_hint, null);
        ((TextView) dialog.findViewById(R.id.dialog_content_tv))
                .setText(mContext.getResources().getString(R.string.confirm_to_remove) + waitDevice.getDeviceName() + " ?");
        deleteDialog = new Dialog(mContext, R.style.Dialog_Translucent_NoTitle);
        deleteDialog.setContentView(dialog);
        deleteDialog.show();
        dialog.findViewById(R.id.btn_dialog_confirm).setOnClickListener(new View.OnClickListener() {
            /**
             * 删除按钮
             */
            @Override
            public void onClick(View v) {
                //mac地址
                String mac = waitDevice.getMacAddress();
                //删除密码，删除当前mac，删除列表内容
                sp.edit().remove("pwd_" + mac + mac).commit();
                sp.edit().remove(mac).commit();
                //移除列表内相同地址项
                mDevices.remove(waitDevice);
                mAdapter.notifyDataSetChanged();
                Set<String> macset = new HashSet<>();
                //重新设置列表同步到sp
                for (int i = 0; i < mDevices.size(); i++) {
                    macset.add(mDevices.get(i).getMacAddress());
                }
                // A new HashSet built from the remaining rows is stored, rather than the set that
                // getStringSet returned, since that set must not be modified.
                sp.edit().remove(Constant.MAC_SET()).commit();
                sp.edit().putStringSet(Constant.MAC_SET(), macset).commit();
                //如果删除的mac是当前连接的地址，那么需要断开连接
                if (mac.equals(BaseApplication.currentBleAddress)) {
                    //不自动连接
                    BaseApplication.autoLinkTag = false;
                    //关闭连接
                    bLeService.closeGatt();
                    BaseApplication.currentBleName = null;
                    BaseApplication.currentBleAddress = null;
                    bLeService.scanLeDevice(false);//停止查找
                    startActivity(new Intent(mContext, SearchDeviceActivity.class));
                    //销毁其他界面
                    AppManager.getAppManager().finishOtherActivity(SearchDeviceActivity.class);
                }
                //隐藏
                deleteDialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btn_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            /**
             * 取消
             */
            @Override
            public void onClick(View v) {
                //隐藏
                deleteDialog.dismiss();
            }
        });
    }

    /**
     * The scan stops on any tap, even one that then does nothing. The connected device and saved
     * devices not yet found (NOT_READY) are ignored, so only READY rows start a connection.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        //停止搜索
        bLeService.scanLeDevice(false);
        //选择等待连接的设备
        waitDevice = mDevices.get(position);
        //如果当前选择连接的和已连接相同
        if (waitDevice.getMacAddress().equals(BaseApplication.currentBleAddress)) {
            return;
        }

        //已保存但未搜到的设备不连接
        if (waitDevice.getState() == BleConstant.NOT_READY) {
            return;
        }
        //连接当前设备
        proxyConnect(waitDevice);
    }

    /**
     * 转到搜索界面并连接当前设备
     */
    public void proxyConnect(BleDevice bleDevice) {
        Bundle bundle = new Bundle();
        // SearchDeviceActivity performs the connection using the device passed in this extra.
        // Every other activity is finished.
        bundle.putSerializable(SearchDeviceActivity.EXTRA_WILL_CONNECT_DEVICE, bleDevice);
        //启动连接
        startActivity(new Intent(mContext, SearchDeviceActivity.class).putExtras(bundle));
        //结束其他界面
        AppManager.getAppManager().finishOtherActivity(SearchDeviceActivity.class);
    }

    /**
     * 搜索蓝牙广播监听接收器
     */
    private class SearchBleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only devices already listed are updated: a found device whose MAC is not saved is
            // not added, and the connected device keeps CONNECTED.
            if (BleConstant.ACTION_BLE_DEVICE_FOUND.equals(intent.getAction())) {
                boolean adapterFlag = false;
                //传递设备
                BleDevice foundDevice = (BleDevice) intent.getSerializableExtra(BleConstant.EXTRA_DEVICE);
                //拿到命名
                String name = sp.getString(foundDevice.getMacAddress(), foundDevice.getDeviceName());
                foundDevice.setDeviceName(name);
                //遍历列表查找搜到的蓝牙mac
                for (BleDevice d : mDevices) {
                    //和原设备mac相同
                    if (d.getMacAddress().equals(foundDevice.getMacAddress())) {
                        //如果不等于当前连接的mac地址
                        if (!d.getMacAddress().equals(BaseApplication.currentBleAddress)) {
                            // Rows already READY are skipped, so repeated sightings during the
                            // scan do not refresh the list.
                            if (d.getState() != BleConstant.READY) {//搜到未连接的
                                d.setState(BleConstant.READY);
                                adapterFlag = true;
                            }
                        }
                    }
                }
                // The list is refreshed only when at least one row changed to READY.
                if (adapterFlag) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Listens only for found-device broadcasts; API 33 and later require the export flag, set
         * here to RECEIVER_NOT_EXPORTED.
         */
        public void register(Context context) {
            IntentFilter gattIntent = new IntentFilter();
            gattIntent.addAction(BleConstant.ACTION_BLE_DEVICE_FOUND);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this, gattIntent, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, gattIntent);
            }
        }

        /**
         * Must pair with register; onDestroy nulls the field afterwards, so this runs once.
         */
        public void unregister(Context context) {
            context.unregisterReceiver(this);
        }
    }
}
