/*
 * Password screen for the connected device. initView registers a receiver for BLE_CHECK_PWD_OK,
 * and a click on login sends the typed password through the BLE service obtained in initData. The
 * result arrives as a byte in the broadcast. On 0x35 the password is saved for the device address,
 * autoLinkTag is set and FunctionActivity replaces this screen. Back, by button or key,
 * disconnects and returns to SearchDeviceActivity.
 */
package com.alvetix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.alvetix.BaseApplication;
import com.alvetix.R;
import com.alvetix.ble.BluetoothLeService;
import com.alvetix.utils.Constant;
import com.alvetix.utils.UIUtils;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private EditText passwordEt;//密码输入框
	private Button loginBtn;//登录
	private BluetoothLeService bLeService;
	private String deviceMac;
	private BroadcastReceiver checkPwdReceiver;
	private SharedPreferences sp;
	/**
	 * Kept from the last login click so the receiver can store the value that was sent.
	 */
	private String password;


	@Override
	protected void initView() {
		setContentView(R.layout.activity_login);
		sp = getSharedPreferences(Constant.EFIRE_CONFIG(), MODE_PRIVATE);
		deviceMac = sp.getString(Constant.DEVICE_MAC(), null);
		passwordEt = findViewById(R.id.login_et_password);
		loginBtn = findViewById(R.id.login_btn_login);
		ImageButton backbutton = findViewById(R.id.login_btn_back);
		backbutton.setOnClickListener(this);
		loginBtn.setOnClickListener(this);
		checkPwdReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (Constant.Action.BLE_CHECK_PWD_OK.equals(intent.getAction())) {
					// A missing extra defaults to 0xFF, which falls through to the generic
					// login_fail toast.
					byte state = intent.getByteExtra(Constant.CHECK_PWD_RESULT(), (byte) 0xFF);
					if (0x35 == state) {
						BaseApplication.autoLinkTag=true;
						Intent intent2 = new Intent(LoginActivity.this, FunctionActivity.class);
						startActivity(intent2);
						// The key is PWD_MAC plus the current address, so each device keeps its
						// own password. commit writes synchronously before finish.
						sp.edit().putString(Constant.PWD_MAC() + BaseApplication.currentBleAddress, password).commit();
						finish();
					} else if (0x19 == state) {
						Toast.makeText(UIUtils.getContext(), R.string.ble_password_error, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(UIUtils.getContext(), R.string.login_fail, Toast.LENGTH_SHORT).show();
					}
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.Action.BLE_CHECK_PWD_OK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(checkPwdReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(checkPwdReceiver, filter);
		}
	}

	@Override
	protected void initData() {
		// May be null if the service has not connected yet; the send and the disconnects below are
		// skipped in that case.
		bLeService=BaseApplication.getBleService();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn_back:
			if (bLeService != null) {
				bLeService.disconnect();
			}
			startActivity(new Intent(LoginActivity.this, SearchDeviceActivity.class));
			finish();
			break;
		case R.id.login_btn_login:
			// 校验密码
			password = passwordEt.getText().toString().trim();
			if (!TextUtils.isEmpty(password)) {
				// More than ten characters is refused with the same message as a wrong password.
				if (password.length() > 10) {
					Toast.makeText(UIUtils.getContext(), R.string.ble_password_error, Toast.LENGTH_SHORT).show();
					return;
				}
				char[] dataChar = password.toCharArray();
				if (bLeService != null) {
					bLeService.sendPasswordData(dataChar, false);
				}
			}
			break;
		default:
			break;
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistered here because registration happens once, in initView.
		unregisterReceiver(checkPwdReceiver);

	}

	@Override
	public void onBackPressed() {
			if (bLeService != null) {
				bLeService.disconnect();
			}
			startActivity(new Intent(LoginActivity.this, SearchDeviceActivity.class));
			finish();
	}

}
