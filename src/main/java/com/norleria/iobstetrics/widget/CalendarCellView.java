/*
 * Draws a calendar cell's text itself, centred on the point a quarter across and a quarter down,
 * plus an optional resource icon centred horizontally at four fifths of the height.
 */
package com.norleria.iobstetrics.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class CalendarCellView extends TextView {

	public CalendarCellView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public CalendarCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CalendarCellView(Context context) {
		super(context);
	}

	int icon = 0;
	
	/**
	 * Redraws only when the id changes; 0 means no icon.
	 */
	public void setIconImageResource (int resourceId) {
		if (icon != resourceId) {
			icon = resourceId;
			invalidate();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		Paint paint = new Paint(getPaint());
		paint.setColor(getCurrentTextColor());
		paint.setTextAlign(Paint.Align.CENTER);
		// Subtracting half of ascent plus descent centres the glyphs vertically on height/4, since
		// ascent is negative.
		canvas.drawText(getText().toString(), width/4, height/4 - paint.ascent()/2.f - paint.descent()/2.f, paint);
		
		if (icon != 0) {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), icon);
			// Half the bitmap size is subtracted so its centre lands on (width/2, 4*height/5),
			// e.g. a 20 px icon in a 100 px cell spans 70 to 90 vertically.
			canvas.drawBitmap(bitmap, width/2 - bitmap.getWidth()/2, 4*height/5 - bitmap.getHeight()/2, null);
		}
	}
}
