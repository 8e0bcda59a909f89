/*
 * These tests walk the app from start to exit: permission checks, opening search, scanning and
 * listing, and connecting with a saved or typed password. They also cover retries on refusal,
 * reconnection after a drop, and the two-step exit. Screens are followed through the intents they
 * start and the broadcasts they send, both read from shadowOf(app). The preferences in sp hold
 * what a connection saves, including the password under PWD_KEY. scanNameRules feeds crafted
 * advertising records through the adapter's scan callback.
 */
package com.alvetix;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvetix.activity.*;
import com.alvetix.ble.bean.BleDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import fireplace.Fireplace;

public class ConnectJobsTest extends AppHarness {

	/**
	 * GONE counts connection attempts that ended, and FOUND counts devices the scan listed.
	 */
	private static final String PWD_KEY = "pwd_" + MAC + MAC, GONE = "com.xiangbo.ble.ACTION_GATT_DISCONNECTED",
			FOUND = "com.xiangbo.ble.BLE_DEVICE_FOUND";

	@Test
	public void j1StartAndPermissions() {
		assertNotNull(BaseApplication.getContext());
		// This screen's permission request is answered by hand, and its search button stays
		// disabled until then.
		MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(0);
		assertEquals(1, broadcasts("action.efire.ble.bind_success "));
		assertFalse(denied.findViewById(R.id.main_to_search_ib).isEnabled());
		PermissionsRequest asked = shadowOf(denied).getLastRequestedPermission();
		assertEquals(Arrays.asList(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, POST_NOTIFICATIONS), Arrays.asList(asked.requestedPermissions));
		// Granting scan and notifications but denying connect (-1) is enough to finish the screen.
		denied.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { 0, -1, 0 });
		assertTrue(denied.isFinishing());
		MainActivity main = launch();
		assertTrue(main.findViewById(R.id.main_to_search_ib).isEnabled());
		assertFalse(main.isFinishing());
	}

	@Test
	public void j2OpenSearch() {
		MainActivity main = launch();
		View button = main.findViewById(R.id.main_to_search_ib);
		// Without Bluetooth support the button only shows a toast. With the adapter off it asks
		// Android to enable Bluetooth, and opens search once the result is OK.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		button.performClick();
		assertEquals(text(R.string.ble_not_supported), lastToast());
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		button.performClick();
		IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
		shadowOf(adapter).setEnabled(true);
		shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null);
		opened(SearchDeviceActivity.class);
		assertTrue(main.isFinishing());
		// With the adapter already on, search opens directly. getBooleanExtra defaults to true, so
		// false shows the extra was set to false.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_to_search_ib).performClick();
		Intent search = opened(SearchDeviceActivity.class);
		assertFalse(search.getBooleanExtra("delayConnect", true));
		assertTrue(main.isFinishing());
	}

	@Test
	public void j3ScanAndList() {
		MainActivity main = launch();
		main.findViewById(R.id.main_to_search_ib).performClick();
		ActivityController<SearchDeviceActivity> c = Robolectric.buildActivity(SearchDeviceActivity.class, opened(SearchDeviceActivity.class)).setup();
		SearchDeviceActivity s = c.get();
		View refresh = s.findViewById(R.id.search_refresh_ib);
		ListView list = s.findViewById(R.id.search_lv_select_device);
		assertNotNull(refresh.getAnimation());
		// The second fireplace's row shows the alias "Den" saved under its MAC, not its advertised
		// name.
		Fireplace other = new Fireplace("00:1A:7D:DA:22:C4", PASSWORD);
		other.setName("NAP_FPC_22C4");
		sp.edit().putString(other.mac, "Den").commit();
		fireplace.advertise();
		other.advertise();
		// A repeat advert at -40 must update the existing row rather than add one, so the wait
		// checks both the count and the RSSI.
		fireplace.rssi = -40;
		fireplace.advertise();
		waitFor("the update", () -> list.getCount() == 2 && ((BleDevice) list.getItemAtPosition(0)).getRssi() == -40);
		idle(50);
		assertEquals(2, list.getCount());
		assertEquals("NAP_FPC_710B", rowText(list, 0));
		assertEquals("Den", rowText(list, 1));
		// Refresh empties the list and restarts the animation, and the next advert fills it again.
		refresh.performClick();
		assertEquals(0, list.getCount());
		assertNotNull(refresh.getAnimation());
		fireplace.advertise();
		waitFor("the row again", () -> list.getCount() == 1);
		// Pausing stops the animation and removes every scan callback.
		c.pause();
		assertNull(refresh.getAnimation());
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void j4Connect() {
		sp.edit().putString(PWD_KEY, PASSWORD).commit();
		SearchDeviceActivity s = openSearch();
		// This screen's tap is followed by its destruction within the delay. 2.5 s later the
		// service is still at state 0, so no connection was made.
		ActivityController<SearchDeviceActivity> left = Robolectric.buildActivity(SearchDeviceActivity.class).setup();
		fireplace.advertise();
		tapFirstRow(left.get(), R.id.search_lv_select_device);
		left.pause().stop().destroy(); // within the 2 s delay
		idle(2500);
		assertEquals(0, BaseApplication.getBleService().getCurrentConnState());
		tapFirstRow(s, R.id.search_lv_select_device);
		idle(0);
		assertEquals(View.VISIBLE, spinner(s));
		// The saved password goes out as C5 with no login screen.
		assertEquals(PASSWORD, data(fireplace.awaitFrame(0xC5)));
		opened(FunctionActivity.class);
		// A connection stores the device name under its MAC, the MAC as device_mac, and the MAC in
		// macs_set.
		assertEquals("NAP_FPC_710B", sp.getString(MAC, null));
		assertEquals(MAC, sp.getString("device_mac", null));
		assertEquals(Collections.singleton(MAC), sp.getStringSet("macs_set", null));
	}

	/** Refused three retries on; then a wrong saved password leads to the login, whose back leaves it. */
	@Test
	public void connectFailures() {
		sp.edit().putString(PWD_KEY, "9999").commit();
		fireplace.refuse = true;
		SearchDeviceActivity s = openSearch();
		fireplace.advertise();
		tapFirstRow(s, R.id.search_lv_select_device);
		BooleanSupplier failed = () -> text(R.string.ble_not_connected).equals(lastToast());
		// This polls for up to 150 × 100 ms = 15 s for the failure toast.
		for (int i = 0; i < 150 && !failed.getAsBoolean(); i++) {
			idle(100);
		}
		assertTrue("toast ble_not_connected", failed.getAsBoolean());
		idle(3000);
		// Four disconnects means the first attempt plus three retries.
		assertEquals(4, broadcasts(GONE));
		assertEquals(View.GONE, spinner(s));
		fireplace.refuse = false;
		tapFirstRow(s, R.id.search_lv_select_device);
		idle(2500);
		// The wrong saved password is still sent, and its refusal then leads to the login screen.
		assertEquals("9999", data(fireplace.awaitFrame(0xC5)));
		LoginActivity login = follow(s, LoginActivity.class);
		login.findViewById(R.id.login_btn_back).performClick();
		// Back from login leaves the service at state 0 and reopens search.
		assertEquals(0, BaseApplication.getBleService().getCurrentConnState());
		opened(SearchDeviceActivity.class);
		assertTrue(login.isFinishing());
	}

	@Test
	public void j5Reconnect() {
		sp.edit().putString("device_mac", MAC).commit();
		SearchDeviceActivity s = openSearch();
		fireplace.advertise();
		// Within 1.5 s of the advert the row's spinner stays hidden. Draining the started intents
		// finds none that names a screen.
		idle(1500);
		assertEquals(View.GONE, spinner(s));
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			assertNull(i.getComponent());
		}
		tapFirstRow(s, R.id.search_lv_select_device);
		FunctionActivity f = logIn(follow(s, LoginActivity.class));
		// After the drop, the advert alone, with no tap, brings FunctionActivity back within 2.5
		// s.
		fireplace.drop();
		s = follow(f, SearchDeviceActivity.class);
		fireplace.advertise();
		idle(2500);
		follow(s, FunctionActivity.class);
	}

	@Test
	public void j6Login() {
		ActivityController<LoginActivity> early = Robolectric.buildActivity(LoginActivity.class).setup(); // no BLE service yet
		// Both the back button and system back run before the service exists.
		early.get().findViewById(R.id.login_btn_back).performClick();
		early.get().onBackPressed();
		opened(SearchDeviceActivity.class);
		early.pause().stop().destroy();
		LoginActivity login = openLogin();
		View ok = login.findViewById(R.id.login_btn_login);
		// An empty field shows no toast, while 11 characters show the password error.
		int toasts = ShadowToast.shownToastCount();
		ok.performClick();
		type(login, R.id.login_et_password, "12345678901");
		ok.performClick();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(text(R.string.ble_password_error), lastToast());
		type(login, R.id.login_et_password, "9999");
		ok.performClick();
		// 9999 is sent, and the fireplace's refusal gives a second password-error toast.
		assertEquals("9999", data(fireplace.awaitFrame(0xC5)));
		waitFor("the refusal", () -> ShadowToast.shownToastCount() == toasts + 2);
		assertEquals(text(R.string.ble_password_error), lastToast());
		type(login, R.id.login_et_password, PASSWORD);
		ok.performClick();
		assertEquals(PASSWORD, data(fireplace.awaitFrame(0xC5)));
		opened(FunctionActivity.class);
		// The accepted password is saved under PWD_KEY, where j4 reads it.
		assertEquals(PASSWORD, sp.getString(PWD_KEY, null));
	}

	@Test
	public void j16ConnectionLost() {
		FunctionActivity f = openFunction();
		f.findViewById(R.id.fn_setting_btn).performClick();
		SettingActivity set = follow(f, SettingActivity.class);
		// A drop while settings is up reopens search, clears currentBleAddress and finishes
		// FunctionActivity behind it.
		fireplace.drop();
		SearchDeviceActivity s = follow(set, SearchDeviceActivity.class);
		assertNull(BaseApplication.currentBleAddress);
		assertTrue(f.isFinishing());
		fireplace.advertise();
		tapFirstRow(s, R.id.search_lv_select_device);
		idle(4500);
		f = follow(s, FunctionActivity.class);
		fireplace.awaitFrame(0xE3);
		fireplace.drop();
		opened(SearchDeviceActivity.class);
		assertNull(BaseApplication.currentBleAddress);
		assertTrue(f.isFinishing());
	}

	@Test
	public void j17Exit() {
		FunctionActivity f = openFunction();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only shows the exit_app toast and keeps the link. The second
		// finishes the screen, removes device_mac and leaves no GATT services.
		f.dispatchKeyEvent(back);
		assertEquals(text(R.string.exit_app), lastToast());
		assertFalse(f.isFinishing());
		assertNotNull(BaseApplication.getBleService().getSupportedGattServices());
		f.dispatchKeyEvent(back);
		assertTrue(f.isFinishing());
		assertFalse(sp.contains("device_mac"));
		assertNull(BaseApplication.getBleService().getSupportedGattServices());
	}

	/** Listed: NAP_FPC_ + the MAC's last 4 hex digits, the device's own name first, else the advert's local name. */
	@Test
	public void scanNameRules() throws Exception {
		launch();
		BaseApplication.getBleService().scanLeDevice(true);
		String n = "NAP_FPC_710B";
		// Records are made of length, type and data fields. 2,1,6 is flags, 3,3,F0,FF is a 16-bit
		// UUID list, and 13,9,n is a complete local name whose length 13 counts the type byte plus
		// 12 characters.
		assertEquals(n, found(null, 2, 1, 6, 3, 3, 0xF0, 0xFF, 13, 9, n));
		// Type 8, the shortened local name, is also accepted.
		assertEquals(n, found(null, 13, 8, n));
		// With no name in the record, the device's own name is used.
		assertEquals(n, found(n, 2, 1, 6));
		// The device's own name wins over a correct advertised name, so a device named for another
		// MAC is not listed.
		assertNull(found("NAP_FPC_0000", 13, 9, n));
		assertNull(found(null, 13, 9, "NAP_FPC_0000"));
		assertNull(found(null, 13, 9, "NAP_FPX_710B"));
		// A zero-length field stops the parse, so the name after it is never read.
		assertNull(found(null, 2, 1, 6, 0, 13, 9, n));
		// Here and below, a length that runs past the record must be skipped without listing and
		// without hanging.
		assertNull(found(null, 20, 9, n));
		assertNull(found(null, 2, 1, 6, 0xFF, 0xFF, 1, 2));
	}

	/** The name listed for one advert, delivered on another thread as Android does; null if none. */
	@SuppressWarnings("deprecation")
	private String found(String deviceName, Object... fields) throws Exception {
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		for (Object f : fields) {
			// Each int becomes one byte and each string its UTF-8 bytes, joined into one raw
			// record.
			record.write(f instanceof String ? ((String) f).getBytes(StandardCharsets.UTF_8) : new byte[] { (byte) (int) f });
		}
		fireplace.setName(deviceName);
		int before = broadcasts(FOUND);
		BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().iterator().next();
		// The thread is a daemon so a hang cannot keep the JVM running, and join(2000) turns a
		// hang into the failure below.
		Thread binder = new Thread(() -> scan.onLeScan(fireplace.device, -60, record.toByteArray()));
		binder.setDaemon(true);
		binder.start();
		binder.join(2000);
		assertFalse("the scan callback hangs on " + Arrays.toString(record.toByteArray()), binder.isAlive());
		idle(0);
		List<Intent> all = shadowOf(app).getBroadcastIntents();
		// A new FOUND broadcast means the device was listed, and the newest one carries it as
		// extra_device.
		return broadcasts(FOUND) == before ? null
				: ((BleDevice) all.get(all.size() - 1).getSerializableExtra("extra_device")).getDeviceName();
	}

	/** The next start of that screen (finished screens here keep their receivers, so any may start it). */
	private Intent opened(Class<?> screen) {
		// Intents for other screens are skipped until one names this class. The one-element array
		// carries the match out of the lambda.
		Intent[] next = new Intent[1];
		waitFor(screen.getSimpleName(), () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
				&& next[0].getComponent() != null && screen.getName().equals(next[0].getComponent().getClassName()));
		return next[0];
	}

	private int broadcasts(String action) {
		return (int) shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
	}

	private static String rowText(ListView list, int i) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.item_devices_list_name)).getText().toString();
	}

	private static int spinner(Activity s) {
		ListView list = s.findViewById(R.id.search_lv_select_device);
		return list.getAdapter().getView(0, null, list).findViewById(R.id.item_devices_anim).getVisibility();
	}

	/** The data bytes of an app frame (AB AA len cmd data.. xor 55). */
	private static String data(byte[] frame) {
		// This skips the four header bytes and the two trailing ones. ISO-8859-1 maps each byte to
		// one char.
		return new String(frame, 4, frame.length - 6, StandardCharsets.ISO_8859_1);
	}
}
