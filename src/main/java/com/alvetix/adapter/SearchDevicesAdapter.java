/*
 * Binds a list of found BLE devices to rows showing each name. The row whose MAC address equals
 * connectingMac also shows a spinning image. The list is held by reference, so the caller's
 * changes appear on the next redraw. A new connectingMac takes effect only when rows are bound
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
import android.widget.ImageView;
import android.widget.TextView;

import com.alvetix.R;
import com.alvetix.ble.bean.BleDevice;

import java.util.ArrayList;

public class SearchDevicesAdapter extends BaseAdapter {

	private ArrayList<BleDevice> mDeviceList;
	private Context mContext;
	private String connectingMac;
	/**
	 * One animation instance, loaded once and shared by every row that is marked as connecting.
	 */
	private Animation operatingAnim;

	public SearchDevicesAdapter(Context context,
								ArrayList<BleDevice> mDeviceList) {
		this.mDeviceList = mDeviceList;
		this.mContext = context;
		// 设置动画，动画本身也可以自己写
		this.operatingAnim = AnimationUtils.loadAnimation(context, R.anim.refush);
		this.operatingAnim.setInterpolator(new LinearInterpolator());

	}

	@Override
	public int getCount() {
		// Only getCount treats a null list as zero rows; getItem and getView index the list
		// directly.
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
			convertView = View.inflate(mContext, R.layout.item_search_devices, null);
			view = new ViewHolder();
			view.deviceName = convertView.findViewById(R.id.item_devices_list_name);
			view.anim_iv = convertView.findViewById(R.id.item_devices_anim);
			convertView.setTag(view);
		}else {
			view = (ViewHolder) convertView.getTag();
		}
		// A null connectingMac matches no row. The else branch clears the animation so that a
		// recycled row that once showed the connecting device stops spinning.
		if (bleDevice.getMacAddress().equals(connectingMac)) {
			view.anim_iv.setVisibility(View.VISIBLE);
			view.anim_iv.startAnimation(operatingAnim);
		}else {
			view.anim_iv.setVisibility(View.GONE);
			view.anim_iv.clearAnimation();
		}
		view.deviceName.setText(bleDevice.getDeviceName());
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
		ImageView anim_iv;
	}
}
