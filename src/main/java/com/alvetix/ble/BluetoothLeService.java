/*
 * Keeps one GATT connection to a BLE device, turns app requests into small framed byte commands,
 * and turns the device's notification frames back into broadcast Intents. Scanning filters
 * advertisements by name. connect() opens GATT after a delay, and the GATT callback then discovers
 * services and enables notifications before SendCmdThread may write. Commands flow through
 * writeDataBefore, writeData, the thread's queue and writeRXCharacteristic, with one command in
 * flight until a notification, RESEND or AUTO_END resumes the thread. The senders, mHandler and
 * parseData share mData, mBusy, cachePool and the cached control bits to match replies and re-send
 * pooled commands.
 */
package com.alvetix.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.alvetix.BaseApplication;
import com.alvetix.ble.bean.BleDevice;
import com.alvetix.utils.Constant;
import com.alvetix.utils.LogUtils;
import com.alvetix.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * 服务，用于管理BLE与GATT服务器的连接
 */
public class BluetoothLeService extends Service {

	private static final String TAG = BluetoothLeService.class.getSimpleName();
	
	private final static long SCAN_PERIOD = 60 * 1000;
	/** 蓝牙未连接 */
	public static final int STATE_DISCONNECTED = 0;
	/** 正在连接蓝牙 */
	public static final int STATE_CONNECTING = 1;
	/** 蓝牙连接成功 */
	public static final int STATE_CONNECTED = 2;
	/** BLE准备好 **/
	public static final int STATE_BLE_READY = 3;

	/**
	 * The GATT callback sets this to STATE_CONNECTED and then STATE_BLE_READY, and back to
	 * STATE_DISCONNECTED when the link drops. connect() only reports whether it already equals
	 * STATE_BLE_READY.
	 */
	public int mConnectionState = STATE_DISCONNECTED;

	/**
	 * mBusy is true from writeData until a notification, RESEND or AUTO_END clears it; parseData
	 * re-sends the head of cachePool only while it is false. auxiliaryContactEnable is bit 3 of
	 * the 0x28 control byte and is refreshed by 0xE4 replies.
	 */
	private boolean mBusy, auxiliaryContactEnable;

	/**
	 * Holds the last command handed to the sender. Its byte 3, the command ID, is compared with
	 * byte 3 of each notification to recognise the reply, and RESEND writes this same array again.
	 */
	private byte[] mData = new byte[16];

	private SendCmdThread mSendCmdThread;

	/**
	 * Outgoing frames are header1, header2, a length byte, the command ID, the data bytes, an XOR
	 * checksum of the length, ID and data bytes, then END_CODE. Replies start with DSTM_HEADER1
	 * and DSTM_HEADER2 instead.
	 */
	private byte MSTD_HEADER1 = (byte) 0xAB; // MSTD cmd header 1
	private byte MSTD_HEADER2 = (byte) 0xAA; // MSTD cmd header 2
	private byte DSTM_HEADER1 = (byte) 0xAB; // Response header 1
	private byte DSTM_HEADER2 = (byte) 0xBB; // Response header 2
	private byte END_CODE = (byte) 0x55;

	/**
	 * RESEND and AUTO_END are the message codes mHandler acts on. reWriteCount counts resends of
	 * the current mData and is reset when a reply matches or after the last resend.
	 */
	private final long RESPONSE_TIME = 5000; // 重发时间
	private final int RESEND = 0xa1;
	private final int AUTO_END = 0xa2;
	private int reWriteCount;

	/**
	 * Commands sent with retry wait here, at most 10, until their reply arrives. equals and
	 * contains on byte[] compare references, so only the very same array object matches an entry.
	 */
	private LinkedList<byte[]> cachePool = new LinkedList<byte[]>();
	
	private boolean splitFlowEnable;

	private BleCmdReceiver bleCmdReceiver;
	
	/**
	 * Runs on the looper of the thread that creates the service. RESEND and AUTO_END both restart
	 * the sender by marking it idle, and both clear mBusy.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RESEND:
				mSendCmdThread.onResume();
				mBusy = false;
				// Counts 0 to 4 each trigger another writeData, which arms a new RESEND. A command
				// that gets no reply is therefore written six times, 5 s apart, and the sixth
				// RESEND, about 30 s after the first write, gives up.
				if (reWriteCount < 5) {
					reWriteCount++;
					writeData(mData, true);
				} else {
					reWriteCount = 0;
					// Drops the pool head only when it is the same array that was just retried;
					// otherwise the pool is left unchanged.
					if (cachePool.size() > 0 && cachePool.getFirst().equals(mData))
						cachePool.removeFirst();
				}
				break;

			case AUTO_END:
				// AUTO_END treats the command as finished without a reply: the pending RESEND is
				// cancelled, the retry count is reset and the command leaves the pool.
				removeResendCmd();
				mSendCmdThread.onResume();
				mBusy = false;
				break;
			default:
				break;
			}
		}
	};

	/**
	 * True from connect() until services are discovered, the link drops or closeGatt runs.
	 */
	public boolean mConnecting;
	
	/**
	 * Calls the non-public BluetoothGatt.refresh method by reflection on mBluetoothGatt to drop
	 * its cached service table. Any failure, including the method being absent, is only logged.
	 */
	private void refreshDeviceCache() {
		if (mBluetoothGatt == null)
			return;
		try {
			Method refresh = mBluetoothGatt.getClass().getMethod("refresh");
			if (refresh != null) {
				boolean refreshed = (Boolean) refresh.invoke(mBluetoothGatt);
				Log.i(TAG, "Refreshing result: " + refreshed);
			}
		} catch (Exception e) {
			Log.e(TAG, "An exception occured while refreshing device", e);
		}
	}

