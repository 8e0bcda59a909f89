/*
 * These tests press the FunctionActivity controls and check the frames the fireplace receives.
 * Controls are pressed with performClick, or with touches sent through the window, which the
 * remote overlay can block. One press may cause several frames and replies, so settles waits until
 * the frame list stops growing before reading the newest data byte. In 0x28, flame uses bits 0-2,
 * blower bits 4-6, aux 0x08 and split 0x80. In 0x27, the night light uses bits 4-6, the pilot
 * 0x80, and bit 0 is set.
 */
package com.alvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alvetix.activity.FunctionActivity;
import com.alvetix.activity.SettingActivity;
import com.xw.repo.BubbleSeekBar;

import org.junit.Test;

public class FunctionJobsTest extends AppHarness {

	private FunctionActivity function;

	private <T extends View> T view(int id) {
		return function.findViewById(id);
	}

	private byte[] frame(int cmd) {
		byte[] f = fireplace.awaitFrame(cmd);
		assertNotNull("frame " + Integer.toHexString(cmd), f);
		return f;
	}

	/** The command bytes of all frames so far, "C5 F4 E6 ...". */
	private String commands() {
		StringBuilder all = new StringBuilder();
		fireplace.frames.forEach(f -> all.append(String.format("%02X ", f[3])));
		return all.toString();
	}

	/** The data byte of the newest frame with this command, -1 if none. */
	private int latest(int cmd) {
		byte[] f = lastFrame(cmd);
		// Byte 5 is the second data byte, the one holding the bits in 0x27 and 0x28.
		return f == null ? -1 : f[5] & 0xFF;
	}

	/** Once the app and the fireplace have stopped talking, the newest frame with this command carries this data byte. */
	private void settles(int cmd, int data) throws InterruptedException {
		// The wait ends after three passes in a row with no new frame. count starts at -1 so the
		// first pass never counts as quiet, and 5 s without settling fails.
		long end = System.currentTimeMillis() + 5000;
		for (int quiet = 0, count = -1; quiet < 3; idle(10), Thread.sleep(50)) {
			assertTrue("the frames don't stop", System.currentTimeMillis() < end);
			quiet = fireplace.frames.size() == count ? quiet + 1 : 0;
			count = fireplace.frames.size();
		}
		assertEquals(data, latest(cmd));
	}

