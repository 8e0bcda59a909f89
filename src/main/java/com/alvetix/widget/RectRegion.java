package com.alvetix.widget;

import android.graphics.RectF;

/**
 * A rectangle that RemoteLayerView leaves open, in the layer's own coordinates.
 */
public class RectRegion {

    private final RectF rect;

    public RectRegion(RectF rect) {
        this.rect = rect;
    }

    public RectF getRect() {
        return rect;
    }

    public boolean contains(float x, float y) {
        return rect.contains(x, y);
    }
}
