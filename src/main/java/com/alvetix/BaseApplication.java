/*
 * Holds process-wide state for the app. On creation in the main process, it records the
 * application context, main thread, looper and a main-thread handler in static fields, and it
 * watches whether any activity is started. The BLE service is bound on demand through
 * bindBleService. The connection callback stores the service, initializes it and broadcasts
 * BLE_BIND_SUCCESS, and getBleService hands out that stored instance. Going to the background
 * starts keep-alive only while baseMac is set, and coming to the foreground stops it.
 */
package com.alvetix;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.alvetix.ble.BluetoothLeService;
import com.alvetix.utils.CactusUtils;
import com.alvetix.utils.Constant;

import java.util.List;

public class BaseApplication extends Application {

	private static Context mContext;//上下文
	private static Thread mMainThread;//主线程
	private static long mMainThreadId;//主线程ID
	private static Looper mMainLooper;//消息队列
	private static Handler mMainHandler;//Handler
	private static BluetoothLeService bLeService;
	public static  boolean tag;

	/**
	 * LoginActivity sets this to true once the device accepts the password.
	 */
	public static boolean autoLinkTag=false;
	/**
	 * 当前连接到的蓝牙地址
	 **/
	public static volatile String currentBleAddress;
	/**
	 * 当前蓝牙名
	 **/
	public static volatile String currentBleName;
	/**
	 * While this is non-null, going to the background starts keep-alive. BaseActivity clears it
	 * when it tears the BLE service down.
	 */
	public static String baseMac;

	public static BaseApplication getInstance() {
		return appInstance;
	}

	private static BaseApplication appInstance;

	public static Context getContext() {
		return mContext;
	}
	public static Thread getMainThread() {
		return mMainThread;
	}

	public static long getMainThreadId() {
		return mMainThreadId;
	}

	public static Looper getMainThreadLooper() {
		return mMainLooper;
	}

	public static Handler getMainHandler() {
		return mMainHandler;
	}

	/**
	 * Binding is asynchronous, so when no service is held this starts a bind and still returns
	 * null. The instance is available only after onServiceConnected, which is signalled by the
	 * BLE_BIND_SUCCESS broadcast. This relies on appInstance, which is set only by onCreate in the
	 * main process.
	 */
	public static BluetoothLeService getBleService() {
		if (bLeService == null) {
			appInstance.bindBleService();
		}
		return bLeService;
	}

	// 获取当前进程名称
	private String getCurrentProcessName() {
		// 获得进程id
		int pid = Process.myPid();
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		// Stays empty when no running entry matches this pid, and onCreate then treats the process
		// as not the main one.
		String runningAppProcessName = "";
		List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
			if (processInfo.pid == pid) {
				runningAppProcessName = processInfo.processName;
			}
		}
		return runningAppProcessName;
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
			bLeService = null;
		}

		// The service is initialized before the broadcast, so receivers of BLE_BIND_SUCCESS find
		// it ready to use.
		public void onServiceConnected(ComponentName name, IBinder service) {
			bLeService = ((BluetoothLeService.LocalBinder) service).getService();
			bLeService.initialize();
			sendBroadcast(new Intent(Constant.Action.BLE_BIND_SUCCESS));
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Other processes of the app also run onCreate. They return here, leaving every static
		// field null.
		if (!getApplicationContext().getPackageName().equals(getCurrentProcessName()))  {
			return;
		};
		
		
		appInstance = this;
		mContext = getApplicationContext();
		mMainThread = Thread.currentThread();
		mMainThreadId = Process.myTid();
		mMainLooper = getMainLooper();
		// Created on the thread running onCreate, so anything posted to it runs on the main
		// thread.
		mMainHandler = new Handler();

		// 利用lifecycle
		// ProcessLifecycleOwner来监听应用的前后台状态
		handleActivityLifecycle();
		
		
	}

	// 利用ProcessLifecycleOwner来监听应用的前后台状态
	private void handleActivityLifecycle() {
		ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleObserver() {

			@OnLifecycleEvent(Lifecycle.Event.ON_START)
			void onForeground() {
				Log.i("BaseApplication", "handleActivityLifecycle: app is on foreground");
				CactusUtils.stopKeepAlive(getInstance());
			}

			@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
			void onBackground() {
				Log.i("BaseApplication", "handleActivityLifecycle: app is on background");
				if (baseMac != null){
					Log.i("BaseApplication", "handleActivityLifecycle: onBackground bluetooth is connect");
					CactusUtils.startKeepAlive(getInstance());
				}
			}
		});
	}
	
	/**
	 * 绑定BLE蓝牙服务
	 */
	public void bindBleService() {
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		// Returns false when the system cannot bind. The user then sees only a short toast, and
		// bLeService stays null.
		boolean binding = bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		if (!binding) {
			Toast.makeText(this, "fail", Toast.LENGTH_SHORT).show();
		}
	}

	public void unBindService() {
		// Unbinds only after a connection has delivered the service; before that, nothing is
		// unbound. The field is cleared so that a second call unbinds nothing.
		if (bLeService != null) {
			unbindService(mServiceConnection);
			bLeService = null;
		}
	}

	public void stopBleService() {
		Intent intent = new Intent(this, BluetoothLeService.class);
		stopService(intent);
	}

}