	private static void touch(View v, float x, int action) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// The point is the view's window position plus x, at half its height, so hit-testing runs
		// and an overlay can take the touch.
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at[0] + x,
				at[1] + v.getHeight() / 2f, 0));
	}

	/** A finger down and up on the middle of the view, through the window. */
	private static void tap(View v) {
		touch(v, v.getWidth() / 2f, MotionEvent.ACTION_DOWN);
		touch(v, v.getWidth() / 2f, MotionEvent.ACTION_UP);
		idle(50);
	}

	/** A finger from the left end of the bar to this fraction of its track, and up. */
	private void drag(BubbleSeekBar bar, float to) {
		// The track is taken to be inset 10 dp at each end, so 0 lands at r and 1 at the width
		// minus r.
		float r = 10 * function.getResources().getDisplayMetrics().density;
		float x = r + to * (bar.getWidth() - 2 * r);
		touch(bar, r, MotionEvent.ACTION_DOWN);
		touch(bar, x, MotionEvent.ACTION_MOVE);
		touch(bar, x, MotionEvent.ACTION_UP);
	}

	@Test
	public void powerSwitchesTheFireplaceAndItsBars() {
		function = openFunction();
		fireplace.flame = 3;
		fireplace.blower = 2;
		BubbleSeekBar flame = view(R.id.fn_sb_fire_force), blower = view(R.id.fn_sb_wind_speed);
		View timer = view(R.id.fn_rl_set_timer);
		view(R.id.fn_tg_power).performClick();
		assertEquals((byte) 0xFF, frame(0xC4)[4]);
		frame(0xE4);
		// Flame 3 shows as progress 2 and blower 2 as 20: the flame bar starts at step 1, and the
		// blower bar uses ten units per step.
		waitFor("the bars filled", () -> flame.getProgress() == 2 && blower.getProgress() == 20);
		assertTrue(flame.isEnabled() && blower.isEnabled() && timer.isEnabled());
		view(R.id.fn_tg_power).performClick();
		// Power off zeroes and disables both bars and the timer, and turning the lights on enables
		// the timer again.
		assertEquals(0, frame(0xC4)[4]);
		assertEquals(0, flame.getProgress() + blower.getProgress());
		assertFalse(flame.isEnabled() || blower.isEnabled() || timer.isEnabled());
		view(R.id.fn_tg_lights).performClick();
		assertTrue(timer.isEnabled());
	}

	@Test
	public void flameAndBlowerBarsSendTheirLevels() throws Exception {
		fireplace.power = true;
		function = openFunction();
		BubbleSeekBar blower = view(R.id.fn_sb_wind_speed);
		// 4/6 is flame progress 4, which is sent as step 5.
		drag(view(R.id.fn_sb_fire_force), 4 / 6f);
		settles(0x28, 5);
		drag(blower, 47 / 70f);
		// Blower 47 of 70 becomes step 5 alongside flame 5, giving 0x55.
		settles(0x28, 5 << 4 | 5);
		assertEquals(47, blower.getProgress());
		view(R.id.fn_iv_small_wind).performClick();
		settles(0x28, 5);
		assertEquals(0, blower.getProgress());
	}

	@Test
	public void nightLightBarSendsItsLevelWithThePilot() throws Exception {
		fireplace.pilot = true;
		function = openFunction();
		BubbleSeekBar night = view(R.id.fn_sb_light_speed);
		drag(night, 47 / 70f);
		// Only the high nibble is checked: 0x80 | 5 << 4 = 0xD0.
		assertEquals(0x80 | 5 << 4, frame(0x27)[5] & 0xF0);
		assertTrue(view(R.id.fn_rl_set_timer).isEnabled());
		view(R.id.fn_iv_small_light).performClick();
		// The icon sets level 0, the pilot bit stays in 0x81, and the timer is disabled again.
		settles(0x27, 0x81);
		assertEquals(0, night.getProgress());
		assertFalse(view(R.id.fn_rl_set_timer).isEnabled());
	}

	@Test
	public void splitFlowAndAuxSetTheirBits() throws Exception {
		function = openFunction();
		int[] taps = { R.id.fn_tg_split_flow, R.id.fn_tg_aux, R.id.fn_tg_split_flow, R.id.fn_tg_aux };
		int[] bits = { 0x80, 0x88, 0x08, 0x00 };
		for (int i = 0; i < taps.length; i++) {
			view(taps[i]).performClick();
			settles(0x28, bits[i]);
		}
	}

	@Test
	public void resumeShowsTheFireplaceState() {
		fireplace.power = fireplace.lights = fireplace.splitFlow = fireplace.aux = fireplace.pilot = true;
		fireplace.red = 10;
		fireplace.green = 20;
		fireplace.blue = 30;
		fireplace.mode = 1;
		fireplace.flame = 4;
		fireplace.blower = 5;
		fireplace.nightLight = 3;
		fireplace.timerOn = true;
		fireplace.timerHour = 1;
		fireplace.timerMinute = 30;
		fireplace.timerSecond = 30;
		function = openFunction();
		// Opening the screen reads the state with these commands in this order.
		assertTrue(commands(), commands().contains("E7 E0 E2 E1 E6 E4 E3"));
		TextView hour = view(R.id.fn_tv_hour), minute = view(R.id.fn_tv_minute);
		// 1 h 30 min 30 s left shows as 01 and 31.
		waitFor("the countdown", () -> "01".equals(hour.getText().toString()) && "31".equals(minute.getText().toString()));
		for (int id : new int[] { R.id.fn_tg_power, R.id.fn_tg_lights, R.id.fn_tg_cycle, R.id.fn_tg_split_flow, R.id.fn_tg_aux }) {
			assertTrue(((ToggleButton) view(id)).isChecked());
		}
		assertFalse(((ToggleButton) view(R.id.fn_tg_bmber_red)).isChecked());
		assertEquals(Color.rgb(10, 20, 30), ((ColorDrawable) view(R.id.fn_tv_set_color).getBackground()).getColor());
		assertEquals(3, ((BubbleSeekBar) view(R.id.fn_sb_fire_force)).getProgress());
		assertEquals(50, ((BubbleSeekBar) view(R.id.fn_sb_wind_speed)).getProgress());
		assertEquals(30, ((BubbleSeekBar) view(R.id.fn_sb_light_speed)).getProgress());
		assertTrue(FunctionActivity.pilotSwitch);
	}

	@Test
	public void remoteInUseBlocksAllButTheLights() {
		function = openFunction();
		View layer = view(R.id.lltRemote);
		fireplace.sendRemote(true);
		waitFor("the overlay", () -> layer.getVisibility() == View.VISIBLE);
		assertTrue(view(R.id.lltMark).isShown());
		// These taps go through the window, so the overlay stops power (no C4) but lets lights
		// send B1 FF.
		tap(view(R.id.fn_tg_power));
		tap(view(R.id.fn_tg_lights));
		assertEquals((byte) 0xFF, frame(0xB1)[4]);
		assertFalse(commands().contains("C4"));
		fireplace.power = true;
		fireplace.sendRemote(false);
		waitFor("the state reloaded", () -> layer.getVisibility() == View.GONE
				&& ((ToggleButton) view(R.id.fn_tg_power)).isChecked());
		view(R.id.fn_setting_btn).performClick();
		SettingActivity setting = follow(function, SettingActivity.class);
		shadowOf(app).clearNextStartedActivities(); // the left screens' receivers start one on the login reply too
		fireplace.sendRemote(true);
		Intent[] next = new Intent[1];
		waitFor("FunctionActivity brought up", () -> (next[0] = shadowOf(setting).getNextStartedActivity()) != null);
		assertEquals(FunctionActivity.class.getName(), next[0].getComponent().getClassName());
		// The flags clear any screens above FunctionActivity and reuse the one already there.
		int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		assertEquals(flags, next[0].getFlags() & flags);
	}

	@Test
	public void barsMapProgressToSteps() throws Exception {
		fireplace.power = true;
		function = openFunction();
		BubbleSeekBar flame = view(R.id.fn_sb_fire_force);
		drag(flame, 0);
		settles(0x28, 1);
		drag(flame, 1);
		settles(0x28, 7);
		// For the wind and night bars, 0 gives 0, 3 and 14 give 1, 15 gives 2, 47 gives 5 and 70
		// gives 7. Nonzero progress rounds to the nearest ten but never drops below 1.
		int[] progress = { 15, 0, 3, 47, 14, 70 }, step = { 2, 0, 1, 5, 1, 7 };
		for (int i = 0; i < progress.length; i++) {
			drag(view(R.id.fn_sb_wind_speed), progress[i] / 70f);
			drag(view(R.id.fn_sb_light_speed), progress[i] / 70f);
			// Flame stays at 7 from the drag above, and with the pilot off only bit 0 joins the
			// level in 0x27.
			settles(0x28, step[i] << 4 | 7);
			settles(0x27, step[i] << 4 | 1);
		}
	}
}
