package com.alvetix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.lifecycle.LifecycleDispatcher;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import com.alvetix.activity.BaseActivity;
import com.alvetix.activity.FunctionActivity;
import com.alvetix.activity.LoginActivity;
import com.alvetix.activity.MainActivity;
import com.alvetix.activity.SearchDeviceActivity;
import com.alvetix.utils.AppManager;
import com.alvetix.utils.Constants;
import com.gyf.cactus.Cactus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import fireplace.Fireplace;

/**
 * Starts the app under Robolectric as Android would (the real BaseApplication, the androidx.startup
 * provider, the BLE service bound for real, Bluetooth on) with the stand-in fireplace in range, and
 * walks the screens as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

	protected static final String MAC = "00:1A:7D:DA:71:0B";
	protected static final String PASSWORD = "1234";

	protected Application app;
	protected Fireplace fireplace;
	protected SharedPreferences sp;
	private final List<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void startHost() {
		app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(InitializationProvider.class);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		fireplace = new Fireplace(MAC, PASSWORD);
		sp = app.getSharedPreferences("eFIRE", 0);
	}

	/** The app's and the libraries' process-wide state outlives a test in one sandbox. */
	@After
	public void forgetProcess() throws Exception {
		for (Class<?> c : new Class<?>[] { BaseApplication.class, BaseActivity.class, FunctionActivity.class,
				Constants.class, AppManager.class, AppInitializer.class }) {
			clear(c, null);
		}
		clear(Cactus.class, Cactus.getInstance());
		((AtomicBoolean) field(LifecycleDispatcher.class, "initialized").get(null)).set(false);
		Object owner = ProcessLifecycleOwner.get();
		clear(ProcessLifecycleOwner.class, owner);
		field(ProcessLifecycleOwner.class, "pauseSent").set(owner, true);
		field(ProcessLifecycleOwner.class, "stopSent").set(owner, true);
		field(ProcessLifecycleOwner.class, "registry").set(owner, new LifecycleRegistry((ProcessLifecycleOwner) owner));
	}

	private static void clear(Class<?> c, Object target) throws Exception {
		for (Field f : c.getDeclaredFields()) {
			int m = f.getModifiers();
			if (Modifier.isFinal(m) || Modifier.isStatic(m) != (target == null)) {
				continue;
			}
			f.setAccessible(true);
			Class<?> t = f.getType();
			Object zero = null;
			if (t.isPrimitive()) {
				zero = t == boolean.class ? (Object) false : t == float.class ? (Object) 0f : t == long.class ? (Object) 0L
						: t == byte.class ? (Object) (byte) 0 : (Object) 0;
			}
			f.set(target, zero);
		}
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Idles the main looper, a little at a time, until the condition holds (at most 5 s). */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			idle(10);
		}
	}

	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		try {
			Thread.sleep(2);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the activity that {@code from} asked for, as Android would, once it has asked. */
	protected <T extends Activity> T follow(Activity from, Class<T> expected) {
		ShadowActivity shadow = shadowOf(from);
		Intent[] next = new Intent[1];
		waitFor(expected.getSimpleName(), () -> (next[0] = shadow.getNextStartedActivity()) != null
				&& next[0].getComponent() != null && expected.getName().equals(next[0].getComponent().getClassName()));
		return show(Robolectric.buildActivity(expected, next[0]));
	}

	/** Brings the screen up, then takes down those that have finished, as Android does. */
	private <T extends Activity> T show(ActivityController<T> screen) {
		screens.add(screen.setup());
		for (Iterator<ActivityController<?>> it = screens.iterator(); it.hasNext();) {
			ActivityController<?> old = it.next();
			if (old.get().isFinishing()) {
				old.pause().stop().destroy();
				it.remove();
			}
		}
		return screen.get();
	}

	/** The launcher screen, with the permissions it asks for granted as a user would. */
	protected MainActivity launch() {
		MainActivity main = show(Robolectric.buildActivity(MainActivity.class));
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		assertNotNull("MainActivity asks for permissions", asked);
		shadowOf(app).grantPermissions(asked.requestedPermissions);
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[asked.requestedPermissions.length]);
		waitFor("the BLE service", () -> BaseApplication.getBleService() != null);
		return main;
	}

	/** Main screen, search button, the search screen scanning. */
	protected SearchDeviceActivity openSearch() {
		MainActivity main = launch();
		main.findViewById(R.id.main_to_search_ib).performClick();
		return follow(main, SearchDeviceActivity.class);
	}

	/** Taps the first listed fireplace once the scan has listed it. */
	protected static void tapFirstRow(Activity search, int listId) {
		ListView list = search.findViewById(listId);
		waitFor("a listed fireplace", () -> list.getAdapter().getCount() > 0);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
	}

	/** Search, tap the fireplace, connect: the login screen (no password saved yet). */
	protected LoginActivity openLogin() {
		SearchDeviceActivity search = openSearch();
		fireplace.advertise();
		tapFirstRow(search, R.id.search_lv_select_device);
		return follow(search, LoginActivity.class);
	}

	protected static void type(Activity activity, int editId, String text) {
		((EditText) activity.findViewById(editId)).setText(text);
	}

	/** The whole way in: search, connect, log in with the password; the control screen. */
	protected FunctionActivity openFunction() {
		return logIn(openLogin());
	}

	/**
	 * Types the right password on the login screen: the control screen, once it asked for E3 and
	 * the fireplace took the 0x27 that answers the report, so a test's later state stays.
	 */
	protected FunctionActivity logIn(LoginActivity login) {
		type(login, R.id.login_et_password, PASSWORD);
		login.findViewById(R.id.login_btn_login).performClick();
		FunctionActivity function = follow(login, FunctionActivity.class);
		fireplace.awaitFrame(0xE3);
		fireplace.awaitFrame(0x27);
		idle(100);
		return function;
	}

	/** The newest frame with this command that reached the fireplace, null if none. */
	protected byte[] lastFrame(int cmd) {
		synchronized (fireplace.frames) {
			for (int i = fireplace.frames.size(); i-- > 0;) {
				if ((fireplace.frames.get(i)[3] & 0xFF) == cmd) {
					return fireplace.frames.get(i);
				}
			}
		}
		return null;
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected String text(int resId) {
		return app.getString(resId);
	}
}
