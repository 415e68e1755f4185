/*
 * Frame layout whose height is measured exactly like its width.
 */
package com.norleria.iobstetrics.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {

	public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public SquareFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareFrameLayout(Context context) {
		super(context);
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // Passing the width spec as the height spec gives both sides the same rule, e.g. EXACTLY
	    // 300 px wide gives 300 px tall.
	    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
