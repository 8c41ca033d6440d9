/*
 * RelativeLayout that draws the insetForeground drawable over the edge areas occupied by system
 * window insets. The constructor loads the drawable, fitSystemWindows saves the insets and enables
 * drawing, and draw then paints four strips on top of the children. While attached, the view
 * serves as the drawable's callback.
 */
package com.mivorio.dev542436.app514676;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Drawable scrimDrawable;
    private Rect insets;
    private InsetsCallback insetsCallback;
    private Rect scrimBounds = new Rect();

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Uses the ScrimInsetsFrameLayout styleable, so the same attribute sets the scrim here.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (styledAttrs == null) {
            return;
        }
        scrimDrawable = styledAttrs.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        styledAttrs.recycle();
        // Starts with drawing disabled so draw is skipped until fitSystemWindows provides insets
        // and a drawable exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas c) {
        // Strips are drawn after super.draw, over the children. Example: 1080x2160 with insets top
        // 72, bottom 0, left 0, right 120 gives a top strip 0..72, an empty bottom strip, and a
        // right strip x 960..1080 from y 72 down to 2160.
        super.draw(c);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = c.save();
            // Shifting by the scroll offset keeps the strips fixed on the visible edges.
            c.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(c);
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(c);
            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(c);
            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(c);
            c.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps a private copy of the insets; returning true consumes them so children do not also
        // receive them.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        // Schedules a redraw for the next animation frame so the strips reflect the new insets.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers this view as the drawable's callback so it can ask for redraws; unregistered
        // on detach.
        if (scrimDrawable != null)  {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {
    }
}
