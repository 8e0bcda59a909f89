/*
 * Base for the app's screens. onCreate registers each activity with AppManager and runs initView
 * before initData, and activities implementing RemoteObservable also get a receiver for the remote
 * user-mode broadcast. A static counter of started activities and the last resumed activity are
 * shared by all subclasses. When an activity is destroyed while none is started, the BLE service
 * is unbound and stopped and keep-alive is stopped.
 */
package com.alvetix.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.alvetix.BaseApplication;
import com.alvetix.RemoteObservable;
import com.alvetix.utils.AppManager;
import com.alvetix.utils.CactusUtils;
import com.alvetix.utils.Constant;

public abstract class BaseActivity extends Activity {
	/**
	 * Set on the first onStart, so that onStop decrements frontCounter only for an activity that
	 * incremented it.
	 */
	protected boolean isAddCount=false;
	private UserModeCheckReceiver checker=new UserModeCheckReceiver();

    /**
     * The last activity to reach onResume; the user-mode receiver compares itself against it.
     */
    public static Activity topActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
		initView();
		initData();

		if (this instanceof RemoteObservable){
			IntentFilter filter=new IntentFilter();
			filter.addAction(Constant.Action.REMOTER_USER_MODE_CHANGE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(checker,filter,Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(checker,filter);
			}
		}
	}
	
	protected abstract void initView();

	protected abstract void initData();


	// 引用计数
	public static  int frontCounter=0;
	@Override
	protected void onStart() {
		super.onStart();
		frontCounter++;
		isAddCount=true;
	}

	@Override
	protected void onResume() {
		super.onResume();
        topActivity=this;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (isAddCount){
			frontCounter--;
		}
	}

	public static boolean appIsInForeground() {
		return frontCounter > 0;
	}
	
	@Override
	protected void onDestroy() {
		if (this instanceof RemoteObservable){
			unregisterReceiver(checker);
		}

		AppManager.getAppManager().finishActivity(this);
		// When no activity is started, destroying one tears down the BLE service, clears baseMac
		// and stops keep-alive, unless it is only being recreated for a configuration change.
		if (frontCounter<=0 && !isChangingConfigurations()) {
			BaseApplication.getInstance().unBindService();
			BaseApplication.getInstance().stopBleService();
			BaseApplication.baseMac=null;

			CactusUtils.stopKeepAlive(this);
		}
		super.onDestroy();
	}


	protected void userModeRestoreTop(boolean used){
		/*
		 * 当用户使用模式远程开闭打开时，回到栈顶
		 * 实现方法
		 *  将栈顶对象强制转换成需要的类对象
		 *  然后执行 using reference to class obj
		 * */

	}

	protected void userModeRestoreAny(boolean used){
		/*
		 * 处理其他界面的功能
		 * 在一个界面的方法中重写该方法
		 * 处理完成后调用finish（）
		 * */
	}

	class UserModeCheckReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if (Constant.Action.REMOTER_USER_MODE_CHANGE.equals(action)){
				// A broadcast without the extra counts as switched off.
				boolean used=intent.getBooleanExtra("used",false);
				// Only an activity that is not on top reacts here, and only while FunctionActivity
				// is not on top. With used true, FunctionActivity is brought forward, and
				// CLEAR_TOP with SINGLE_TOP reuses an existing instance and closes the activities
				// above it.
				if (topActivity!=BaseActivity.this&& !(topActivity instanceof FunctionActivity)){
					// 开启， 关闭
					if (used){
						// 开启
						Intent functionIntent = new Intent(topActivity, FunctionActivity.class);
						functionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(functionIntent);
					}//else 关闭
					userModeRestoreTop(used);

				}

				// Called for every registered activity, whatever is on top.
				userModeRestoreAny(used);

			}
		}
	}

}
