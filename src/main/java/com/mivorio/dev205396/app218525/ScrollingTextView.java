/*
 * A TextView that always reports itself as focused and never passes a loss of focus to TextView,
 * so behaviour that depends on focus, such as a marquee, keeps running.
 */
package com.mivorio.dev205396.app218525;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    	// A loss of focus is dropped here.
    	if (focused) {
    		super.onFocusChanged(focused, direction, previouslyFocusedRect);
    	}
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
    	if (focused) {
    		super.onWindowFocusChanged(focused);
    	}
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
