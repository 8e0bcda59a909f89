/*
 * Checks two custom views on their own, outside any activity. On ColorPickView, a touch sets hue
 * from its angle and saturation from its distance to the centre. The seek-bar listener gets a
 * full-value preview on touch-down, and the colour listener gets the chosen colour at the set
 * brightness on touch-up. CycleWheelView is checked to wrap past its ends only while cycling is
 * enabled. laidOut measures with zero, that is unspecified, specs so each view takes its own size.
 * assertHsv skips any component passed as negative.
 */
package com.alvetix;

import static org.junit.Assert.*;
import static com.alvetix.LightsTimerJobsTest.tapRow;
import static com.alvetix.LightsTimerJobsTest.touch;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.alvetix.utils.DateUtils;
import com.alvetix.view.ColorPickView;
import com.alvetix.view.CycleWheelView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViewRulesTest extends AppHarness {

	@Test
	public void colourWheelPicksHueSaturationAndBrightness() {
		ColorPickView wheel = laidOut(new ColorPickView(app, null));
		List<Integer> sent = new ArrayList<>(), bar = new ArrayList<>();
		wheel.setOnColorChangedListener(sent::add);
		wheel.setOnSeekBarColorListener(bar::add);
		wheel.setBrightness(51);
		// c is the centre, which assumes a square view; r is the wheel radius inside 8 dp of
		// padding.
		float c = wheel.getWidth() / 2f, r = c - 8 * app.getResources().getDisplayMetrics().density;
		// Half a radius below the centre is hue 90 at saturation 0.5. Touch-down feeds only the
		// bar preview, not the colour listener.
		touch(wheel, c, c + r / 2, MotionEvent.ACTION_DOWN);
		assertTrue(sent.isEmpty());
		assertHsv(bar.get(0), 90, 0.5f, 1);
		touch(wheel, c, c + r / 2, MotionEvent.ACTION_UP);
		// Brightness 51 of 255 gives value 0.2 in the colour sent on touch-up.
		assertHsv(sent.get(0), -1, -1, 0.2f);
		wheel.setBrightness(255);
		assertEquals(bar.get(1), sent.get(1));
		// Two radii left of the centre lies outside the wheel; the pick is clamped to the rim,
		// giving hue 180 at full saturation.
		touch(wheel, c - 2 * r, c, MotionEvent.ACTION_DOWN);
		assertHsv(bar.get(2), 180, 1, 1);
	}

	@Test
	public void wheelWrapsOnlyWhenCycling() throws Exception {
		CycleWheelView wheel = laidOut(new CycleWheelView(app, null));
		List<String> picked = new ArrayList<>();
		wheel.setLabels(DateUtils.getHour());
		wheel.setWheelSize(3);
		wheel.setCycleEnable(true);
		wheel.setOnWheelItemSelectedListener((i, label) -> picked.add(label));
		// Selections are reported as labels: 23, wrap to 00, back to 23, stuck at 23 with cycling
		// off, 00 set directly, then stuck at 00.
		wheel.setSelection(23);
		tapRow(wheel, 1);
		tapRow(wheel, -1);
		wheel.setCycleEnable(false);
		tapRow(wheel, 1);
		wheel.setSelection(0);
		tapRow(wheel, -1);
		assertEquals(Arrays.asList("23", "00", "23", "23", "00", "00"), picked);
	}

	private static <V extends View> V laidOut(V v) {
		v.measure(0, 0);
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		return v;
	}

	private static void assertHsv(int color, float h, float s, float v) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		float[] want = { h, s, v };
		for (int i = 0; i < 3; i++) {
			if (want[i] >= 0) {
				// Hue is allowed 1 degree of error; saturation and value are allowed 0.01.
				assertEquals(want[i], hsv[i], i == 0 ? 1 : 0.01);
			}
		}
	}
}
