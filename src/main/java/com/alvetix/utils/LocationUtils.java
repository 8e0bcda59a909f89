/*
 * Finds the screen rectangle a view covers, from its top-left corner and its size.
 */
package com.alvetix.utils;

import android.graphics.RectF;
import android.view.View;

public class LocationUtils {

    /**
     * The view's rectangle in screen coordinates.
     */
    public static RectF getViewLocation(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Before layout the width and height are 0, giving an empty rectangle at that corner.
        return new RectF(location[0], location[1],
                location[0] + view.getWidth(), location[1] + view.getHeight());
    }
}
