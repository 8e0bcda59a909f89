/*
 * Entry screen that makes the search-device button wait on runtime permissions and on Bluetooth
 * being on. initView disables the button, requests the permissions for the running API level and
 * starts binding the BLE service. PermissionGen routes the results to the annotated methods by
 * request code, and a success enables the button. A click either asks the user to turn Bluetooth
 * on, which onActivityResult handles, or opens SearchDeviceActivity and finishes.
 */
package com.alvetix.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.alvetix.BaseApplication;
import com.alvetix.R;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

/**
 * Description:应用主界面
 */
public class MainActivity extends BaseActivity {

	public static final int BLUETOOTH_ENABLE_REQUEST = 1;
	private static final int REQUEST_PERMISSIONS = 101;
	/**
	 * Shared by the API 33 and API 31 requests, so both sets of results land in the same
	 * callbacks.
	 */
	private final int BASIC_PERMISSION_REQUEST_CODE_API31 = 100;

	private ImageButton toSearchDeviceIb;//跳转到搜索设备界面

	@Override
	protected void initView() {
		setContentView(R.layout.activity_main);
		// 跳转到搜索设备界面
		toSearchDeviceIb = findViewById(R.id.main_to_search_ib);
		toSearchDeviceIb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 检查蓝牙是否可用
				if (BluetoothAdapter.getDefaultAdapter() != null) {
					// If the adapter is present but off, the app asks to enable it and continues
					// in onActivityResult.
					if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
						requestEnableBluetooth(MainActivity.this, BLUETOOTH_ENABLE_REQUEST);
					} else {
						Intent searchDevice = new Intent(MainActivity.this, SearchDeviceActivity.class);
						searchDevice.putExtra("delayConnect", false);
						startActivity(searchDevice);
						finish();
					}
				} else {
					Toast.makeText(MainActivity.this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Stays disabled until a permission success callback enables it.
		toSearchDeviceIb.setEnabled(false);
		requestPermission();
		// 初始化蓝牙服务
		BaseApplication.getInstance().bindBleService();


	}

	private void requestPermission() {
		// API 33 and up also asks for notifications. API 31 and 32 ask only for the Bluetooth scan
		// and connect permissions, and API 23 to 30 ask for fine location.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			PermissionGen.with(this)
					.addRequestCode(BASIC_PERMISSION_REQUEST_CODE_API31)
					.permissions(Manifest.permission.BLUETOOTH_SCAN,
							Manifest.permission.BLUETOOTH_CONNECT,
							Manifest.permission.POST_NOTIFICATIONS)
					.request();
		}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			PermissionGen.with(this)
					.addRequestCode(BASIC_PERMISSION_REQUEST_CODE_API31)
					.permissions(Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT)
					.request();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			PermissionGen.with(this)
					.addRequestCode(REQUEST_PERMISSIONS)
					.permissions(Manifest.permission.ACCESS_FINE_LOCATION)
					.request();
		}
	}


	@Override
	protected void initData() {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] result) {
		// Without this forwarding, the annotated success and fail methods are never invoked.
		PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, result);
	}

	@PermissionSuccess(requestCode = REQUEST_PERMISSIONS)
	public void onLocationPermissionSuccess() {
		toSearchDeviceIb.setEnabled(true);
		Log.d("MainActivity", "权限申请成功");
	}

	@PermissionFail(requestCode = REQUEST_PERMISSIONS)
	public void onLocationPermissionFailed() {
		toSearchDeviceIb.setEnabled(false);
		Log.d("MainActivity", "权限申请失败");
	}

	@PermissionSuccess(requestCode = BASIC_PERMISSION_REQUEST_CODE_API31)
	public void onBasicPermissionSuccess31() {
		toSearchDeviceIb.setEnabled(true);
		Log.d("MainActivity", "权限申请成功");
	}

	/**
	 * A denial of the Bluetooth permissions closes the screen, whereas a location denial only
	 * keeps the button disabled.
	 */
	@PermissionFail(requestCode = BASIC_PERMISSION_REQUEST_CODE_API31)
	public void onBasicPermissionFailed31() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == BLUETOOTH_ENABLE_REQUEST) {
			// Checks the adapter state rather than resultCode, so the search opens only if
			// Bluetooth is actually on when the user returns.
			if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				startActivity(new Intent(MainActivity.this, SearchDeviceActivity.class));
				finish();
			}
		}
	}

	/**
	 * The context must be an Activity, because the cast is needed to start for a result.
	 */
	public static void requestEnableBluetooth(Context context, int requestCode) {
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		((Activity) context).startActivityForResult(enableBtIntent, requestCode);
	}

}
