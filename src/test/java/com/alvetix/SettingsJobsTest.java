/*
 * Exercises the settings screens against a simulated fireplace. The tests cover hiding controls,
 * the continuous pilot, nickname and password popups, switching to and forgetting saved
 * fireplaces, version info, and keeping the app alive in the background. Navigation helpers click
 * a button and take the started activity with follow. popup types into the shared text popup and
 * confirms it. pos, row, state, tap and forget find a saved fireplace's row in the list adapter by
 * MAC. Frames are checked through lastFrame or awaitFrame, and preferences through sp keys
 * suffixed with the MAC.
 */
package com.alvetix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alvetix.activity.*;
import com.alvetix.ble.BluetoothLeService;
import com.alvetix.ble.bean.BleDevice;
import com.alvetix.utils.Constant;
import com.gyf.cactus.Cactus;
import com.gyf.cactus.CactusService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.*;

import fireplace.Fireplace;

public class SettingsJobsTest extends AppHarness {

	/**
	 * Extra saved MACs; only B ever gets a Fireplace, so C never advertises and stays not ready.
	 */
	private static final String B = "00:1A:7D:DA:72:0C", C = "00:1A:7D:DA:73:0D";

	private SettingActivity settings(FunctionActivity f) {
		f.findViewById(R.id.fn_setting_btn).performClick();
		return follow(f, SettingActivity.class);
	}

	private SettingSearchActivity saved(SettingActivity s) {
		s.findViewById(R.id.setting_btn_switch).performClick();
		return follow(s, SettingSearchActivity.class);
	}

	/**
	 * Opens the popup from the row, types, confirms, then idles briefly so work the confirm posted
	 * can run.
	 */
	private void popup(View row, String input) {
		row.performClick();
		View v = shadowOf(app).getLatestPopupWindow().getContentView();
		((EditText) v.findViewById(R.id.popup_edittext_et)).setText(input);
		v.findViewById(R.id.btn_edittext_confirm).performClick();
		idle(10);
	}

