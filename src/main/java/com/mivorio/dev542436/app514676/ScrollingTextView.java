/*
 * TextView that always reports itself focused and ignores losses of view and window focus, so
 * focus-driven behaviour such as marquee scrolling of single-line text keeps running while another
 * view holds focus.
 */
package com.mivorio.dev542436.app514676;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView  {
	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect){
		// Only gains reach TextView; a loss is dropped, so TextView never acts on losing focus.
		if(focused){
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		if(focused){
			super.onWindowFocusChanged(focused);
		}
	}
}
