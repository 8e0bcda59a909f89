/*
 * Shows the app, BLE module and MCU firmware versions on one screen. initView fills in the app
 * version at once and registers a receiver for the two version broadcasts. It then asks the BLE
 * service to read the module version and, 250 ms later, the MCU version. The answers come back
 * through the receiver, which updates the matching text views. onDestroy unregisters that
 * receiver, so it relies on initView having registered it.
 */
package com.alvetix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvetix.BaseApplication;
import com.alvetix.R;
import com.alvetix.RemoteObservable;
import com.alvetix.ble.BluetoothLeService;
import com.alvetix.utils.Constant;
import com.alvetix.utils.StringUtils;
import com.alvetix.utils.UIUtils;

public class VerInfoActivity extends BaseActivity implements RemoteObservable {

	private TextView appVerTv;
	private TextView bleVerTv;
	private TextView mcuVerTv;
	private BroadcastReceiver verReceiver;
	/**
	 * Taken from the application when the screen is built; when it is null no version reads are
	 * requested, and the BLE and MCU fields keep their layout text.
	 */
	private BluetoothLeService bLeService;
	@Override
	protected void initView() {
		setContentView(R.layout.activity_verinfo);
		bLeService = BaseApplication.getBleService();
		appVerTv = findViewById(R.id.verinfo_app_ver_tv);
		bleVerTv = findViewById(R.id.verinfo_ble_ver_tv);
		mcuVerTv = findViewById(R.id.verinfo_mcu_ver_tv);
		// If the version name can't be read, the exception is only printed and the app field keeps
		// its layout text.
		try {
			String versionName = StringUtils.getVersionName(this);
			appVerTv.setText("v"+versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Button back = findViewById(R.id.verinfo_back_btn);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		verReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (Constant.Action.BLE_VER.equals(action)) {
					String blever = intent.getStringExtra(Constant.BLE_VER());
					if (!TextUtils.isEmpty(blever)) {
						// The literal -16 is never shown: the value saved under SOFTWARE_REVISION
						// is shown as is, or "error" when nothing is saved. Any other non-empty
						// value gets a "v" prefix, e.g. 1.2 shows as v1.2.
						if ("-16".equals(blever)) {
							// 读取本地的蓝牙模组固件版本
							String storedBleVer = getSharedPreferences(Constant.EFIRE_CONFIG(), MODE_PRIVATE).getString(Constant.SOFTWARE_REVISION(), "error");
							bleVerTv.setText(storedBleVer);
						}else {
							bleVerTv.setText("v"+blever);
						}
					}
				}else if (Constant.Action.MCU_FW_VER.equals(action)) {
					String mcuver = intent.getStringExtra(Constant.MCU_FW_VER());
					if (!TextUtils.isEmpty(mcuver)) {
						mcuVerTv.setText("v"+mcuver);
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.Action.BLE_VER);
		filter.addAction(Constant.Action.MCU_FW_VER);
		registerReceiver(verReceiver, filter);
		if (bLeService != null) {
			bLeService.readBleVer(false);
			UIUtils.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					bLeService.readMcuFwVer(false);
				}
			}, 250);
		}
	}
	@Override
	protected void initData() {
		
	}
	@Override
	protected void onDestroy() {
		unregisterReceiver(verReceiver);
		super.onDestroy();
	}
}
