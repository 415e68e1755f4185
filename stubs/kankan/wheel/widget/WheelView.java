/*
 * Stand-in for the Android wheel widget library (kankan.wheel.widget.WheelView).
 * It holds only the members this app calls: a vertical wheel that shows the current item in a
 * highlighted middle row with the items around it, moves by one item per item height dragged,
 * and tells its changing listeners the old and new index.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelTextAdapter;

public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 5;
	private static final int HIGHLIGHT_COLOR = 0x3070A0D0;
	private static final int LINE_COLOR = 0xFF8090A0;
	private static final int SHADE_COLOR = 0x60FFFFFF;

	/**
	 * Typed as the text adapter base here, while the library's wheel takes any WheelViewAdapter.
	 */
	private WheelTextAdapter viewAdapter;
	private int currentItem = 0;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private final List<View> itemViews = new ArrayList<View>();
	private final Paint paint = new Paint();
	private int itemHeight = 0;
	private float lastTouchY;
	private float dragOffset = 0;

	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			itemHeight = 0;
			currentItem = clamp(currentItem);
			requestLayout();
			invalidate();
		}
	};

	public WheelView(Context context) {
		super(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WheelTextAdapter getViewAdapter() {
		return viewAdapter;
	}

	/**
	 * Shows the items of adapter. The current index is kept, moved into the new range if needed.
	 */
	public void setViewAdapter(WheelTextAdapter adapter) {
		if (viewAdapter != null) {
			viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		viewAdapter = adapter;
		if (viewAdapter != null) {
			viewAdapter.registerDataSetObserver(dataObserver);
		}
		dataObserver.onChanged();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * The wheel moves at once; animated only asks for a move the user can follow.
	 */
	public void setCurrentItem(int index, boolean animated) {
		if (getItemsCount() == 0) {
			return;
		}
		// An out-of-range index is moved to the nearest end here, while the library ignores it on
		// a non-cyclic wheel and wraps it on a cyclic one; this stub has no cyclic mode.
		index = clamp(index);
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			invalidate();
			for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
				listener.onChanged(this, old, currentItem);
			}
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void removeChangingListener(OnWheelChangedListener listener) {
		changingListeners.remove(listener);
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	private int clamp(int index) {
		return Math.max(0, Math.min(index, getItemsCount() - 1));
	}

	/**
	 * Builds the view of item index, reusing the view the slot held before.
	 */
	private View itemView(int slot, int index) {
		while (itemViews.size() <= slot) {
			itemViews.add(null);
		}
		View view = viewAdapter.getItem(index, itemViews.get(slot), null);
		if (view.getLayoutParams() == null) {
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		itemViews.set(slot, view);
		return view;
	}

	private int measureItem(View view, int widthSpec) {
		view.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return view.getMeasuredHeight();
	}

	private int getItemHeight() {
		if (itemHeight <= 0 && getItemsCount() > 0) {
			itemHeight = measureItem(itemView(0, clamp(currentItem)), MeasureSpec.makeMeasureSpec(
					Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0), MeasureSpec.EXACTLY));
		}
		return Math.max(itemHeight, 1);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		boolean exact = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
				&& MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY;
		for (int i = 0; !exact && i < getItemsCount(); i++) {
			View view = itemView(0, i);
			height = Math.max(height, measureItem(view, unspecified));
			width = Math.max(width, view.getMeasuredWidth());
		}
		width += getPaddingLeft() + getPaddingRight();
		height = height * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		itemHeight = 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		int height = getItemHeight();
		int left = getPaddingLeft();
		int width = Math.max(getWidth() - left - getPaddingRight(), 0);
		int centerTop = (getHeight() - height) / 2;

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(HIGHLIGHT_COLOR);
		canvas.drawRect(left, centerTop, left + width, centerTop + height, paint);

		int range = getHeight() / height / 2 + 1;
		int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = -range; i <= range; i++) {
			int index = currentItem + i;
			if (index < 0 || index >= count) {
				continue;
			}
			View view = itemView(i + range, index);
			view.measure(widthSpec, heightSpec);
			view.layout(0, 0, width, height);
			canvas.save();
			canvas.translate(left, centerTop + i * height + dragOffset);
			view.draw(canvas);
			canvas.restore();
		}

		// Rows away from the middle are dimmed, and lines mark the current row.
		paint.setColor(SHADE_COLOR);
		canvas.drawRect(left, 0, left + width, centerTop, paint);
		canvas.drawRect(left, centerTop + height, left + width, getHeight(), paint);
		paint.setColor(LINE_COLOR);
		canvas.drawRect(left, centerTop, left + width, centerTop + 1, paint);
		canvas.drawRect(left, centerTop + height - 1, left + width, centerTop + height, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			dragOffset = 0;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			dragOffset += event.getY() - lastTouchY;
			lastTouchY = event.getY();
			scrollByOffset(getItemHeight());
			invalidate();
			return true;
		// Unlike the library, a release gives no fling and no animated settle: the wheel jumps one
		// item further only if the leftover drag is more than half a row.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The wheel settles on the nearest item.
			scrollByOffset(getItemHeight() / 2 + 1);
			dragOffset = 0;
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Turns every step of the drag offset into one item: dragging down shows earlier items.
	 */
	private void scrollByOffset(int step) {
		int steps = (int) (dragOffset / step);
		if (steps == 0) {
			return;
		}
		int target = currentItem - steps;
		int reached = clamp(target);
		setCurrentItem(reached);
		if (reached != target) {
			dragOffset = 0;
		} else {
			dragOffset -= steps * getItemHeight();
		}
	}
}
