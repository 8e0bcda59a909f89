/*
 * Shared constants for the BLE code: the GATT UUIDs of the device's service and characteristics,
 * the int codes for a device's connection state, intent extra keys and broadcast action names.
 */
package com.alvetix.ble;

import java.util.UUID;

public interface BleConstant {

	/**
	 * 0x2902 in the Bluetooth base UUID is the standard Client Characteristic Configuration
	 * descriptor, which is written to turn notifications on.
	 */
	public final static UUID CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public final static UUID SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
	public final static UUID WRITE_CHARACTER = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
	public final static UUID NOTIFY_CHARACTER = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
	/**
	 * 0x2A28 is the standard Software Revision String characteristic.
	 */
	public final static UUID SOFTWARE_REVISION_CHARACTER = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");					

	/**
	 * The connection-state codes are distinct ints compared with ==, as the settings device
	 * adapter does; they are not bit flags.
	 */
	public final static int CONNECTED = 1;
	public final static int DISCONNECTED = 2;
	public final static int CONNECTING = 3;
	// 该状态在建立特征后开启
	public final static int READY = 4;
	// 该状态则为尚未获取建立服务，但已经连接上
	public final static int NOT_READY = 5;


	public final static String EXTRA_DEVICE = "extra_device";
	public final static String EXTRA_RSSI = "extra_rssi";
	public final static String EXTRA_SCAN_RECORD = "extra_scan_record";
	public final static String EXTRA_DATA = "extra_data";
	public final static String EXTRA_SOURCE = "extra_source";  //数据源来自那个异常

	public final static String ACTION_BLE_NONSUPPORT = "com.xiangbo.ble.ACTION_BLE_NONSUPPORT";
	public final static String ACTION_BLE_DEVICE_FOUND = "com.xiangbo.ble.BLE_DEVICE_FOUND";			
	public final static String ACTION_GATT_CONNECTED = "com.xiangbo.ble.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.xiangbo.ble.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.xiangbo.ble.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.xiangbo.ble.ACTION_DATA_AVAILABLE";
	public final static String ACTION_LOGIN_STATE = "com.xiangbo.ble.ACTION_LOGIN_STATE";
	public final static String ACTION_STOP_SCANNING = "com.xiangbo.ble.ACTION_STOP_SCANNING";

}
