package com.belrerel.android.momentum.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

public final class UiUtils {
    public static int dpToPx(DisplayMetrics displayMetrics, float dp) {
        // Scales by the logical density: with density 2.0, 10dp gives Math.round(10 *
        // 2.0) = 20 px.
        return Math.round(dp * displayMetrics.density);
    }

    public static int spToPx(DisplayMetrics displayMetrics, float sp) {
        // scaledDensity includes the user's font scale: density 2.0 with font scale 1.5 gives 3.0,
        // so 14sp is 42 px.
        return Math.round(sp * displayMetrics.scaledDensity);
    }

    @SuppressLint("NewApi")
    public static void postInvalidateWithCompatibility(View view) {
        // postInvalidateOnAnimation was added in API Level 16.
        if (Build.VERSION.SDK_INT >= 16) {
            view.postInvalidateOnAnimation();
        } else {
            view.postInvalidate();
        }
    }

    /**
     * Perform a Visibility update on the UI thread.
     * @param newVisibility New visibility for the view
     * @param view View that should have its visibility changed.
     */
    public static void postVisibility(final View view, final int newVisibility) {
        // On the main thread the change applies at once. From other threads it is queued on the
        // view and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            view.setVisibility(newVisibility);
        } else {
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(newVisibility);
                }
            });
        }
    }

    /**
     * Perform a hit test for the given coordinates on the given view.
     * @param view View on which hit test needs to be performed.
     * @param x X coordinate to check for hit.
     * @param y Y coordinate to check for hit.
     *
     * NOTE: Currently this method does not utilize hardware transformations like rotation.
     *
     * @return true if coordinates landed on top of the view's bounds.
     */
    public static boolean childViewHitTest(View view, float x, float y) {
        // x and y must be screen coordinates, such as raw touch positions, because the bounds come
        // from getLocationOnScreen. Coordinates are truncated, and Rect.contains excludes the
        // right and bottom edges.
        Rect parentRect = new Rect();
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        parentRect.set(
                location[0],
                location[1],
                location[0] + view.getWidth(),
                location[1] + view.getHeight()
        );
        return parentRect.contains((int)x, (int)y);
    }

    /**
     * Sets the child viewport to the intersection of two rectangles, relative to the viewport's top left corner.
     * @param viewport Rectangle whose top left corner is the origin of the result.
     * @param parentViewport Rectangle intersected with the viewport.
     * @param childViewport Rectangle containing the result of the translation.
     */
    public static void setChildViewportRectRelativeToParentViewportRect(Rect viewport, Rect parentViewport, Rect childViewport) {
        // Example: viewport (100,50,400,350) and parent (0,0,300,200) intersect at
        // (100,50,300,200). The offset then turns that into (0,0,200,150).
        if(childViewport == null) {
            // Throw an exception if destination is null.
            throw new IllegalArgumentException("Child Viewport should not be null");
        } else if(parentViewport == null) {
            // Zero rectangle if parent's viewport is null.
            childViewport.set(0, 0, 0, 0);
        } else if(childViewport.setIntersect(parentViewport, viewport)) {
            // Child viewport is intersected with the parent's viewport bounds.
            childViewport.offset(-viewport.left, -viewport.top);
        } else {
            // Zero rectangle if two viewports do not overlap.
            childViewport.set(0, 0, 0, 0);
        }
    }
}
