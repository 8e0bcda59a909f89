/*
 * Builds drawables in code: a GradientDrawable shape with one fill colour and corner radius, and a
 * two-state pressed/normal selector.
 */
package com.alvetix.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public class DrawableUtils {

	public static GradientDrawable getShape(int shapeType, int cornerRadius, int fillColor){
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(shapeType);
		drawable.setCornerRadius(cornerRadius);
		drawable.setColor(fillColor);
		return drawable;
	}
	
	public static StateListDrawable getSelector(Drawable bg, Drawable bg_pressed){
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_pressed}, bg_pressed);
		// The empty state set matches any state, so it must be added after the pressed entry, or
		// the pressed drawable would never be chosen.
		drawable.addState(new int[]{}, bg);
		return drawable;
	}
}
