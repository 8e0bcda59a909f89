package com.alvetix.ble.bean;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A fireplace found by the scan or saved earlier. It travels in Intents and Bundles, so it is
 * Serializable. Two devices with the same MAC address are equal, which lets a list find a
 * repeated scan report of one device with indexOf or remove.
 */
public class BleDevice implements Serializable {

	private static final long serialVersionUID = 1L;

	private String macAddress;
	private String deviceName;
	private int rssi;
	/**
	 * Compared with BleConstant CONNECTED, READY and NOT_READY by the saved-device list.
	 */
	private int state;
	/**
	 * The BluetoothDevice bond state from the scan, kept apart from state.
	 */
	private int bondState;

	public BleDevice() {
	}

	public BleDevice(String macAddress, String deviceName, int rssi, int bondState) {
		this.macAddress = macAddress;
		this.deviceName = deviceName;
		this.rssi = rssi;
		this.bondState = bondState;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof BleDevice)) {
			return false;
		}
		return TextUtils.equals(macAddress, ((BleDevice) o).macAddress);
	}

	@Override
	public int hashCode() {
		return macAddress == null ? 0 : macAddress.hashCode();
	}
}
