/*
 * Makes a LinearLayout checkable, keeping the state in its first CheckedTextView child if it has
 * one and in its own flag otherwise. Each change is pushed to every child as the selected state.
 * While checked, the layout paints a highlight colour behind its content before drawing the rest.
 */
package com.norleria.iobstetrics.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.norleria.iobstetrics.R;

public class CheckableLinearLayout extends LinearLayout implements Checkable {

    private CheckedTextView checkedTextView;
    /**
     * Holds the state only when no CheckedTextView child was found.
     */
    private boolean alternativeCheckStatus = false;

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Only direct children are searched, and the first CheckedTextView wins.
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child instanceof CheckedTextView) {
                checkedTextView = (CheckedTextView) child;
                propagateChecked();
                return;
            }
        }
        checkedTextView = null;
    }
    
    @Override
    public boolean isChecked() {
        return checkedTextView != null ? checkedTextView.isChecked() : alternativeCheckStatus;
    }

    @Override
    public void setChecked(boolean checked) {
    	// propagateChecked runs even when the state is unchanged, so the children are re-synced on
    	// every call.
    	if (isChecked() != checked) {
    		if (checkedTextView != null) {
    			checkedTextView.setChecked(checked);
    		} else {
    			alternativeCheckStatus = checked;
    		}

    		invalidate();
    	}

    	propagateChecked();
    }

    @Override
    public void toggle() {
    	if (checkedTextView != null) {
    		checkedTextView.toggle();
    	} else {
    		alternativeCheckStatus = !alternativeCheckStatus;
    	}

    	invalidate();
    	
    	propagateChecked();
    }

    @Override
    public void draw(Canvas canvas) {
    	
    	if (isChecked()) {
    		Paint paint = new Paint();
    		paint.setColor(getResources().getColor(R.color.menu_sel_bg));
    		
    		// Painted before super.draw so the view's own drawing lands on top of the highlight.
    		canvas.drawRect(canvas.getClipBounds(), paint);
    	}
    	
    	super.draw(canvas);
    }
    
    private void propagateChecked() {
    	final boolean checked = isChecked();
    	
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            
           	// Uses the selected state, so children can react through their state list drawables.
           	child.setSelected(checked);
        }
    }

}
