/*
 * Scans for BLE devices through the app-wide BluetoothLeService, lists them, and connects to one
 * of three: a device the user taps, a device passed in the launching intent, or the last saved
 * device when auto-linking is on. Results come back as broadcasts, which the receiver built in
 * registerReceiver handles. The status field moves between normal, searching, connecting and
 * password-check, and it decides what taps and teardown do. Once services are discovered, the
 * device is saved to preferences. A stored password is then sent for checking, or the login screen
 * opens. A passing check opens FunctionActivity.
 */
package com.alvetix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.alvetix.BaseApplication;
import com.alvetix.R;
import com.alvetix.adapter.SearchDevicesAdapter;
import com.alvetix.ble.BleConstant;
import com.alvetix.ble.BluetoothLeService;
import com.alvetix.ble.bean.BleDevice;
import com.alvetix.utils.Constant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SearchDeviceActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra key for a serialized BleDevice; when the extra is present, initData connects to
     * that device directly instead of scanning.
     */
    public final static String EXTRA_WILL_CONNECT_DEVICE = "will_device";
    private String TAG = "SearchDeviceActivity";

    private ImageButton refreshIb;
    private ListView deviceLv;

    private ArrayList<BleDevice> deviceList;
    private BroadcastReceiver receiver;
    private SearchDevicesAdapter adapter;
    /**
     * Reconnect attempts made after disconnects; the delayed connect in connectDevice resets it to
     * 0.
     */
    private int count = 0;
    private static final int MAX_RETRY_COUNT = 3;
    public final static int STATUS_NORMAL = 0;
    public final static int STATUS_SEARCHING = 1;
    public final static int STATUS_CONNECTING = 2;
    public final static int STATUS_CHECK_LOGIN = 3;
    /**
     * One of the STATUS_ constants; set by search, connectDevice and the receiver, and read by
     * taps, refresh and releaseResource.
     */
    private int status = STATUS_NORMAL;
    private SharedPreferences sp;

    protected BluetoothLeService bLeService;

    protected BleDevice mCurrentBleDevice;
    /**
     * When true, connectDevice waits 2000 ms before connecting; it comes from the "delayConnect"
     * extra, which defaults to true.
     */
    private boolean delayConnect = false;
    private Handler mHandler = new Handler();

    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

            // Picking a device during a scan stops the scan first.
            if (status == STATUS_SEARCHING) {
                search(false);
            }

            // While connecting, tapping the device already in progress (its address equals
            // BaseApplication.baseMac) is ignored; tapping a different device restarts the connect
            // with that one.
            if (status == STATUS_CONNECTING) {
                if (deviceList.get(position).getMacAddress().equals(BaseApplication.baseMac)) {
                    return;
                }
            }
            mCurrentBleDevice = deviceList.get(position);
            connectDevice(mCurrentBleDevice);
        }
    };

    @Override
    protected void initView() {
        setContentView(R.layout.activity_search_device);
        refreshIb = findViewById(R.id.search_refresh_ib);
        refreshIb.setOnClickListener(this);

        deviceLv = findViewById(R.id.search_lv_select_device);
        deviceLv.setOnItemClickListener(onItemClick);
        // Unregistered in releaseResource when the activity is destroyed.
        registerReceiver();
    }

    @Override
    protected void onPause() {
        search(false);
        super.onPause();
    }

    /**
     * Both branches pass the flag to scanLeDevice; true also starts the spinning refresh icon and
     * empties the list, false stops the spin.
     */
    public void search(boolean search) {
        if (search) {
            status = STATUS_SEARCHING;
            initRotateAnimation();
            // A new scan starts from an empty list, which addOrUpdateDevice then fills from
            // found-device broadcasts.
            deviceList.clear();
            adapter.notifyDataSetChanged();
        } else {
            refreshIb.clearAnimation();
            status = STATUS_NORMAL;
        }
        bLeService.scanLeDevice(search);
    }

    @Override
    protected void initData() {
        this.delayConnect = getIntent().getBooleanExtra("delayConnect", true);
        bLeService = BaseApplication.getBleService();
        sp = getSharedPreferences(Constant.EFIRE_CONFIG(), Context.MODE_PRIVATE);
        deviceList = new ArrayList<>();
        adapter = new SearchDevicesAdapter(this, deviceList);
        deviceLv.setAdapter(adapter);


        // Any existing link (state above STATE_DISCONNECTED) is closed, so this screen always
        // starts from no open connection.
        int connectState = bLeService.getCurrentConnState();
        if (connectState > BluetoothLeService.STATE_DISCONNECTED) {
            bLeService.closeGatt();
        }


        Bundle bd = getIntent().getExtras();
        BleDevice willConnectDevice;
        // A device passed in the extras is connected at once; the return skips search(true), so no
        // scan runs.
        if (bd != null && bd.containsKey(EXTRA_WILL_CONNECT_DEVICE)) {
            willConnectDevice = (BleDevice) bd.getSerializable(EXTRA_WILL_CONNECT_DEVICE);
            deviceList.add(willConnectDevice);
            if (willConnectDevice != null) {
                mCurrentBleDevice = willConnectDevice;
                connectDevice(mCurrentBleDevice);
                return;
            }
        }
        search(true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.search_refresh_ib) {
            // While connecting, refresh does nothing; while searching, it stops and restarts the
            // scan, which clears the list.
            switch (status) {
                case STATUS_NORMAL:
                    search(true);
                    break;
                case STATUS_CONNECTING:
                    break;
                case STATUS_SEARCHING:
                    search(false);
                    search(true);
                    break;
            }
        }
    }

    private void connectDevice(final BleDevice bleDevice) {
        status = STATUS_CONNECTING;
        // Drops any pending delayed connect, so only the most recent choice runs.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The adapter marks the row with this address as connecting.
                adapter.setConnectingMac(bleDevice.getMacAddress());
                adapter.notifyDataSetChanged();
                count = 0;
                bLeService.connect(bleDevice.getMacAddress());
                // baseMac records the address being connected; onItemClick compares taps against
                // it.
                BaseApplication.baseMac = bleDevice.getMacAddress();
            }
        }, delayConnect ? 2000 : 0);

    }


    /**
     * 根据rssi 信号强度排列搜索到的设备
     */
    private void sortDeviceByRssi() {
        int maxLoop = deviceList.size();
        while (maxLoop > 1) {
            for (int i = 1; i < maxLoop; i++) {
                if (deviceList.get(i).getRssi() > deviceList.get(i - 1).getRssi()) {
                    Collections.swap(deviceList, i - 1, i);
                }
            }
            maxLoop--;
        }
    }

    private void addOrUpdateDevice(BleDevice device) {
        // A device already in the list only gets its new RSSI and the adapter is not notified; a
        // new device is appended and the list is refreshed.
        int index = deviceList.indexOf(device);
        if (index >= 0) {
            deviceList.get(index).setRssi(device.getRssi());
        } else {
            deviceList.add(device);
            adapter.notifyDataSetChanged();
        }
    }

    private void initRotateAnimation() {
        // One full turn about the button centre every 1000 ms at constant speed, repeating until
        // search(false) clears the animation.
        RotateAnimation ra = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ra.setRepeatCount(Animation.INFINITE);
        ra.setDuration(1000);
        ra.setInterpolator(new LinearInterpolator());
        refreshIb.setAnimation(ra);
        ra.start();
    }


    @Override
    protected void onDestroy() {
        releaseResource();
        super.onDestroy();
    }

    private void releaseResource() {
        // Cancels a pending delayed connect so it cannot start after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        // Teardown depends on the phase: a scan is stopped, and an open or pending link is closed
        // and its row mark cleared. STATUS_NORMAL leaves the link open; the success path sets it
        // before finishing, so FunctionActivity keeps the connection.
        switch (status) {
            case STATUS_SEARCHING:
                search(false);
                break;
            case STATUS_CONNECTING:
                bLeService.closeGatt();
                adapter.setConnectingMac(null);
                adapter.notifyDataSetChanged();
                break;
            case STATUS_CHECK_LOGIN:
                bLeService.closeGatt();
                adapter.setConnectingMac(null);
                adapter.notifyDataSetChanged();
                break;
        }
    }

    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (BleConstant.ACTION_BLE_NONSUPPORT.equals(action)) {
                    Toast.makeText(SearchDeviceActivity.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_LONG).show();
                } else if (BleConstant.ACTION_GATT_CONNECTED.equals(action)) {
                    // nothing to do until services are discovered
                } else if (action.equals(BleConstant.ACTION_GATT_DISCONNECTED)) {
                    Log.d(TAG, "断开连接或连接失败！");

                    // Gives up when no device was chosen or after MAX_RETRY_COUNT retries. With
                    // count at 0, 1 and 2, each disconnect reconnects and increments it; the
                    // fourth disconnect, with count at 3, resets the row and shows a toast.
                    if (mCurrentBleDevice == null || count >= MAX_RETRY_COUNT) {
                        status = STATUS_NORMAL;
                        adapter.setConnectingMac(null);
                        adapter.notifyDataSetChanged();
                        Toast.makeText(context, R.string.ble_not_connected, Toast.LENGTH_SHORT).show();

                    } else {
                        count++;
                        bLeService.connect(mCurrentBleDevice.getMacAddress());
                    }
                } else if (BleConstant.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                    // The chosen device becomes the app-wide current device. Preferences store
                    // address → name, the last address under DEVICE_MAC, and the address added to
                    // the MAC_SET set.
                    BaseApplication.currentBleName = mCurrentBleDevice.getDeviceName();
                    BaseApplication.currentBleAddress = mCurrentBleDevice.getMacAddress();
                    sp.edit().putString(BaseApplication.currentBleAddress, BaseApplication.currentBleName).commit();
                    sp.edit().putString(Constant.DEVICE_MAC(), BaseApplication.currentBleAddress).commit();
                    Set<String> macSet = sp.getStringSet(Constant.MAC_SET(), null);
                    if (macSet == null) {
                        macSet = new HashSet<String>();
                    }
                    macSet.add(BaseApplication.currentBleAddress);
                    // Removing the key first makes the put store the set even if it is the same
                    // instance that getStringSet returned.
                    sp.edit().remove(Constant.MAC_SET()).commit();
                    sp.edit().putStringSet(Constant.MAC_SET(), macSet).commit();

                    // The password is stored under PWD_MAC() plus the address. If one exists, it
                    // is sent and status stays CHECK_LOGIN until BLE_CHECK_PWD_OK arrives. If none
                    // exists, the login screen opens.
                    String pwdn = sp.getString(Constant.PWD_MAC() + BaseApplication.currentBleAddress, "");
                    if (!TextUtils.isEmpty(pwdn)) {
                        char[] pwdChars = pwdn.toCharArray();
                        if (bLeService != null) {
                            status = STATUS_CHECK_LOGIN;
                            bLeService.sendPasswordData(pwdChars, false);
                        }
                    } else {
                        status = STATUS_NORMAL;
                        goLogin();
                    }
                } else if (BleConstant.ACTION_BLE_DEVICE_FOUND.equals(action)) {
                    BleDevice bleDevice = (BleDevice) intent.getSerializableExtra(BleConstant.EXTRA_DEVICE);
                    // A name saved for this address by the services-discovered branch replaces the
                    // advertised name.
                    bleDevice.setDeviceName(sp.getString(bleDevice.getMacAddress(), bleDevice.getDeviceName()));
                    Log.d(TAG, "发现设备！  " + bleDevice.getDeviceName());
                    addOrUpdateDevice(bleDevice);
                    // Auto-link: a found device whose address matches the last saved one stops the
                    // scan and is connected, if autoLinkTag is set and no connect is already
                    // running.
                    String lastMacAddress = sp.getString(Constant.DEVICE_MAC(), null);
                    if (!TextUtils.isEmpty(lastMacAddress) && bleDevice.getMacAddress().equals(lastMacAddress)) {
                        if (BaseApplication.autoLinkTag && status != STATUS_CONNECTING) {
                            search(false);
                            mCurrentBleDevice = bleDevice;
                            connectDevice(mCurrentBleDevice);
                        }
                    }
                } else if (Constant.Action.BLE_CHECK_PWD_OK.equals(action)) {
                    // The result defaults to -1 when the extra is missing. Only 0x35 sets
                    // autoLinkTag and opens FunctionActivity; every other value opens the login
                    // screen.
                    byte result = intent.getByteExtra(Constant.CHECK_PWD_RESULT(), (byte) -1);
                    status = STATUS_NORMAL;
                    if (result == 0x35) {
                        BaseApplication.autoLinkTag = true;
                        startActivity(new Intent(SearchDeviceActivity.this, FunctionActivity.class));
                        finish();
                    } else if (result == 0x19) {
                        goLogin();
                    } else {
                        goLogin();
                    }
                }

            }
        };


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleConstant.ACTION_BLE_NONSUPPORT);
        intentFilter.addAction(BleConstant.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BleConstant.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BleConstant.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BleConstant.ACTION_BLE_DEVICE_FOUND);
        intentFilter.addAction(Constant.Action.BLE_CHECK_PWD_OK);
        // From API 33 the export flag can be passed; RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Every caller sets status to STATUS_NORMAL first, so finishing here leaves the connection
     * open for the login screen.
     */
    private void goLogin() {
        startActivity(new Intent(SearchDeviceActivity.this, LoginActivity.class));
        finish();
    }
}
