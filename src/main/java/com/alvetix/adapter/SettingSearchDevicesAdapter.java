/*
 * Binds saved BLE devices to popup rows that show a name, a coloured connection-state label and a
 * delete button. The row whose MAC equals connectingMac shows a spinning image in place of its
 * delete button. One click listener, supplied by the caller, serves every delete button. Each bind
 * stores the row's BleDevice as the button's tag, so the listener reads the device from the
 * clicked view. The list is held by reference, and rows pick up changes only when they are bound
 * again.
 */
package com.alvetix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvetix.R;
import com.alvetix.ble.BleConstant;
import com.alvetix.ble.bean.BleDevice;
import com.alvetix.utils.UIUtils;

import java.util.List;

public class SettingSearchDevicesAdapter extends BaseAdapter {

	private List<BleDevice> mDeviceList;
	private Context mContext;
	private String connectingMac;
	private Animation operatingAnim;
	/**
	 * Shared by the delete buttons of all rows; it is attached once per inflated row, not on each
	 * bind.
	 */
	private View.OnClickListener deleteClick;

	public SettingSearchDevicesAdapter(Context context,
									   List<BleDevice> mDeviceList,
									   View.OnClickListener deleteClick) {
		super();
		this.mDeviceList = mDeviceList;
		this.mContext = context;
		// 设置动画，动画本身也可以自己写
		this.operatingAnim = AnimationUtils.loadAnimation(context, R.anim.refush);
		operatingAnim.setInterpolator(new LinearInterpolator());
		this.deleteClick = deleteClick;
	}

	@Override
	public int getCount() {
		if (mDeviceList != null) {
			return mDeviceList.size();
		}
		return 0;
	}

	@Override
	public BleDevice getItem(int position) {
		return mDeviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder view;
		BleDevice bleDevice = mDeviceList.get(position);
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_popup_devices, null);
			view = new ViewHolder();
			view.deviceName = convertView.findViewById(R.id.item_devices_list_name);
			view.deviceState = convertView.findViewById(R.id.item_devices_list_state);
			view.anim_iv = convertView.findViewById(R.id.item_devices_anim);
			view.del_iv = convertView.findViewById(R.id.item_devices_del);
			view.del_iv.setOnClickListener(deleteClick);
			convertView.setTag(view);
		}else {
			view = (ViewHolder) convertView.getTag();
		}
		// A device that is connecting can't be deleted: its delete button is hidden and the
		// spinner is shown. Every other row gets the reverse, so a recycled row never keeps the
		// wrong combination.
		if (bleDevice.getMacAddress().equals(connectingMac)) {
			view.anim_iv.setVisibility(View.VISIBLE);
			view.del_iv.setVisibility(View.GONE);
			view.anim_iv.startAnimation(operatingAnim);
		}else {
			view.anim_iv.setVisibility(View.GONE);
			view.del_iv.setVisibility(View.VISIBLE);
			view.anim_iv.clearAnimation();
		}
		// A state other than CONNECTED, READY or NOT_READY shows no state text, so a recycled row
		// keeps none from the device it showed before.
		if (bleDevice.getState() == BleConstant.CONNECTED) {
			// Only CONNECTED is coloured red; READY and NOT_READY share grey and differ only in
			// their text.
			view.deviceState.setTextColor(UIUtils.getColor(R.color.red));
			view.deviceState.setText(R.string.ble_connected);
		}else if (bleDevice.getState() == BleConstant.READY) {
			view.deviceState.setTextColor(UIUtils.getColor(R.color.grey));
			view.deviceState.setText(R.string.ble_ready);
		}else if (bleDevice.getState() == BleConstant.NOT_READY) {
			view.deviceState.setTextColor(UIUtils.getColor(R.color.grey));
			view.deviceState.setText(R.string.ble_not_ready);
		}else {
			view.deviceState.setText("");
		}
		view.deviceName.setText(bleDevice.getDeviceName());
		// Set on every bind, not only on inflate, because the button of a recycled row must point
		// at the device that row now shows.
		view.del_iv.setTag(bleDevice);
		return convertView;
	}

	public void setConnectingMac(String connectingMac) {
		this.connectingMac = connectingMac;
	}

	public String getConnectingMac() {
		return connectingMac;
	}

	class ViewHolder {
		TextView deviceName;
		TextView deviceState;
		ImageButton del_iv;
		ImageView anim_iv;
	}
}
