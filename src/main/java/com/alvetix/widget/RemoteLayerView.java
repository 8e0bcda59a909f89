package com.alvetix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The layer shown while the fireplace's own remote is in use. It lies over the screen's controls
 * (the last child of a FrameLayout or RelativeLayout that fills the screen), dims everything but
 * its open regions, and takes every touch outside them. A touch inside an open region is refused,
 * so the parent offers it to the views below. Its children (the mark box) are drawn over the dim.
 */
public class RemoteLayerView extends FrameLayout {

    private final List<RectRegion> regions = new ArrayList<RectRegion>();
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path dimPath = new Path();

    public RemoteLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(0x99000000);
        dimPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Leaves only this region open.
     */
    public void setRegion(RectRegion region) {
        regions.clear();
        regions.add(region);
        invalidate();
    }

    /**
     * Leaves these regions open; an empty list leaves none.
     */
    public void setRegions(List<RectRegion> list) {
        regions.clear();
        regions.addAll(list);
        invalidate();
    }

    private boolean inOpenRegion(float x, float y) {
        for (RectRegion region : regions) {
            if (region.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (inOpenRegion(ev.getX(), ev.getY())) {
            return false;
        }
        super.dispatchTouchEvent(ev);
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (regions.isEmpty()) {
            canvas.drawPaint(dimPaint);
        } else {
            // The inverse fill paints everything outside the union of the open rectangles.
            dimPath.reset();
            dimPath.setFillType(Path.FillType.INVERSE_WINDING);
            for (RectRegion region : regions) {
                dimPath.addRect(region.getRect(), Path.Direction.CW);
            }
            canvas.drawPath(dimPath, dimPaint);
        }
        super.dispatchDraw(canvas);
    }
}