	/**
	 * 实现连接通信的回调
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		// Only newState decides the branch; status is ignored. On connect, the address is
		// published to BaseApplication and listeners are told before this callback sleeps 500 ms
		// and starts discovery. On disconnect, the GATT object is refreshed and closed before the
		// disconnect broadcast and before mConnecting is cleared.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mBusy = false;
				mConnectionState = STATE_CONNECTED;
				BaseApplication.currentBleAddress=mBluetoothDeviceAddress;
				broadcastUpdate(BleConstant.ACTION_GATT_CONNECTED);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				Log.i(TAG, "连接到GATT服务.");
				// Discovery is requested on mBluetoothGatt rather than the gatt argument; the log
				// shows whether the request was started.
				Log.i(TAG, "试图启动服务发现:" + mBluetoothGatt.discoverServices());

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

				if (gatt != null) {
					refreshDeviceCache();
					gatt.close();
					Log.i(TAG, "gatt.close");
				}

				mConnectionState = STATE_DISCONNECTED;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				Log.i(TAG, "从GATT服务上断开.");
				broadcastUpdate(BleConstant.ACTION_GATT_DISCONNECTED);
				BaseApplication.currentBleAddress=null;
				mConnecting = false;
			}

		}

		// Order matters here. enableTXNotification starts the descriptor write, then init() clears
		// mCanTransfer, and onDescriptorWrite sets it again 300 ms after the write is confirmed. A
		// failed discovery only logs, leaving the state at STATE_CONNECTED and mConnecting true.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				mConnectionState = STATE_BLE_READY;
				Log.d(TAG, "gatt.getServices() ---  " + getSupportedGattServices());
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				enableTXNotification();
				mSendCmdThread.init();
				broadcastUpdate(BleConstant.ACTION_GATT_SERVICES_DISCOVERED);
				mConnecting = false;
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Only a confirmed write to the notify characteristic's configuration descriptor
			// counts. The bytes 0x01 0x00 are the standard enable-notification value.
			if (status == BluetoothGatt.GATT_SUCCESS && BleConstant.NOTIFY_CHARACTER.equals(descriptor.getCharacteristic().getUuid())) {
				byte[] val = descriptor.getValue();
				// 通知已开启后才允许发送命令
				if (val[0] == 0x01 && val[1] == 0x00) {
					// The delay runs on mHandler. setCanTransfer(true) wakes the sender at once if
					// it is idle.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mSendCmdThread.setCanTransfer(true);
						}
						
					}, 300);
				}
			}
		}

		// Reached only through readCharacteristic. The value is decoded as UTF-8 and saved under
		// the software revision key, whichever characteristic was read.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				final byte[] data = characteristic.getValue();
				
				String	revision = "";
				try {
					 revision = new String(data, "UTF-8");//解码后的字符串
					 LogUtils.v("读取到的值的回调是；"+revision);
					LogUtils.v("读取到的值的回调uuid是；"+characteristic.getUuid());
	
					SharedPreferences sp = getSharedPreferences(Constant.EFIRE_CONFIG(), Context.MODE_PRIVATE);
			        SharedPreferences.Editor editor = sp.edit();
			        editor.putString(Constant.SOFTWARE_REVISION(), revision);
			        editor.apply();
					
				} catch (UnsupportedEncodingException e) {
					LogUtils.v("解析2a28的value出现异常");
				}
			}
		}

		// Any notification resumes the sender and clears mBusy, even one that does not match. Only
		// a frame with the reply header whose byte 3 equals mData[3] cancels RESEND and AUTO_END
		// and removes the command from cachePool. Example: after read0xE4Data, a frame AB BB .. E4
		// matches, while AB BB .. E0 unblocks the queue but leaves the retry armed.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			mSendCmdThread.onResume();
			mBusy = false;
			byte[] val = characteristic.getValue();
			Log.e(TAG, "数据接收成功：-->   " + StringUtils.bytes2hex(val));
			if (val != null && val.length > 3 && val[0] == DSTM_HEADER1 && val[1] == DSTM_HEADER2 && mData[3] == val[3]) {
				mHandler.removeMessages(AUTO_END);
				removeResendCmd();
			}
			// 解析返回的值
			parseDataBefore(val);
		}

		// 蓝牙接主机发送数据的回调
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Only logs the written bytes; a successful write does not touch mBusy, RESEND or the
			// sender.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				byte[] val = characteristic.getValue();
				Log.e(TAG, "-------------------------------------------------------------------------------------------------");
				Log.e(TAG, "数据写入成功：-->   " + StringUtils.bytes2hex(val));
			}

		}
	};

	/**
	 * On BLE_READSTATE, queues seven read requests without retry, so none of them enters
	 * cachePool. Each writeData call sleeps 100 ms, about 700 ms in all on the thread running
	 * onReceive.
	 */
	private class BleCmdReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Constant.Action.BLE_READSTATE.equals(intent.getAction())) {
				read0xE7Data(false);
				read0xE0State(false);
				read0xE2Data(false);
				read0xE1Color(false);
				read0xE6Data(false);
				read0xE4Data(false);
				read0xE3Data(false);
			}

		}

	}

	/**
	 * The sender thread starts here but waits until services are discovered and notifications are
	 * confirmed. The receiver stays registered until onDestroy.
	 */
	@Override
	public void onCreate() {
		mSendCmdThread = new SendCmdThread();
		mSendCmdThread.start();
		bleCmdReceiver = new BleCmdReceiver();
		IntentFilter filter = new IntentFilter(Constant.Action.BLE_READSTATE);
		registerReceiver(bleCmdReceiver, filter);
		super.onCreate();
	}

	/**
	 * Handler work is dropped first. cancel then sets the stop flag and empties the queue, and
	 * interrupt ends a pending wait so run() sees the flag and exits.
	 */
	@Override
	public void onDestroy() {
		unregisterReceiver(bleCmdReceiver);
		mHandler.removeCallbacksAndMessages(null);
		mSendCmdThread.cancel();
		mSendCmdThread.interrupt();
		mSendCmdThread = null;
		super.onDestroy();
	}

	/**
	 * Returns the service even on devices without BLE; such devices only get an
	 * ACTION_BLE_NONSUPPORT broadcast first.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {

			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				broadcastUpdate(BleConstant.ACTION_BLE_NONSUPPORT);
			}

			return BluetoothLeService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// After using a given device, you should make sure that
		// BluetoothGatt.close() is called, so that resources are released
		// properly.
		close();
		// close() nulls mBluetoothGatt, so reads and writes return early until connect() assigns a
		// new GATT object.
		return super.onUnbind(intent);
	}

	/**
	 * 关闭GATT连接并释放资源
	 */
	public void close() {
		// Does nothing when there is no GATT. Afterwards mBluetoothGatt is null, which the read,
		// write and notification methods check.
		if (mBluetoothGatt == null) {
			return;
		}
		 mBluetoothGatt.close();
		 mBluetoothGatt = null;
	}

	/**
	 * 初始化
	 * 
	 * @return
	 */
	public boolean initialize() {
		// The manager is fetched once and kept, while the adapter is re-read on every call. False
		// means one of the two system objects was unavailable; connect() refuses to run while
		// mBluetoothAdapter is null.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "无法初始化BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "无法获取BluetoothAdapter.");
			return false;
		}
		return true;
	}
	
	/**
	 * Runs initialize() lazily, so the result can still be null if initialization failed.
	 */
	public BluetoothAdapter getBluetoothAdapter() {
		if (mBluetoothAdapter == null) {
			initialize();
		}
		return mBluetoothAdapter;
	}

	/**
	 * 扩播报告
	 * 
	 * @param action
	 */
	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	/**
	 * Receivers get only the action and an empty string under EXTRA_DATA.
	 */
	private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		intent.putExtra(BleConstant.EXTRA_DATA, "");
		sendBroadcast(intent);
	}

	public interface OtherCmdListener {
		void receiveMsg(int cmdEvent, int[] pram);
	}

	/**
	 * 用于从GATT服务器读取远程设备 {@code BluetoothGattCharacteristic}.
	 * 
	 * @param characteristic 操作的蓝牙属性
	 */

	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		// The value arrives later in onCharacteristicRead.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "蓝牙适配器未初始化.");
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * 当属性有任何变化时的触发开启通知
	 * 
	 * @param characteristic 用于通知的特性
	 * @param enabled If true, enable notification. False otherwise.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		// Enables local delivery and writes the client configuration descriptor. onDescriptorWrite
		// reacts only when this is the notify characteristic and the enable value was written.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "蓝牙适配器未初始化.");
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleConstant.CONFIG_DESCRIPTOR_UUID);
		descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
	}

	/**
	 * 检索支持的GATT服务器服务.
	 * 
	 * @return 全部支持的GATT服务
	 *         {@code BluetoothGattService} .
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		// Null when no GATT exists; otherwise the services found by the last discovery.
		if (mBluetoothGatt == null)
			return null;

		return mBluetoothGatt.getServices();
	}

	/**
	 * 连接到GATT服务器托管在蓝牙LE设备.
	 * 
	 * @param address 目标设备的物理地址
	 * @return 开始连接, false /真假
	 */
	public boolean connect(final String address) {

		// Any current GATT is closed and dropped first, and isCloseGatt is set. Nothing in this
		// class clears isCloseGatt again, so every later connect waits 2000 ms instead of 500 ms.
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "蓝牙未初始化或未指定地址.");
			return false;
		}

		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt.disconnect();
			mBluetoothGatt = null;
			isCloseGatt=true;
		}

		// 获取蓝牙设备
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, "设备未找到,不能连接.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the autoConnect
		// parameter to false.
		mConnecting = true;
		// connectGatt runs later on mHandler. Until then mBluetoothGatt stays null, and writes
		// made in that gap return early.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mBluetoothGatt = device.connectGatt(BluetoothLeService.this, false, mGattCallback);
			}
		}, isCloseGatt ? 2000 : 500);

		Log.d(TAG, "试图创建新的连接.");
		mBluetoothDeviceAddress = address;
		// Reports the state from before the delayed connect runs. It is true only if the previous
		// link was already ready; otherwise the outcome arrives as GATT broadcasts.
		return mConnectionState == STATE_BLE_READY;
	}

	/**
	 * 断开现有的连接或取消一个未完成的连接。结果是报告
	 * 通过异步
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * 调用返回的 {@code BluetoothGatt}.
	 */
	public void disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter或mBluetoothGatt未初始化");
			return;
		}
		Log.d("main", "service 断开连接");
		// The GATT object is kept here; the disconnect branch of the callback closes it.
		mBluetoothGatt.disconnect();
	}

	public void closeGatt() {
		// Removing all handler work also cancels a pending connect runnable, RESEND, AUTO_END, and
		// queued parse or scan-result posts.
		mHandler.removeCallbacksAndMessages(null);
		if (mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.close();
		mBluetoothGatt.disconnect();
		mBluetoothGatt = null;
		mConnecting = false;
	}

	public boolean mScanning;

	/**
	 * 扫描蓝牙设备
	 * 
	 * @param enable
	 */
	public void scanLeDevice(final boolean enable) {
		// A disabled adapter is switched on, then the caller sleeps 1 s without checking that the
		// adapter came up. mScanning keeps start and stop from being issued twice.
		if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
			SystemClock.sleep(1000);
		}
		if (enable) {
			if (!mScanning) {
				mScanning = true;
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}
		} else {
			if (mScanning) {
				mScanning = false;
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}
	}

	private boolean isCloseGatt;
	private BluetoothManager mBluetoothManager;
	public BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Updated only from 0xE7 replies.
	 */
	private boolean powerIsOn = false;

	/**
	 * Accepts a device only when its name, taken from the system or decoded from the scan record,
	 * starts with the fixed prefix and ends with the last four hex digits of its address.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			// Example: the address 12:34:56:78:9A:BC becomes 123456789ABC, and substring(8, 12)
			// gives 9ABC, so the name must end in 9ABC.
			String macSuffix = device.getAddress().replace(":", "");
			macSuffix = macSuffix.substring(8, 12);
			String name;
			if (TextUtils.isEmpty(device.getName())) {
				name = decodeDeviceName(scanRecord);
			} else {
				name = device.getName();
			}
			if (!TextUtils.isEmpty(name)) {
				Log.i(TAG, "蓝牙-->" + device.getAddress());
				final String deviceName = name;
				// 名称以固定前缀开头并以MAC地址后四位结尾
				if (deviceName.startsWith("NAP_FPC_") && deviceName.endsWith(macSuffix)) {
					Log.i(TAG, "发现设备-->" + device.getName() + "     " + device.getAddress());

					// The BleDevice is built on mHandler's thread using the rssi and bond state
					// seen at scan time.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							BleDevice dev = new BleDevice(device.getAddress(), deviceName, rssi, device.getBondState());
							Intent intent = new Intent(BleConstant.ACTION_BLE_DEVICE_FOUND);
							Bundle bundle = new Bundle();
							bundle.putSerializable(BleConstant.EXTRA_DEVICE, dev);
							intent.putExtras(bundle);
							sendBroadcast(intent);
						}
					});
				}
			}
		}
	};

	/**
	 * Moves parsing onto mHandler, so parseData runs one at a time and in order with RESEND and
	 * AUTO_END handling.
	 */
	private void parseDataBefore(final byte[] val) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				parseData(val);
			}
		});
	}

	/**
	 * Guards parseData: a reply is parsed only if it is at least this long for its command ID, so
	 * every index that case reads stays in range. Example: 0xEB reads value[8] and needs 9 bytes;
	 * an unlisted ID needs only 4 because only byte 3 is read.
	 */
	private static int minFrameLength(byte cmdId) {
		switch (cmdId) {
		case (byte) 0xEE:
		case (byte) 0xE9:
		case (byte) 0xE7:
		case (byte) 0xC5:
			return 5;
		case (byte) 0xE8:
		case (byte) 0xE3:
		case (byte) 0xE4:
		case (byte) 0xEC:
		case (byte) 0xF2:
			return 6;
		case (byte) 0xEA:
		case (byte) 0xE1:
		case (byte) 0xE0:
		case (byte) 0xE2:
		case (byte) 0xE6:
		case (byte) 0xF3:
			return 7;
		case (byte) 0xEB:
			return 9;
		default:
			return 4;
		}
	}

	/**
	 * 解析设备返回的数据, 帧头为 0xAB 0xBB
	 * 
	 * @param value
	 */
	protected void parseData(byte[] value) {
		Intent intent = new Intent();
		// A null frame, a frame of 3 bytes or fewer, or one too short for its ID maps to 0, which
		// falls to default. Nothing is broadcast, but the pool re-send at the end still runs. The
		// header bytes are not checked here.
		byte cmdId = (value != null && value.length > 3 && value.length >= minFrameLength(value[3])) ? value[3] : 0;
		switch (cmdId) { // 根据命令ID进行解析
		case (byte) 0xEE: // 用户使用时
			intent.setAction(Constant.Action.REMOTER_USER_MODE_CHANGE);
			// 0 means in use and -1 (0xFF) means not in use; any other value sends the action with
			// no extra.
			if (value[4] == 0) {
				intent.putExtra("used", true);
			} else if (value[4] == -1) {
				intent.putExtra("used", false);
			}
			sendBroadcast(intent);
			break;
		case (byte) 0xE8: // 密码读取
			intent.setAction(Constant.Action.BLE_RESPONSE_READPWD);
			// The bytes from index 4 up to the last two (checksum and end code) are the password,
			// one char per byte. Example: a 10-byte frame gives 4 characters from value[4..7], and
			// a 6-byte frame gives an empty string.
			char[] password = new char[value.length - 6];
			for (int i = 0; i < value.length - 6; i++) {
				password[i] = (char) value[i + 4];
			}
			StringBuilder s = new StringBuilder();
			for (int k = 0; k < password.length; k++) {
				s.append(password[k]);
			}
			intent.putExtra("password", s.toString());
			sendBroadcast(intent);
			break;
		case (byte) 0xE9: // 密码设置状态
			intent.setAction(Constant.Action.BLE_RESPONSE_SETPWDSTATE);
			// Any other status byte sends the action without the extra.
			if (value[4] == 0x53) { // 成功
				intent.putExtra("setPwdStateSuccess", true);
			} else if (value[4] == 0x25) { // 失败
				intent.putExtra("setPwdStateSuccess", false);
			}
			sendBroadcast(intent);
			break;
		case (byte) 0xEA: // 时间同步状态读取
			intent.setAction(Constant.Action.BLE_RESPONSE_SYNCTIME);
			// Hour, minute and second are passed on as raw signed bytes.
			byte sHour = value[4];
			byte sMinute = value[5];
			byte sSecond = value[6];
			intent.putExtra("syncHour", sHour);
			intent.putExtra("syncMinute", sMinute);
			intent.putExtra("syncSecond", sSecond);
			sendBroadcast(intent);
			break;
		case (byte) 0xE7: // 开关机(风机)状态
			intent.setAction(Constant.Action.BLE_RESPONSE_POWERSTATE);
			byte powerByte = value[4];
			// 0xFF means on and 0 off. Only these two values update powerIsOn; other values
			// broadcast without an extra.
			if (powerByte == (byte) 0xFF) {
				intent.putExtra("powerState", true);
				powerIsOn = true;
			} else if (powerByte == 0) {
				intent.putExtra("powerState", false);
				powerIsOn = false;
			}
			sendBroadcast(intent);
			break;
		case (byte) 0xE1: // 灯效等级颜色状态

			intent.setAction(Constant.Action.BLE_RESPONSE_LIGHTCOLOR);

			// Masking with 0xFF turns each signed byte into 0 to 255; for example (byte) 0xC8
			// becomes 200 instead of -56.
			int R = value[4] & 0xFF;
			int G = value[5] & 0xFF;
			int B = value[6] & 0xFF;
			intent.putExtra("color", new int[] { R, G, B });
			sendBroadcast(intent);
			break;
		case (byte) 0xE0: // 灯光状态
			intent.setAction(Constant.Action.BLE_RESPONSE_LIGHTSTATE);
			// All three bytes must be 0xFF for on, or all 0 for off; mixed values broadcast
			// without the extra.
			if (value[4] == (byte) 0xFF && value[5] == (byte) 0xFF && value[6] == (byte) 0xFF) {
				intent.putExtra("lightState", true);
			} else if (value[4] == 0 && value[5] == 0 && value[6] == 0) {
				intent.putExtra("lightState", false);
			}
			sendBroadcast(intent);
			break;
		case (byte) 0xE2: // Ember Bed、Cycle、Hold Mode 计时状态
			intent.setAction(Constant.Action.BLE_RESPONSE_DATA0XE2);
			// Only the equal triples FF FF FF, 01 01 01 and 02 02 02 are recognised; anything else
			// sends the action with no extra.
			if (value[4] == (byte) 0xFF && value[5] == (byte) 0xFF && value[6] == (byte) 0xFF) {
				intent.putExtra("emberBed", true);
			} else if (value[4] == 1 && value[5] == 1 && value[6] == 1) {
				intent.putExtra("cycle", true);
			} else if (value[4] == 2 && value[5] == 2 && value[6] == 2) {
				intent.putExtra("holdMode", true);
			}
			sendBroadcast(intent);
			break;
		case (byte) 0xE3: // 导航灯、头灯控制、主App开关机状态
			intent.setAction(Constant.Action.BLE_RESPONSE_DATA0XE3);
			// value[5] holds pilot in bit 7, night light in bits 6 to 4 and main mode in bit 1,
			// where send0x27Data puts pilot and light too. Example: 0xB2 gives pilot on, light 3
			// and main mode 2. Pilot and light also refresh the cached fields used by the next
			// 0x27 command.
			byte pilotByte = value[5];
			// The shift works on the sign-extended int, and & 0x01 keeps just bit 7, so a negative
			// byte still yields 1.
			int pilot = pilotByte >> 7 & 0x01;
			if (pilot == 0x01) {
				intent.putExtra("pilotSwitch", true);
				pilotState = true;
			} else if (pilot == 0x00) {
				intent.putExtra("pilotSwitch", false);
				pilotState = false;

			}
			byte lampByte = value[5];
			lampByte = (byte) (lampByte >> 4 & 0x07);
			intent.putExtra("lampControl", lampByte);
			nightLight = lampByte;
			byte mainByte = value[5];
			mainByte = (byte) (mainByte & 0x02);
			intent.putExtra("mainMode", mainByte);

			sendBroadcast(intent);
			break;
		case (byte) 0xE4: // 风速火苗高度、分流、吊灯状态
			intent.setAction(Constant.Action.BLE_RESPONSE_DATA0XE4);
			// Uses the same packing send0x28Cmd builds: split flow in bit 7, blower speed in bits
			// 6 to 4, auxiliary contact in bit 3 and flame height in bits 2 to 0. Every part is
			// cached, so the next 0x28 command starts from the device's state. Example: 0x2D gives
			// split off, blower 2, aux on and flame 5.
			byte flowByte = value[5];
			int flow = flowByte >> 7 & 0x01;
			if (flow == 0x01) {
				splitFlowEnable = true;
				intent.putExtra("splitFlow", true);
			} else if (flow == 0x00) {
				splitFlowEnable = false;
				intent.putExtra("splitFlow", false);
			}
			byte auxByte = value[5];
			int aux = auxByte >> 3 & 0x01;
			if (aux == 0x01) {
				auxiliaryContactEnable = true;
				intent.putExtra("auxiliaryContact", true);
			} else if (aux == 0x00) {
				auxiliaryContactEnable = false;
				intent.putExtra("auxiliaryContact", false);
			}
			blowerSpeed = (byte) (value[5] >> 4 & 0x07);
			intent.putExtra("blowerSpeed", blowerSpeed);
			flameHeight = (byte) (value[5] & 0x07);
			intent.putExtra("flameHeight", flameHeight);
			sendBroadcast(intent);
			break;
		case (byte) 0xE6: // 定时器读取
			intent.setAction(Constant.Action.BLE_RESPONSE_TIMER);
			byte hour = value[4];
			byte minute = value[5];
			intent.putExtra("hour", hour);
			intent.putExtra("minute", minute);
			// The timer is on when value[6] is 1 or 3; any other value, including 0, reports off.
			// value[7] is optional, and the second defaults to 0.
			if (value[6] == 1 || value[6] == 3) {
				intent.putExtra("timerOn", true);
			} else {
				intent.putExtra("timerOn", false);
			}
			byte sec = 0;
			if (value.length > 7) {
				sec = value[7];
			}
			intent.putExtra("second", sec);
			Log.d("xingxingxing", hour + "  " + minute + "  " + sec);
			sendBroadcast(intent);
			break;
		case (byte) 0xEB: // 灯光状态、颜色及计时模式
			intent.setAction(Constant.Action.BLE_RESPONSE_LIGHTSTATE);
			// One 0xEB frame fans out into three broadcasts shaped like the light state, 0xE1
			// colour and 0xE2 mode replies: value[4] is the light (only 0xFF is on), value[5..7]
			// are RGB, and value[8] is the mode (1, 2 or 0xFF; other values send the mode action
			// with no extra).
			if (value[4] == (byte) 0xFF) {
				intent.putExtra("lightState", true);
				Log.d(TAG, "light  = true");
			} else {
				intent.putExtra("lightState", false);
				Log.d(TAG, "light  = false");
			}
			sendBroadcast(intent);
			Intent colorIntent = new Intent(Constant.Action.BLE_RESPONSE_LIGHTCOLOR);
			colorIntent.putExtra("color", new int[] { value[5] & 0xFF, value[6] & 0xFF, value[7] & 0xFF });
			sendBroadcast(colorIntent);
			Intent modeIntent = new Intent(Constant.Action.BLE_RESPONSE_DATA0XE2);
			if (value[8] == 1) {
				modeIntent.putExtra("cycle", true);
				Log.d(TAG, "cycle = true");
			}
			if (value[8] == 2) {
				modeIntent.putExtra("holdMode", true);
				Log.d(TAG, "holdMode = true");
			}
			if (value[8] == (byte) 0xFF) {
				modeIntent.putExtra("emberBed", true);
				Log.d(TAG, "emberBed = true");
			}
			sendBroadcast(modeIntent);
			break;
		case (byte) 0xEC: // 风速火苗高度、分流、吊灯状态(不更新分流与吊灯缓存)
			intent.setAction(Constant.Action.BLE_RESPONSE_DATA0XE4);
			// Decoded like 0xE4, but splitFlowEnable and auxiliaryContactEnable are left
			// unchanged; blower speed and flame height are still cached.
			int flowState = value[5] >> 7 & 0x01;
			if (flowState == 0x01) {
				intent.putExtra("splitFlow", true);
			} else if (flowState == 0x00) {
				intent.putExtra("splitFlow", false);
			}
			int auxState = value[5] >> 3 & 0x01;
			if (auxState == 0x01) {
				intent.putExtra("auxiliaryContact", true);
			} else if (auxState == 0x00) {
				intent.putExtra("auxiliaryContact", false);
			}
			blowerSpeed = (byte) (value[5] >> 4 & 0x07);
			intent.putExtra("blowerSpeed", blowerSpeed);
			flameHeight = (byte) (value[5] & 0x07);
			intent.putExtra("flameHeight", flameHeight);
			sendBroadcast(intent);
			break;
		case (byte) 0xC5: // 密码校验结果
			intent.setAction(Constant.Action.BLE_CHECK_PWD_OK);
			byte result = value[4];
			// The raw result byte is forwarded unchanged.
			intent.putExtra(Constant.CHECK_PWD_RESULT(), result);
			sendBroadcast(intent);
			break;

		case (byte) 0xF2: // 蓝牙版本号
			intent.setAction(Constant.Action.BLE_VER);
			String bleVer = "";
			// Only value[5] is used, as a signed decimal string; for example, 3 gives "3".
			bleVer += value[5];
			intent.putExtra(Constant.BLE_VER(), bleVer);
			sendBroadcast(intent);
			break;

		case (byte) 0xF3: // 单片机版本号
			intent.setAction(Constant.Action.MCU_FW_VER);
			String mcuVer = "";
			// Joins value[4], a dot, then value[5] and value[6] with nothing between them, each as
			// signed decimal, so 1, 2, 3 gives "1.23".
			mcuVer += value[4] + "." + value[5] + "" + value[6];
			intent.putExtra(Constant.MCU_FW_VER(), mcuVer);
			sendBroadcast(intent);
			break;
		default:
			break;
		}
		// After any notification, parsed or not, the oldest pooled command is written again if
		// nothing else is in flight. onCharacteristicChanged cleared mBusy before posting this, so
		// a waiting command is normally re-sent here; if the reply just removed it, the next
		// pooled command goes out.
		if (cachePool.size() != 0 && !mBusy) {
			Log.i(TAG, "缓存池大小" + cachePool.size());
			Log.i(TAG, "缓存数据发送-->" + Arrays.toString(cachePool.getFirst()));
			writeData(cachePool.getFirst(), true);
		}
	}

	/**
	 * 取消重发并从缓存池移除当前命令
	 */
	private void removeResendCmd() {
		// Also resets the retry count. contains and remove compare references, so only the mData
		// array itself leaves the pool.
		mHandler.removeMessages(RESEND);
		reWriteCount = 0;
		if (cachePool.contains(mData)) {
			Log.i(TAG, "移除缓存");
			cachePool.remove(mData);
		}
	}

	/**
	 * 实现蓝牙接收数据的通知
	 */
	public void enableTXNotification() {
		// A missing GATT or characteristic only reports ACTION_BLE_NONSUPPORT, while a missing
		// service also disconnects. The descriptor write completes in onDescriptorWrite, which is
		// what lets the sender start.
		if (mBluetoothGatt == null) {
			Log.d(TAG, "mBluetoothGatt null" + mBluetoothGatt);
			broadcastUpdate(BleConstant.ACTION_BLE_NONSUPPORT);
			return;
		}
		BluetoothGattService RxService = mBluetoothGatt.getService(BleConstant.SERVICE_UUID);
		if (RxService == null) {
			Log.d(TAG, "Rx service not found!");
			disconnect();
			broadcastUpdate(BleConstant.ACTION_BLE_NONSUPPORT);
			return;
		}
		BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(BleConstant.NOTIFY_CHARACTER);
		if (TxChar == null) {
			Log.d(TAG, "Tx charateristic not found!");
			broadcastUpdate(BleConstant.ACTION_BLE_NONSUPPORT);
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(TxChar, true);
		BluetoothGattDescriptor descriptor = TxChar.getDescriptor(BleConstant.CONFIG_DESCRIPTOR_UUID);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
		Log.d(TAG, "通知通道开启:" + TxChar.getUuid());
	}


	/**
	 * 写入发送数据
	 * 
	 * @param value
	 */
	public void writeRXCharacteristic(byte[] value) {
		// Called by SendCmdThread while it holds mPauseLock. The write is sent without response,
		// so the device's answer is expected as a notification; status only tells whether the
		// stack accepted the write.
		if (mBluetoothGatt == null)
			return;
		BluetoothGattService RxService = mBluetoothGatt.getService(BleConstant.SERVICE_UUID);
		Log.d(TAG, "mBluetoothGatt null" + mBluetoothGatt);
		if (RxService == null) {
			Log.d(TAG, "Rx service not found!");
			broadcastUpdate(BleConstant.ACTION_BLE_NONSUPPORT);
			return;
		}
		BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(BleConstant.WRITE_CHARACTER);
		if (RxChar == null) {
			Log.d(TAG, "Rx charateristic not found!");
			broadcastUpdate(BleConstant.ACTION_BLE_NONSUPPORT);
			return;
		}
		RxChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		RxChar.setValue(value);
		boolean status = mBluetoothGatt.writeCharacteristic(RxChar);

		Log.d(TAG, "write TXchar - status=" + status);
	}

	/**
	 * 获取蓝牙设备名称
	 * 
	 * @param data 广播数据
	 * @return 蓝牙名称
	 */
	public String decodeDeviceName(byte[] data) {
		// Walks advertising data as length, type, payload records. index sits on a length byte,
		// ++index moves to the type, and index += field_len - 1 plus the loop's ++ lands on the
		// next length byte. Example: 02 01 06 05 09 41 42 43 44 skips the first record and returns
		// "ABCD" from the 0x09 record. A zero length ends the walk with null.
		int len = data.length;
		for (int index = 0; index < len && index >= 0 && index < len; index++) {
			try {
				int field_len = data[index] & 0xFF;
				if (field_len == 0 || ++index < 0 || index >= len)
					return null;
				int type = data[index];
				if (type == 0x09 || type == 0x08) // 完整或简短的本地名称
					return decodeLocalName(data, index + 1, field_len - 1);
				index += (field_len - 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * 获取蓝牙设备名称
	 * 
	 * @param data, start, length
	 * @return 蓝牙名称
	 */
	public String decodeLocalName(byte[] data, int start, int length) {
		// A record longer than the remaining bytes throws IndexOutOfBoundsException and yields
		// null instead of a partial name.
		try {
			return new String(data, start, length, "UTF-8");

		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Unable to convert the complete local name to UTF-8", e);
			return null;
		} catch (IndexOutOfBoundsException e) {
			Log.e(TAG, "Error when reading complete local name", e);
			return null;
		}
	}

	/**
	 * These cached control values are packed into each 0x27 and 0x28 command. Each setter changes
	 * one of them and resends the whole byte, and 0xE3, 0xE4 and 0xEC replies overwrite them.
	 */
	private boolean pilotState = false;
	private byte blowerSpeed = 0x00, flameHeight = 0x00, nightLight = 0x00;

	/**
	 * Writes queued commands one at a time: after each write, mIsIdle stays false until onResume
	 * runs from a notification, RESEND, AUTO_END or setCanTransfer. mPauseLock guards the queue
	 * and is the object the loop waits on.
	 */
	private class SendCmdThread extends Thread {

		private LinkedList<byte[]> mDatas = new LinkedList<byte[]>();

		private boolean isRun = true;

		private Object mPauseLock = new Object();

		private boolean mIsIdle = true;

		private boolean mCanTransfer;

		/**
		 * Called on each service discovery to hold the sender back until the new notification
		 * setup is confirmed; queued commands stay in the queue.
		 */
		private void init() {
			mIsIdle = true;
			mCanTransfer = false;
		}

		public void setCanTransfer(boolean mCanTransfer) {
			this.mCanTransfer = mCanTransfer;
			if (this.mCanTransfer && mIsIdle) {
				onResume();
			}
		}

		private void setIdle(boolean idle) {
			mIsIdle = idle;
		}

		/**
		 * Marks the last write finished and wakes any wait, whether or not a command was
		 * outstanding.
		 */
		public void onResume() {
			synchronized (mPauseLock) {
				mIsIdle = true;
				mPauseLock.notifyAll();
			}
		}

		private void pauseThread() {
			synchronized (mPauseLock) {
				// Waits once rather than in a loop. After waking, run() re-checks only the queue
				// and idles again if it is empty. An interrupt or other exception is logged and
				// the loop continues while isRun is true.
				if (!mIsIdle || mDatas.size() <= 0 || !mCanTransfer) {
					try {
						mPauseLock.wait();
					} catch (Exception e) {
						Log.v("thread", "fails");
					}
				}
			}
		}

		@Override
		public void run() {
			while (isRun) {

				pauseThread();
				// Use pauseLock to avoid missed signals

				synchronized (mPauseLock) {
					// Taking the command and marking the thread busy happen under the lock, so
					// addData cannot see an idle state between them. mData is also set here,
					// overwriting the value writeData stored.
					if (mDatas.size() > 0) {
						byte[] cmd = mDatas.removeFirst();
						writeRXCharacteristic(cmd);
						mData = cmd;
						setIdle(false);
					} else {
						setIdle(true);
					}
				}
			}

		}

		/**
		 * @param cmd 待发送的命令
		 */
		private void addData(byte[] cmd) {
			// The same array is queued only once; equal contents in a new array count as a
			// separate entry. If the sender is idle and allowed to transfer, it is woken at once.
			synchronized (mPauseLock) {
				if (!mDatas.contains(cmd)) {
					mDatas.add(cmd);
					if (mIsIdle && mCanTransfer) {
						// Just in case this thread is waiting
						onResume();
					}
				}
			}

		}

		/**
		 * Call this on destroy
		 */
		private void cancel() {
			// Takes effect at the next loop check; onDestroy also interrupts the thread so a
			// pending wait ends.
			isRun = false;
			mDatas.clear();
		}

	}

	protected void writeDataBefore(byte[] data, boolean needRetry) {
		writeDataBefore(data, needRetry, -1);
	}

	/**
	 * Only retried commands are pooled, and only while the pool holds fewer than 10; an eleventh
	 * is still written but is not re-sent from the pool. A time greater than 0 arms AUTO_END in
	 * writeData.
	 */
	protected void writeDataBefore(final byte[] data, final boolean needRetry, long time) {

		if (needRetry && cachePool.size() < 10) {
			cachePool.addLast(data);
		}
		writeData(data, needRetry, time);
	}

	/**
	 * Reads bytes 14 down to 9, so the array must hold at least 15 bytes. Each byte is printed in
	 * hex without zero padding, so 0x0A appears as A, not 0A.
	 */
	protected String decodeMacAddress(byte[] advertisedData) {
		StringBuilder sb = new StringBuilder();
		for (int i = 14; i >= 9; i--) {
			if (i != 9) {
				sb.append(Integer.toHexString(advertisedData[i] & 0xFF));
				sb.append(":");
			} else {
				sb.append(Integer.toHexString(advertisedData[i] & 0xFF));
			}
		}
		return sb.toString().toUpperCase();
	}

	protected void writeData(byte[] data, boolean needRetry) {
		writeData(data, needRetry, -1);
	}
	/**
	 * 构建蓝牙数据 写入特征
	 * 
	 * @param data
	 */
	protected void writeData(byte[] data, boolean needRetry, long time) {
		// Sleeps 100 ms on the caller's thread before each send, which also blocks mHandler's
		// thread when a resend runs there. With needRetry, RESEND is armed 5 s ahead before
		// queuing. mBusy and mData mark this as the command awaiting a reply.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (needRetry) {
			mHandler.sendEmptyMessageDelayed(RESEND, RESPONSE_TIME);
		}
		mBusy = true;
		mData = data;
		 mSendCmdThread.addData(data);
		if (time > 0) {
			mHandler.sendEmptyMessageDelayed(AUTO_END, time);
		}
	}

	public int getCurrentConnState() {
		return mConnectionState;
	}

	/*-----------------------以下为EFIRE1.0命令解析----------------------*/

	/*-----------------------控制类命令------------------------*/

	/**
	 * 1. MSTD POWER ON
	 */
	public void sendPowerOnCmd(boolean needRetry) {
		// Example frame: AB AA 04 C4 FF, then checksum 04 ^ C4 ^ FF = 3F, then 55. The length byte
		// 4 counts the length byte, ID, data byte and checksum.
		byte[] powerOnCmd = new byte[7];
		powerOnCmd[0] = MSTD_HEADER1;
		powerOnCmd[1] = MSTD_HEADER2;
		powerOnCmd[2] = (byte) 0x04; // command length.从长度字节到校验字节
		powerOnCmd[3] = (byte) 0xC4; // MSTD command ID
		powerOnCmd[4] = (byte) 0xFF;
		powerOnCmd[5] = (byte) (powerOnCmd[2] ^ powerOnCmd[3] ^ powerOnCmd[4]);
		powerOnCmd[6] = END_CODE;
		writeDataBefore(powerOnCmd, needRetry);
		Log.d("mingling", "powerOn -- ");
	}

	/**
	 * 2. MSTD POWER OFF
	 */
	public void sendPowerOffCmd(boolean needRetry) {
		byte[] powerOffCmd = new byte[7];
		powerOffCmd[0] = MSTD_HEADER1;
		powerOffCmd[1] = MSTD_HEADER2;
		powerOffCmd[2] = (byte) 0x04; // command length.从长度字节到校验字节
		powerOffCmd[3] = (byte) 0xC4; // MSTD command ID
		powerOffCmd[4] = (byte) 0x00;
		powerOffCmd[5] = (byte) (powerOffCmd[2] ^ powerOffCmd[3] ^ powerOffCmd[4]);
		powerOffCmd[6] = END_CODE;
		writeDataBefore(powerOffCmd, needRetry);
		Log.d("mingling", "powerOff -- ");
		// Power off also zeroes the cached flame height and blower speed, so the next 0x28 command
		// carries zeros for both.
		flameHeight = 0x00;
		blowerSpeed = 0x00;
	}

	/**
	 * 3. MSTD Night Light
	 */
	public void sendNightLight(byte content, boolean needRetry) {
		// Stored, then sent together with the cached pilot state in one 0x27 command, shifted into
		// bits 6 to 4.
		nightLight = content;
		send0x27Data(needRetry);
		Log.d("mingling", "night light -- ");
	}

	/**
	 * 4. MSTD Pilot ON/OFF
	 */
	public void sendPilot(boolean isOn, boolean needRetry) {
		pilotState = isOn;
		send0x27Data(needRetry);
		Log.d("mingling", "pilot -- ");
	}

	/**
	 * 5. MSTD Main Mode
	 */
	public void sendMainMode(boolean needRetry) {
		// Re-sends the cached pilot and light settings unchanged.
		send0x27Data(needRetry);
	}

	/**
	 * 0x27 data
	 */
	public void send0x27Data(boolean needRetry) {
		// Example: pilot on and night light 3 give 0x01 | 0x80 | 0x30 = 0xB1; bit 0 is always set.
		// This sender calls writeData directly, so unlike the others it never enters cachePool.
		byte[] cmd = new byte[8];
		cmd[0] = MSTD_HEADER1;
		cmd[1] = MSTD_HEADER2;
		cmd[2] = (byte) 0x05; // command length.从长度字节到校验字节
		cmd[3] = (byte) 0x27; // MSTD command ID
		cmd[4] = (byte) 0x00;
		cmd[5] = (byte) (1 | (pilotState ? 1 : 0) << 7 | nightLight << 4);
		cmd[6] = (byte) (cmd[2] ^ cmd[3] ^ cmd[4] ^ cmd[5]);
		cmd[7] = END_CODE;
		writeData(cmd, needRetry);
	}

	/**
	 * 6. MSTD Blower Control
	 */
	public void controlBlowerSpeed(byte content, boolean needRetry) {
		blowerSpeed = content;
		send0x28Cmd(needRetry);
		Log.d("mingling", "Blower Speed -- ");
	}

	/**
	 * 7. MSTD Flame Height Control
	 */
	public void controlFlameHeight(byte content, boolean needRetry) {
		flameHeight = content;
		send0x28Cmd(needRetry);
		Log.d("mingling", "Flame Height -- ");
	}

	/**
	 * 8. MSTD Split flow control
	 */
	public void sendSplitFlow(boolean isOn, boolean needRetry) {
		splitFlowEnable = isOn;
		send0x28Cmd(needRetry);
		Log.d("mingling", "Split Flow -- ");
	}

	/**
	 * 9. MSTD Auxiliary contact ON/OFF
	 */
	public void sendAuxiliaryContact(boolean isOn, boolean needRetry) {
		auxiliaryContactEnable = isOn;
		send0x28Cmd(needRetry);
		Log.d("mingling", "AUX -- ");
	}

	/**
	 * 0x28 data
	 */
	public void send0x28Cmd(boolean needRetry) {
		// Example: flame 5, aux on, blower 2 and split off pack to 5 | 0x08 | 0x20 = 0x2D. The
		// checksum 05 ^ 28 ^ 00 ^ 2D is 00, so the frame is AB AA 05 28 00 2D 00 55.
		byte splitFlowInt = 0;
		byte auxiliaryContactInt = 0;
		if (splitFlowEnable)
			splitFlowInt = 1;
		if (auxiliaryContactEnable)
			auxiliaryContactInt = 1;
		byte[] cmd = new byte[8];
		cmd[0] = MSTD_HEADER1;
		cmd[1] = MSTD_HEADER2;
		cmd[2] = (byte) 0x05; // command length.从长度字节到校验字节
		cmd[3] = (byte) 0x28; // MSTD command ID
		cmd[4] = (byte) 0x00;
		cmd[5] = (byte) (flameHeight | auxiliaryContactInt << 3 | blowerSpeed << 4 | splitFlowInt << 7);
		cmd[6] = (byte) (cmd[2] ^ cmd[3] ^ cmd[4] ^ cmd[5]);
		cmd[7] = END_CODE;
		 writeDataBefore(cmd, needRetry);
	}

	/**
	 * 10. MSTD Light On
	 */
	public void sendLightOnCmd(boolean needRetry) {
		// Both light commands use ID 0xB1 with three equal data bytes, FF for on and 00 for off.
		// sendColorCmd uses the same 9-byte layout with ID 0xC1 and the caller's RGB.
		byte[] lightOnCmd = new byte[9];
		lightOnCmd[0] = MSTD_HEADER1;
		lightOnCmd[1] = MSTD_HEADER2;
		lightOnCmd[2] = (byte) 0x06; // command length.从长度字节到校验字节
		lightOnCmd[3] = (byte) 0xB1; // MSTD command ID
		lightOnCmd[4] = (byte) 0xFF;
		lightOnCmd[5] = (byte) 0xFF;
		lightOnCmd[6] = (byte) 0xFF;
		lightOnCmd[7] = (byte) (lightOnCmd[2] ^ lightOnCmd[3] ^ lightOnCmd[4] ^ lightOnCmd[5] ^ lightOnCmd[6]);
		lightOnCmd[8] = END_CODE;
		 writeDataBefore(lightOnCmd, needRetry);
		Log.d("mingling", "Light On -- ");
	}

	/**
	 * 11. MSTD Light Off
	 */
	public void sendLightOffCmd(boolean needRetry) {
		byte[] lightoffCmd = new byte[9];
		lightoffCmd[0] = MSTD_HEADER1;
		lightoffCmd[1] = MSTD_HEADER2;
		lightoffCmd[2] = (byte) 0x06; // command length.从长度字节到校验字节
		lightoffCmd[3] = (byte) 0xB1; // MSTD command ID
		lightoffCmd[4] = (byte) 0x00;
		lightoffCmd[5] = (byte) 0x00;
		lightoffCmd[6] = (byte) 0x00;
		lightoffCmd[7] = (byte) (lightoffCmd[2] ^ lightoffCmd[3] ^ lightoffCmd[4] ^ lightoffCmd[5] ^ lightoffCmd[6]);
		lightoffCmd[8] = END_CODE;
		 writeDataBefore(lightoffCmd, needRetry);
		Log.d("mingling", "Light Off -- ");
	}

	/**
	 * 12. MSTD Color<br/>
	 * 命令长度6 命令内容Command 参数content data[0~2] Color r g b
	 */
	public void sendColorCmd(byte r, byte g, byte b, boolean needRetry) {
		byte[] colorCmd = new byte[9];
		colorCmd[0] = MSTD_HEADER1;
		colorCmd[1] = MSTD_HEADER2;
		colorCmd[2] = (byte) 0x06; // command length.从长度字节到校验字节
		colorCmd[3] = (byte) 0xC1; // MSTD command ID
		colorCmd[4] = r;
		colorCmd[5] = g;
		colorCmd[6] = b;
		colorCmd[7] = (byte) (colorCmd[2] ^ colorCmd[3] ^ colorCmd[4] ^ colorCmd[5] ^ colorCmd[6]);
		colorCmd[8] = END_CODE;
		 writeDataBefore(colorCmd, needRetry);
		Log.d("mingling", "Color -- ");
		 Log.e(TAG, "Color -- ");
	}

	/**
	 * 13. MSTD Set Timer<br/>
	 * 命令长度6 命令内容Command 参数content 时 分 开关
	 */
	public void sendTimerCmd(int hour, int minute, boolean isOn, boolean needRetry) {
		// Hour and minute are truncated to one byte each, so values above 255 wrap; isOn becomes
		// 0x01 or 0x00.
		byte m;
		if (isOn) {
			m = 0x01;
		} else {
			m = 0x00;
		}
		byte[] timerCmd = new byte[9];
		timerCmd[0] = MSTD_HEADER1;
		timerCmd[1] = MSTD_HEADER2;
		timerCmd[2] = (byte) 0x06; // command length.从长度字节到校验字节
		timerCmd[3] = (byte) 0xC3; // MSTD command ID
		timerCmd[4] = (byte) hour;
		timerCmd[5] = (byte) minute;
		timerCmd[6] = m;
		timerCmd[7] = (byte) (timerCmd[2] ^ timerCmd[3] ^ timerCmd[4] ^ timerCmd[5] ^ timerCmd[6]);
		timerCmd[8] = END_CODE;
		 writeDataBefore(timerCmd, needRetry);
		Log.d("mingling", "Timer -- ");
	}

	/**
	 * 14. MSTD Start Ember Bed Timer
	 */
	public void sendEmberBed(boolean emberBedIsOn, boolean needRetry) {
		// Each of the three modes has its own on and off code, passed unchanged to send0xF1Cmd.
		if (emberBedIsOn) {
			send0xF1Cmd((byte) 0x10, needRetry);
			Log.d("mingling", "Ember Bed On -- ");
		} else {
			send0xF1Cmd((byte) 0x15, needRetry);
			Log.d("mingling", "Ember Bed Off -- ");
		}
	}

	/**
	 * 15. MSTD Start Cycle Timer
	 */
	public void sendCycle(boolean cycleIsOn, boolean needRetry) {
		if (cycleIsOn) {
			send0xF1Cmd((byte) 0x20, needRetry);
			Log.d("mingling", "Cycle On -- ");
		} else {
			send0xF1Cmd((byte) 0x25, needRetry);
			Log.d("mingling", "Cycle Off -- ");
		}
	}

	/**
	 * 16. MSTD Start Hold Mode
	 */
	public void sendHoldMode(boolean holdModeIsOn, boolean needRetry) {
		if (holdModeIsOn) {
			send0xF1Cmd((byte) 0x30, needRetry);
			Log.d("mingling", "Hold Mode On -- ");
		} else {
			send0xF1Cmd((byte) 0x35, needRetry);
			Log.d("mingling", "Hold Mode Off -- ");
		}
	}

	/**
	 * 0xf1 data
	 */
	public void send0xF1Cmd(byte content, boolean needRetry) {
		// Uses the same 7-byte layout as the power commands, with ID 0xF1 and one data byte.
		byte[] cmd = new byte[7];
		cmd[0] = MSTD_HEADER1;
		cmd[1] = MSTD_HEADER2;
		cmd[2] = (byte) 0x04; // command length.从长度字节到校验字节
		cmd[3] = (byte) 0xF1; // MSTD command ID
		cmd[4] = content;
		cmd[5] = (byte) (cmd[2] ^ cmd[3] ^ cmd[4]);
		cmd[6] = END_CODE;
		 writeDataBefore(cmd, needRetry);
	}

	/**
	 * 17. MSTD Input Password<br/>
	 * 命令长度 = 密码长度 + 3, 参数content 为密码各位
	 */
	public void sendPasswordData(char[] pwd, boolean needRetry) {
		// The frame is the password length + 6 bytes, and the length byte is the password length +
		// 3. The checksum starts as length ^ ID, and each password byte is XORed in as it is
		// copied. Example: 4 characters give a 10-byte frame with length byte 7; each char keeps
		// only its low 8 bits.
		byte[] passwordCmd = new byte[4 + 2 + pwd.length];
		passwordCmd[0] = MSTD_HEADER1;
		passwordCmd[1] = MSTD_HEADER2;
		passwordCmd[2] = (byte) (pwd.length + 3);
		passwordCmd[3] = (byte) 0xC5; // MSTD command ID
		passwordCmd[passwordCmd.length - 2] = passwordCmd[2];
		passwordCmd[passwordCmd.length - 2] ^= passwordCmd[3];
		for (int i = 0; i < pwd.length; i++) {
			passwordCmd[i + 4] = (byte) pwd[i];
			passwordCmd[passwordCmd.length - 2] ^= passwordCmd[i + 4];
		}
		passwordCmd[passwordCmd.length - 1] = END_CODE;
		 writeDataBefore(passwordCmd, needRetry);
		Log.d("mingling", "password -- ");
	}

	/**
	 * 18. MSTD Set Password
	 */
	public void sendPasswordSet(boolean needRetry) {
		send0xC6Cmd((byte) 0xf5, needRetry);
		Log.d("mingling", "Set password -- ");
	}

	/**
	 * 19. MSTD Reset Password
	 */
	public void sendPasswordReSet(boolean needRetry) {
		send0xC6Cmd((byte) 0x3F, needRetry);
	}

	/**
	 * 0xc6 data
	 */
	public void send0xC6Cmd(byte content, boolean needRetry) {
		byte[] cmd = new byte[7];
		cmd[0] = MSTD_HEADER1;
		cmd[1] = MSTD_HEADER2;
		cmd[2] = (byte) 0x04; // command length.从长度字节到校验字节
		cmd[3] = (byte) 0xC6; // MSTD command ID
		cmd[4] = content; // data: 3F->reset, F5->set
		cmd[5] = (byte) (cmd[2] ^ cmd[3] ^ cmd[4]);
		cmd[6] = END_CODE;
		 writeDataBefore(cmd, needRetry);
		Log.d("mingling", "Reset password -- ");
	}

	/**
	 * 20. MSTD Set Time<br/>
	 * 命令长度6 命令内容Command 参数content 时分秒
	 */
	public void sendSyncTime(int hour, int minute, int second, boolean needRetry) {
		// Each time field is cast to one byte. The 0xEA reply later reports the synced hour,
		// minute and second.
		byte[] cmd = new byte[9];
		cmd[0] = MSTD_HEADER1;
		cmd[1] = MSTD_HEADER2;
		cmd[2] = (byte) 0x06; // command length.从长度字节到校验字节
		cmd[3] = (byte) 0xC7; // MSTD command ID
		cmd[4] = (byte) hour;
		cmd[5] = (byte) minute;
		cmd[6] = (byte) second;
		cmd[7] = (byte) (cmd[2] ^ cmd[3] ^ cmd[4] ^ cmd[5] ^ cmd[6]);
		cmd[8] = END_CODE;
		 writeDataBefore(cmd, needRetry);
		Log.d("mingling", "Sync Time -- ");
	}

	/**
	 * 0xF4 data<br/>
	 * 检查遥控器
	 */
	public void sendCheckRemoter(boolean needRetry) { 
		// This is the shortest frame, with no data bytes and checksum 03 ^ F4 = F7. The 500 ms
		// time arms AUTO_END, so the sender is released after half a second even without a reply.
		byte[] cmd = new byte[6];
		cmd[0] = MSTD_HEADER1;
		cmd[1] = MSTD_HEADER2;
		cmd[2] = (byte) 0x03; // command length.从长度字节到校验字节
		cmd[3] = (byte) 0xF4; // MSTD command ID
		cmd[4] = (byte) (cmd[2] ^ cmd[3]);
		cmd[5] = END_CODE;
		 writeDataBefore(cmd, needRetry, 500);
	}

	/**
	 * 21. MSTD 0xE0 Reading State
	 */
	public void read0xE0State(boolean needRetry) {
		// Every read request is the 6-byte frame AB AA 03 ID checksum 55, with checksum 03 ^ ID;
		// here 03 ^ E0 = E3. parseData decodes the reply under the same ID.
		byte[] cmd = new byte[6];
		cmd[0] = MSTD_HEADER1;
		cmd[1] = MSTD_HEADER2;
		cmd[2] = (byte) 0x03;
		cmd[3] = (byte) 0xE0;
		cmd[4] = (byte) (cmd[2] ^ cmd[3]);
		cmd[5] = END_CODE;
		 writeDataBefore(cmd, needRetry);
		Log.d("mingling", "0xE0 -- " + StringUtils.bytes2hex(cmd));
	}

	/**
	 * 22. MSTD 0xE1 Reading Color
	 */
	public void read0xE1Color(boolean needRetry) {
		// The reply carries three colour bytes, broadcast as ints from 0 to 255.
		byte[] cmd = new byte[6];
		cmd[0] = MSTD_HEADER1;
		cmd[1] = MSTD_HEADER2;
		cmd[2] = (byte) 0x03;
		cmd[3] = (byte) 0xE1;
		cmd[4] = (byte) (cmd[2] ^ cmd[3]);
		cmd[5] = END_CODE;
		 writeDataBefore(cmd, needRetry);
		Log.d("mingling", "0xE1 -- " + StringUtils.bytes2hex(cmd));
	}

	/**
	 * 23. MSTD 0xE2 Ember Bed,Cycle & Hold Mode Timer Reading
	 */
	public void read0xE2Data(boolean needRetry) {
		// parseData decodes the reply only for its three equal-byte patterns.
		byte[] cmd = new byte[6];
		cmd[0] = MSTD_HEADER1;
		cmd[1] = MSTD_HEADER2;
		cmd[2] = (byte) 0x03;
		cmd[3] = (byte) 0xE2;
		cmd[4] = (byte) (cmd[2] ^ cmd[3]);
		cmd[5] = END_CODE;
		 writeDataBefore(cmd, needRetry);
		Log.d("mingling", "0xE2 -- " + StringUtils.bytes2hex(cmd));
	}

	/**
	 * 24. MSTD 0xE3 Night Light, Pilot, Main Mode Reading
	 */
	public void read0xE3Data(boolean needRetry) {
		// The reply refreshes pilotState and nightLight, which the next 0x27 command reuses.
		byte[] cmd = new byte[6];
		cmd[0] = MSTD_HEADER1;
		cmd[1] = MSTD_HEADER2;
		cmd[2] = (byte) 0x03;
		cmd[3] = (byte) 0xE3;
		cmd[4] = (byte) (cmd[2] ^ cmd[3]);
		cmd[5] = END_CODE;
		 writeDataBefore(cmd, needRetry);
		Log.d("mingling", "0xE3 -- " + StringUtils.bytes2hex(cmd));
	}

	/**
	 * 25. MSTD 0xE4 Flame Height, Blower Speed, Split Flow, Auxiliary contact Reading
	 */
	public void read0xE4Data(boolean needRetry) {
		// The reply refreshes all four cached fields of the 0x28 control byte.
		byte[] cmd = new byte[6];
		cmd[0] = MSTD_HEADER1;
		cmd[1] = MSTD_HEADER2;
		cmd[2] = (byte) 0x03;
		cmd[3] = (byte) 0xE4;
		cmd[4] = (byte) (cmd[2] ^ cmd[3]);
		cmd[5] = END_CODE;
		 writeDataBefore(cmd, needRetry);
		Log.d("mingling", "0xE4 -- " + StringUtils.bytes2hex(cmd));
	}

	/**
	 * 26. MSTD 0xE6 Reading Flame Timer
	 */
	public void read0xE6Data(boolean needRetry) {
		// Checksum here is 03 ^ E6 = E5; the reply needs at least 7 bytes.
		byte[] cmd = new byte[6];
		cmd[0] = MSTD_HEADER1;
		cmd[1] = MSTD_HEADER2;
		cmd[2] = (byte) 0x03;
		cmd[3] = (byte) 0xE6;
		cmd[4] = (byte) (cmd[2] ^ cmd[3]);
		cmd[5] = END_CODE;
		 writeDataBefore(cmd, needRetry);
		Log.d("mingling", "0xE6 -- " + StringUtils.bytes2hex(cmd));
	}

	/**
	 * 27. MSTD 0xE7 Reading Main Power
	 */
	public void read0xE7Data(boolean needRetry) {
		// The reply sets powerIsOn and broadcasts the power state.
		byte[] cmd = new byte[6];
		cmd[0] = MSTD_HEADER1;
		cmd[1] = MSTD_HEADER2;
		cmd[2] = (byte) 0x03;
		cmd[3] = (byte) 0xE7;
		cmd[4] = (byte) (cmd[2] ^ cmd[3]);
		cmd[5] = END_CODE;
		 writeDataBefore(cmd, needRetry);
		Log.d("mingling", "0xE7 -- " + StringUtils.bytes2hex(cmd));
	}

	/**
	 * 28. MSTD 0xE8 Reading Password
	 */
	public void read0xE8Data(boolean needRetry) {
		// The reply carries the password as one byte per character, starting at index 4.
		byte[] cmd = new byte[6];
		cmd[0] = MSTD_HEADER1;
		cmd[1] = MSTD_HEADER2;
		cmd[2] = (byte) 0x03;
		cmd[3] = (byte) 0xE8;
		cmd[4] = (byte) (cmd[2] ^ cmd[3]);
		cmd[5] = END_CODE;
		 writeDataBefore(cmd, needRetry);
		Log.d("mingling", "0xE8 -- " + StringUtils.bytes2hex(cmd));
	}

	/**
	 * 29. MSTD 0xE9 Set Password Command Result Reading
	 */
	public void read0xE9Data(boolean needRetry) {
		// The reply's status byte is reported as setPwdStateSuccess.
		byte[] cmd = new byte[6];
		cmd[0] = MSTD_HEADER1;
		cmd[1] = MSTD_HEADER2;
		cmd[2] = (byte) 0x03;
		cmd[3] = (byte) 0xE9;
		cmd[4] = (byte) (cmd[2] ^ cmd[3]);
		cmd[5] = END_CODE;
		 writeDataBefore(cmd, needRetry);
		Log.d("mingling", "0xE9 -- " + StringUtils.bytes2hex(cmd));
	}

	/**
	 * 30. MSTD 0xEA Setup Time Command Result Reading
	 */
	public void read0xEAData(boolean needRetry) {
		// The reply is parsed only when it holds at least 7 bytes.
		byte[] cmd = new byte[6];
		cmd[0] = MSTD_HEADER1;
		cmd[1] = MSTD_HEADER2;
		cmd[2] = (byte) 0x03;
		cmd[3] = (byte) 0xEA;
		cmd[4] = (byte) (cmd[2] ^ cmd[3]);
		cmd[5] = END_CODE;
		 writeDataBefore(cmd, needRetry);
		Log.d("mingling", "0xEA -- " + StringUtils.bytes2hex(cmd));
	}

	/**
	 * BLE ver information
	 * 
	 */
	public void readBleVer(boolean needRetry) {
		// The reply is parsed only when it holds at least 6 bytes, and only value[5] is reported.
		byte[] cmd = new byte[6];
		cmd[0] = MSTD_HEADER1;
		cmd[1] = MSTD_HEADER2;
		cmd[2] = (byte) 0x03;
		cmd[3] = (byte) 0xF2;
		cmd[4] = (byte) (cmd[2] ^ cmd[3]);
		cmd[5] = END_CODE;
		 writeDataBefore(cmd, needRetry);
		Log.d("mingling", "0xF2 -- " + StringUtils.bytes2hex(cmd));
	}

	/**
	 * MCU FW ver information
	 * 
	 */
	public void readMcuFwVer(boolean needRetry) {
		// The reply needs 7 bytes, and the version string is built from value[4..6].
		byte[] cmd = new byte[6];
		cmd[0] = MSTD_HEADER1;
		cmd[1] = MSTD_HEADER2;
		cmd[2] = (byte) 0x03;
		cmd[3] = (byte) 0xF3;
		cmd[4] = (byte) (cmd[2] ^ cmd[3]);
		cmd[5] = END_CODE;
		 writeDataBefore(cmd, needRetry);
		Log.d("mingling", "0xF3 -- " + StringUtils.bytes2hex(cmd));
	}

	/**
	 * 其他命令
	 */
	public void sendOtherCmd(byte cmdID, boolean needRetry) {
		// Builds a read-style frame for any ID. A reply whose ID parseData has no case for is not
		// broadcast, but a matching reply still cancels the retry.
		byte[] cmd = new byte[6];
		cmd[0] = MSTD_HEADER1;
		cmd[1] = MSTD_HEADER2;
		cmd[2] = (byte) 0x03;
		cmd[3] = cmdID;
		cmd[4] = (byte) (cmd[2] ^ cmd[3]);
		cmd[5] = END_CODE;
		 writeDataBefore(cmd, needRetry);
	}

}