	/**
	 * Linear search of the adapter; it returns -1 when the MAC is not listed.
	 */
	private static int pos(SettingSearchActivity ss, String mac) {
		ListView list = ss.findViewById(R.id.popup_lv_select_device);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((BleDevice) list.getAdapter().getItem(i)).getMacAddress().equals(mac)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds a fresh row view with no convertView, so it reflects the adapter's current data
	 * rather than what is on screen.
	 */
	private static View row(SettingSearchActivity ss, String mac) {
		ListView list = ss.findViewById(R.id.popup_lv_select_device);
		return list.getAdapter().getView(pos(ss, mac), null, list);
	}

	private static String state(SettingSearchActivity ss, String mac) {
		return ((TextView) row(ss, mac).findViewById(R.id.item_devices_list_state)).getText().toString();
	}

	private static void tap(SettingSearchActivity ss, String mac) {
		ListView list = ss.findViewById(R.id.popup_lv_select_device);
		list.performItemClick(row(ss, mac), pos(ss, mac), 0);
	}

	/**
	 * The row's delete view opens a confirmation dialog, which is returned as the latest dialog
	 * shown.
	 */
	private static Dialog forget(SettingSearchActivity ss, String mac) {
		row(ss, mac).findViewById(R.id.item_devices_del).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Registered LE scan callbacks; an empty list means the saved-list screen has stopped
	 * scanning.
	 */
	private static List<?> scans() {
		return new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
	}

	@Test
	public void hiddenControlsAreZeroedSavedAndHidden() {
		fireplace.power = fireplace.lights = fireplace.splitFlow = fireplace.aux = true;
		fireplace.flame = 2;
		fireplace.blower = 3;
		fireplace.nightLight = 2;
		FunctionActivity f = openFunction();
		SettingActivity s = settings(f);
		// Unticking blower zeroes bits 4-6 of the 0x28 control byte: 0x8A is split flow 0x80, aux
		// 0x08 and flame 2. Removing split flow then gives 0x0A, and removing aux gives 0x02.
		s.findViewById(R.id.st_cb_blower).performClick();
		waitFor("blower 0", () -> fireplace.blower == 0);
		assertEquals((byte) 0x8A, lastFrame(0x28)[5]);
		s.findViewById(R.id.st_cb_split_flow).performClick();
		waitFor("split flow off", () -> !fireplace.splitFlow);
		assertEquals(0x0A, lastFrame(0x28)[5]);
		s.findViewById(R.id.st_cb_aux).performClick();
		waitFor("aux off", () -> !fireplace.aux);
		assertEquals(0x02, lastFrame(0x28)[5]);
		s.findViewById(R.id.st_cb_night_light).performClick();
		waitFor("night light 0", () -> fireplace.nightLight == 0);
		assertEquals(0x01, lastFrame(0x27)[5]);
		s.findViewById(R.id.st_cb_led_light).performClick();
		waitFor("lights off", () -> !fireplace.lights);
		assertArrayEquals(new byte[3], Arrays.copyOfRange(lastFrame(0xB1), 4, 7));
		// Each hidden control is stored as false under its key plus the MAC.
		for (String k : new String[] { "blower_show", "night_light", "led_light", "split_flow", "aux" }) {
			assertFalse(k, sp.getBoolean(k + MAC, true));
		}
		s.findViewById(R.id.setting_btn_back).performClick();
		// Resuming the function screen reapplies the saved choices: four controls go GONE, while
		// aux only goes INVISIBLE.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(f);
		for (int id : new int[] { R.id.show_blower, R.id.show_night_light, R.id.show_led_light, R.id.show_split }) {
			assertEquals(View.GONE, f.findViewById(id).getVisibility());
		}
		assertEquals(View.INVISIBLE, f.findViewById(R.id.show_aux).getVisibility());
	}

	@Test
	public void pilotOnlyWhilePowerOff() {
		fireplace.power = true;
		FunctionActivity f = openFunction();
		// Set after the function screen opens, so the settings screen can only learn it from the
		// fireplace's E3 reply.
		fireplace.pilot = true;
		SettingActivity s = settings(f);
		View pilot = s.findViewById(R.id.st_tb_continuous_pilot);
		assertFalse(pilot.isEnabled());
		waitFor("E3 sets the pilot", () -> ((android.widget.Checkable) pilot).isChecked());
		// The pilot toggle follows the power-changed broadcast: enabled when the status is off,
		// disabled when it is on.
		app.sendBroadcast(new Intent("action.efire.power.changed").putExtra(Constant.POWER_STATUS(), false));
		idle(10);
		assertTrue(pilot.isEnabled());
		pilot.performClick();
		waitFor("pilot off", () -> !fireplace.pilot);
		// Bit 7 of the second 0x27 data byte carries the pilot flag.
		assertEquals(0, lastFrame(0x27)[5] & 0x80);
		pilot.performClick();
		waitFor("pilot on", () -> fireplace.pilot);
		assertEquals(0x80, lastFrame(0x27)[5] & 0x80);
		app.sendBroadcast(new Intent("action.efire.power.changed").putExtra(Constant.POWER_STATUS(), true));
		idle(10);
		assertFalse(pilot.isEnabled());
	}

	@Test
	public void nicknameSavedShownAndListed() {
		FunctionActivity f = openFunction();
		SettingActivity s = settings(f);
		View nick = s.findViewById(R.id.setting_set_nickname_layout);
		// A name of only a space is rejected: the screen stays open and name_is_update is not set.
		popup(nick, " ");
		assertFalse(s.isFinishing());
		assertFalse(sp.getBoolean("name_is_update" + MAC, false));
		// The name is cut to its first 24 characters, "Living room fireplace by", then saved under
		// the MAC key and shown on the function, settings and saved-list screens.
		popup(nick, "Living room fireplace by the window");
		String name = "Living room fireplace by";
		assertTrue(s.isFinishing());
		assertEquals(name, sp.getString(MAC, null));
		assertTrue(sp.getBoolean("name_is_update" + MAC, false));
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(f);
		assertEquals(name, text(f, R.id.fn_tv_nickname));
		SettingActivity s2 = settings(f);
		assertEquals(name, text(s2, R.id.setting_tv_nickname));
		assertEquals(name, ((TextView) row(saved(s2), MAC).findViewById(R.id.item_devices_list_name)).getText().toString());
	}

	@Test
	public void passwordChange() {
		FunctionActivity f = openFunction();
		SettingActivity s = settings(f);
		View pwd = s.findViewById(R.id.setting_set_password_layout);
		pwd.performClick();
		EditText typed = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_edittext_et);
		// Appending "a-b c!9" leaves "abc9", so the field keeps only letters and digits, and it is
		// masked.
		typed.getText().append("a-b c!9");
		assertEquals("abc9", typed.getText().toString());
		assertTrue(typed.getTransformationMethod() instanceof PasswordTransformationMethod);
		popup(pwd, "");
		// An empty password is refused; twelve digits are cut to ten. The change goes as C6 F5,
		// which marks a password change on the fireplace, then C5 carrying the new password.
		popup(pwd, "123456789012");
		assertEquals((byte) 0xF5, fireplace.awaitFrame(0xC6)[4]);
		byte[] c5 = fireplace.awaitFrame(0xC5);
		// The C5 data length is the frame length minus 6: four header bytes plus checksum and 55.
		assertEquals("1234567890", new String(c5, 4, c5.length - 6, StandardCharsets.ISO_8859_1));
		waitFor("password changed", s::isFinishing);
		assertEquals(text(R.string.tip_password_success), lastToast());
		// The saved password key is "pwd_" followed by the MAC twice.
		assertEquals("1234567890", sp.getString("pwd_" + MAC + MAC, null));
		assertEquals("1234567890", fireplace.password);
	}

	@Test
	public void switchToAnotherSavedFireplace() {
		Fireplace b = new Fireplace(B, "5678");
		sp.edit().putStringSet(Constant.MAC_SET(), new HashSet<>(Arrays.asList(B, C))).commit();
		FunctionActivity f = openFunction();
		SettingActivity s = settings(f);
		SettingSearchActivity ss = saved(s);
		// Opening the saved list starts an LE scan. Closing it with the back key, or with a touch
		// far below its content, must also stop the scan.
		assertFalse(scans().isEmpty());
		ss.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ss.isFinishing() && scans().isEmpty());
		ss = saved(s);
		assertFalse(scans().isEmpty());
		ss.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 2000, 0));
		assertTrue(ss.isFinishing() && scans().isEmpty());
		ss = saved(s);
		// The connected fireplace shows as connected; B shows not ready until its advert arrives,
		// and C stays not ready.
		assertEquals(text(R.string.ble_connected), state(ss, MAC));
		assertEquals(text(R.string.ble_not_ready), state(ss, B));
		b.advertise();
		idle(10);
		assertEquals(text(R.string.ble_ready), state(ss, B));
		assertEquals(text(R.string.ble_not_ready), state(ss, C));
		// Clears recorded starts so the later null checks see only activities started from here
		// on.
		shadowOf(app).clearNextStartedActivities();
		ListView list = ss.findViewById(R.id.popup_lv_select_device);
		// Takes the view just before the delete view in B's on-screen row and touches it through
		// the list; no activity may start from that touch.
		ViewGroup row = (ViewGroup) list.getChildAt(pos(ss, B) - list.getFirstVisiblePosition());
		View word = row.getChildAt(row.indexOfChild(row.findViewById(R.id.item_devices_del)) - 1);
		LightsTimerJobsTest.touch(list, word.getLeft() + 1, row.getTop() + row.getHeight() / 2f, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		idle(200);
		assertNull("a touch on the word Remove acts on the row", shadowOf(ss).getNextStartedActivity());
		// Tapping the current fireplace or one that is not ready starts nothing.
		tap(ss, MAC);
		tap(ss, C);
		idle(10);
		assertNull(shadowOf(ss).getNextStartedActivity());
		// Tapping ready B finishes all three screens and goes through search to login with B as
		// the current address.
		tap(ss, B);
		assertTrue(f.isFinishing() && s.isFinishing() && ss.isFinishing());
		SearchDeviceActivity search = follow(ss, SearchDeviceActivity.class);
		follow(search, LoginActivity.class);
		assertEquals(B, BaseApplication.currentBleAddress);
	}

	@Test
	public void forgetSavedFireplaces() {
		Fireplace b = new Fireplace(B, "5678");
		// B is saved with password 5678 and nickname "Den", which the confirmation text then ends
		// with.
		sp.edit().putStringSet(Constant.MAC_SET(), new HashSet<>(Arrays.asList(B))).putString("pwd_" + B + B, "5678")
				.putString(B, "Den").commit();
		FunctionActivity f = openFunction();
		SettingSearchActivity ss = saved(settings(f));
		Dialog d = forget(ss, B);
		assertEquals(text(R.string.confirm_to_remove) + "Den ?",
				((TextView) d.findViewById(R.id.dialog_content_tv)).getText().toString());
		// Cancel leaves both rows and B's stored password.
		d.findViewById(R.id.btn_dialog_cancel).performClick();
		assertEquals(2, ((ListView) ss.findViewById(R.id.popup_lv_select_device)).getCount());
		assertEquals("5678", sp.getString("pwd_" + B + B, null));
		// Confirm removes B's password, nickname and MAC set entry; the current address stays on
		// the connected fireplace.
		forget(ss, B).findViewById(R.id.btn_dialog_confirm).performClick();
		assertFalse(sp.contains("pwd_" + B + B) || sp.contains(B));
		assertEquals(Collections.singleton(MAC), sp.getStringSet(Constant.MAC_SET(), null));
		assertEquals(-1, pos(ss, B));
		assertEquals(MAC, BaseApplication.currentBleAddress);
		// Forgetting the connected fireplace clears the current address and auto-link, finishes
		// the function screen and opens search.
		forget(ss, MAC).findViewById(R.id.btn_dialog_confirm).performClick();
		assertFalse(sp.contains("pwd_" + MAC + MAC) || sp.contains(MAC));
		assertNull(BaseApplication.currentBleAddress);
		assertFalse(BaseApplication.autoLinkTag);
		assertTrue(f.isFinishing());
		SearchDeviceActivity search = follow(ss, SearchDeviceActivity.class);
		// Issue 9: the forgotten fireplace's password is gone: connecting asks for it, sends none.
		b.advertise();
		tapFirstRow(search, R.id.search_lv_select_device);
		LoginActivity l = follow(search, LoginActivity.class);
		type(l, R.id.login_et_password, "5678");
		l.findViewById(R.id.login_btn_login).performClick();
		follow(l, FunctionActivity.class);
		// Only one C5 reaches B: the one carrying the password typed at login.
		assertEquals(1, b.frames.stream().filter(x -> x[3] == (byte) 0xC5).count());
	}

	@Test
	public void versionInfo() {
		fireplace.softwareRevision = "V2.0.9";
		FunctionActivity f = openFunction();
		f.findViewById(R.id.fn_ib_ver_info).performClick();
		VerInfoActivity v = follow(f, VerInfoActivity.class);
		assertEquals("v5.6", text(v, R.id.verinfo_app_ver_tv));
		assertNotNull(fireplace.awaitFrame(0xF2));
		assertNotNull(fireplace.awaitFrame(0xF3));
		// MCU bytes {1,2,3} show as v1.23, and BLE version 7 shows as v7.
		waitFor("MCU version", () -> text(v, R.id.verinfo_mcu_ver_tv).equals("v1.23"));
		assertEquals("v7", text(v, R.id.verinfo_ble_ver_tv));
		// With this BLE version value the screen is expected to show the software revision string
		// instead; once that saved revision is removed from preferences, it shows "error".
		fireplace.bleVersion = -16;
		f.findViewById(R.id.fn_ib_ver_info).performClick();
		VerInfoActivity v2 = follow(f, VerInfoActivity.class);
		waitFor("software revision", () -> text(v2, R.id.verinfo_ble_ver_tv).equals("V2.0.9"));
		sp.edit().remove(Constant.SOFTWARE_REVISION()).commit();
		f.findViewById(R.id.fn_ib_ver_info).performClick();
		VerInfoActivity v3 = follow(f, VerInfoActivity.class);
		waitFor("error", () -> text(v3, R.id.verinfo_ble_ver_tv).equals("error"));
	}

	@Test
	public void keepAliveInBackground() {
		// under is only created and stays beneath; c goes through the full lifecycle being
		// checked.
		ActivityController<MainActivity> under = Robolectric.buildActivity(MainActivity.class).create(), c = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor("the BLE service", () -> BaseApplication.getBleService() != null);
		shadowOf(app).clearStartedServices();
		// Going to the background before any fireplace is known must start no service.
		c.pause().stop();
		idle(1000);
		assertNull(shadowOf(app).getNextStartedService());
		c.restart().resume();
		BaseApplication.baseMac = MAC;
		// Recreating keeps baseMac and leaves no service connection unbound.
		c.recreate(); // rotated
		assertEquals(MAC, BaseApplication.baseMac);
		assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
		shadowOf(app).clearStartedServices();
		// With baseMac set, going to the background starts CactusService. Coming back stops it,
		// and going away again restarts it.
		c.pause().stop();
		idle(1000);
		assertEquals(CactusService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(Cactus.getInstance().isRunning(app));
		c.restart().resume();
		idle(10);
		assertFalse(Cactus.getInstance().isRunning(app));
		c.pause().stop();
		idle(1000);
		assertTrue(Cactus.getInstance().isRunning(app));
		while (shadowOf(app).getNextStoppedService() != null);
		c.destroy();
		under.destroy();
		assertFalse(Cactus.getInstance().isRunning(app));
		// After both activities are destroyed, one unbound connection and the BLE and keep-alive
		// services must be stopped.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		Set<String> stopped = new HashSet<>();
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null;) {
			stopped.add(i.getComponent().getClassName());
		}
		assertEquals(new HashSet<>(Arrays.asList(BluetoothLeService.class.getName(), CactusService.class.getName())), stopped);
	}
}
