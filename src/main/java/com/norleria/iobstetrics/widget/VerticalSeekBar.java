package com.norleria.iobstetrics.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar laid out, drawn and touched vertically: progress 0 at the bottom, getMax() at the
 * top. The bar is measured and sized with width and height swapped and drawn rotated by -90
 * degrees, so thumb, thumb offset and track behave as in a horizontal SeekBar.
 */
public class VerticalSeekBar extends SeekBar {

	private OnSeekBarChangeListener listener = null;
	// True while a touch moves the bar, so the listener gets fromUser = true.
	private boolean touching = false;

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context) {
		super(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		listener = l;
		if (l == null) {
			super.setOnSeekBarChangeListener(null);
			return;
		}
		super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				listener.onProgressChanged(seekBar, progress, fromUser || touching);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				listener.onStartTrackingTouch(seekBar);
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				listener.onStopTrackingTouch(seekBar);
			}
		});
	}

	/**
	 * Moves progress and thumb together. The listener is called, with fromUser false, only when
	 * the progress really changes, as with setProgress.
	 */
	public void setProgressAndThumb(int progress) {
		setProgress(progress);
		// The listener may have changed the thumb, which SeekBar places with the unswapped size.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setPressed(true);
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				if (listener != null) {
					listener.onStartTrackingTouch(this);
				}
				trackTouchEvent(event);
				break;
			case MotionEvent.ACTION_MOVE:
				trackTouchEvent(event);
				break;
			case MotionEvent.ACTION_UP:
				trackTouchEvent(event);
				setPressed(false);
				if (listener != null) {
					listener.onStopTrackingTouch(this);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				setPressed(false);
				if (listener != null) {
					listener.onStopTrackingTouch(this);
				}
				break;
		}
		return true;
	}

	/**
	 * Maps the touch height to progress. Left and right paddings lie along the bar once rotated,
	 * the left one at the bottom.
	 */
	private void trackTouchEvent(MotionEvent event) {
		int available = getHeight() - getPaddingLeft() - getPaddingRight();
		float position = getHeight() - getPaddingLeft() - event.getY();
		float scale = (available > 0) ? Math.min(Math.max(position / available, 0f), 1f) : 0f;

		touching = true;
		try {
			setProgressAndThumb(Math.round(scale * getMax()));
		} finally {
			touching = false;
		}
	}
}
