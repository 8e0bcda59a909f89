/*
 * Drives the function screen against a simulated fireplace and checks the frames the app writes.
 * The tests cover lights (B1), colour (C1) from the colour wheel and brightness bar, ember bed and
 * cycle modes (F1), and the timer (C3), including its countdown ending. Each test opens the screen
 * with openFunction, clicks or touches views, then calls assertFrame. assertFrame waits on
 * fireplace.awaitFrame for the next frame with a given command byte. awaitFrame moves a cursor
 * past every frame it returns, so the asserts must follow the order in which the app writes
 * frames. The static touch and tapRow helpers are shared with ViewRulesTest.
 */
package com.alvetix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class LightsTimerJobsTest extends AppHarness {

	@Test
	public void lightsAndColour() {
		// The fireplace's stored colour, which the app is expected to send back as C1 10,20,30
		// once the lights come on.
		fireplace.red = 10;
		fireplace.green = 20;
		fireplace.blue = 30;
		Activity f = openFunction();
		View colour = f.findViewById(R.id.fn_rl_set_color);
		// The colour field stays disabled while the lights are off.
		assertFalse(colour.isEnabled());
		f.findViewById(R.id.fn_tg_lights).performClick();
		// Lights on is B1 with three FF data bytes; lights off, further down, is three zero bytes.
		assertFrame(0xB1, 0xFF, 0xFF, 0xFF);
		assertTrue(f.findViewById(R.id.fn_tg_bmber_red).isEnabled() && f.findViewById(R.id.fn_tg_cycle).isEnabled());
		assertFrame(0xC1, 10, 20, 30);
		assertTrue(colour.isEnabled());
		colour.performClick();
		idle(100);
		View v = popup().getContentView();
		View wheel = v.findViewById(R.id.color_picker_view);
		SeekBar bar = v.findViewById(R.id.vsb_brightness);
		// Thumb position before the wheel touch, compared afterwards to show that picking a hue
		// leaves the brightness bar where it was.
		Rect thumb = new Rect(bar.getThumb().getBounds());
		// A touch at the wheel's right edge, half way down, picks pure red; the expected C1
		// 127,0,0 shows the brightness then in effect is about half.
		touch(wheel, wheel.getWidth() - 1, wheel.getHeight() / 2f, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		assertFrame(0xC1, 127, 0, 0);
		waitFor("E1", () -> fireplace.red == 127);
		assertEquals("the brightness thumb stays", thumb, bar.getThumb().getBounds());
		// A touch at the top left of the brightness bar is expected to raise it to full, giving C1
		// 255,0,0, the saved colour 0xFFFF0000 and the same swatch colour.
		touch(bar, 1, 0, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		idle(300);
		assertFrame(0xC1, 255, 0, 0);
		assertEquals(0xFFFF0000, sp.getInt("color" + MAC, 0));
		assertEquals(0xFFFF0000, ((ColorDrawable) f.findViewById(R.id.fn_tv_set_color).getBackground()).getColor());
		f.findViewById(R.id.fn_tg_lights).performClick();
		assertFrame(0xB1, 0, 0, 0);
		assertFalse(colour.isEnabled() || f.findViewById(R.id.fn_tg_cycle).isEnabled());
	}

	@Test
	public void emberBedAndCycle() {
		Activity f = openFunction();
		f.findViewById(R.id.fn_tg_lights).performClick();
		fireplace.awaitFrame(0xB1);
		CompoundButton ember = f.findViewById(R.id.fn_tg_bmber_red), cycle = f.findViewById(R.id.fn_tg_cycle);
		// Each entry is an F1 data byte: high nibble 1 for ember bed or 2 for cycle, low nibble 0
		// for on or 5 for off. The sequence runs ember on, cycle on (replacing ember), ember on,
		// ember off, cycle on, cycle off.
		int[] f1 = { 0x10, 0x20, 0x10, 0x15, 0x20, 0x25 };
		for (int i = 0; i < f1.length; i++) {
			// For example, 0x15 gives on false and e true, so ember is clicked and both toggles
			// end up unchecked, with the colour field enabled again.
			boolean on = (f1[i] & 0xF) == 0, e = f1[i] < 0x20;
			(e ? ember : cycle).performClick();
			assertEquals(on && e, ember.isChecked());
			assertEquals(on && !e, cycle.isChecked());
			assertEquals(!on, f.findViewById(R.id.fn_rl_set_color).isEnabled());
			assertFrame(0xF1, f1[i]);
			// Expected E2 mode: 0xFF for ember bed, 1 for cycle, 0 for none, as the fireplace
			// encodes it.
			int mode = on ? e ? 0xFF : 1 : 0;
			waitFor("E2", () -> fireplace.mode == mode);
			idle(50);
		}
	}

	@Test
	public void timer() {
		fireplace.nightLight = 3;
		Activity f = openFunction();
		View field = f.findViewById(R.id.fn_rl_set_timer);
		f.findViewById(R.id.fn_tg_power).performClick();
		fireplace.awaitFrame(0xC4);
		field.performClick();
		idle(100);
		View v = popup().getContentView(), hours = v.findViewById(R.id.wv_one), minutes = v.findViewById(R.id.wv_two);
		// Two taps below the middle move the hours to 2; one tap above moves the minutes from 0
		// back to 59, giving C3 2,59,1 with 1 as the timer-on flag.
		tapRow(hours, 1);
		tapRow(hours, 1);
		tapRow(minutes, -1);
		v.findViewById(R.id.btn_ok).performClick();
		assertFrame(0xC3, 2, 59, 1);
		assertEquals(2, fireplace.awaitFrame(0xC7)[4]);
		Set<Integer> dot = new HashSet<>();
		// The colon dot is sampled every 250 ms for 1.5 s; two distinct visibilities mean it
		// blinks while the timer runs.
		for (int i = 0; i < 6; i++) {
			idle(250);
			dot.add(f.findViewById(R.id.fn_tv_dot).getVisibility());
		}
		assertEquals(2, dot.size());
		assertEquals("02:59", time(f));
		f.findViewById(R.id.fn_btn_clear_timer).performClick();
		assertFrame(0xC3, 0, 0, 0);
		assertEquals("--:--", time(f));
		field.performClick();
		idle(100);
		v = popup().getContentView();
		tapRow(v.findViewById(R.id.wv_two), 1);
		v.findViewById(R.id.btn_ok).performClick();
		assertFrame(0xC3, 0, 1, 1);
		// 61 s outlasts the one-minute timer. At its end the app is expected to write 0x27 with
		// data 00 01, turn the power toggle off, show "--:--" and broadcast the power change with
		// status false.
		idle(61000);
		assertFrame(0x27, 0, 0x01);
		assertFalse(((CompoundButton) f.findViewById(R.id.fn_tg_power)).isChecked());
		assertEquals("--:--", time(f));
		Intent b = shadowOf(app).getBroadcastIntents().stream().filter(i -> "action.efire.power.changed".equals(i.getAction())).findFirst().get();
		assertFalse(b.getBooleanExtra(com.alvetix.utils.Constant.POWER_STATUS(), true));
	}

	@Test
	public void timerRoundsUpAMinute() {
		fireplace.power = fireplace.timerOn = true;
		// With 1 h 29 min 59 s left, the display is expected to round up to 01:30, and OK resends
		// C3 1,30,1.
		fireplace.timerHour = 1;
		fireplace.timerMinute = 29;
		fireplace.timerSecond = 59;
		Activity f = openFunction();
		waitFor("01:30", () -> "01:30".equals(time(f)));
		f.findViewById(R.id.fn_rl_set_timer).performClick();
		idle(100);
		popup().getContentView().findViewById(R.id.btn_ok).performClick();
		assertFrame(0xC3, 1, 30, 1);
		idle(100);
		fireplace.timerOn = false; // cleared on the fireplace: the countdown stops and leaves power on
		// Resuming makes the app re-read the timer; the fireplace answers E6 with the timer off.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(f);
		fireplace.awaitFrame(0xE6);
		// 5,401,000 ms is 90 minutes plus 1 s, just past the old countdown, so the power staying
		// on shows the countdown stopped.
		idle(5_401_000);
		assertTrue(((CompoundButton) f.findViewById(R.id.fn_tg_power)).isChecked());
	}

	private static String time(Activity f) {
		return ((TextView) f.findViewById(R.id.fn_tv_hour)).getText() + ":" + ((TextView) f.findViewById(R.id.fn_tv_minute)).getText();
	}

	/** Taps the row below (1) or above (-1) the middle of the wheel. */
	static void tapRow(View wheel, int dir) {
		// With dir 1 the tap lands at 5/6 of the height, the bottom row of three; with -1 it lands
		// at 1/6, the top row. The idle lets the wheel settle and report its selection.
		touch(wheel, 10, wheel.getHeight() * (3 + 2 * dir) / 6f, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		idle(1000);
	}

	private PopupWindow popup() {
		return shadowOf(app).getLatestPopupWindow();
	}

	/**
	 * Sends every action at the same point with zero timestamps, recycling each event after
	 * dispatch.
	 */
	static void touch(View v, float x, float y, int... actions) {
		for (int a : actions) {
			MotionEvent e = MotionEvent.obtain(0, 0, a, x, y, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/**
	 * Compares only the given data bytes, starting at index 4 after AB AA len cmd and read
	 * unsigned; it fails with the command in hex if no such frame comes within 5 s.
	 */
	private void assertFrame(int cmd, int... data) {
		byte[] b = fireplace.awaitFrame(cmd);
		assertNotNull("no frame " + Integer.toHexString(cmd), b);
		for (int i = 0; i < data.length; i++) {
			assertEquals(Integer.toHexString(cmd) + " byte " + i, data[i], b[4 + i] & 0xFF);
		}
	}
}
