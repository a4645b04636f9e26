/*
 * Draws an AM/PM suffix in bold at 70% of the surrounding text size, raised so its top lines up
 * with the top of the digits, and returns the x after it.
 */
package com.branedor.android.timecalc;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

class ViewResultAmPmSubItem extends ViewResultSubItem
{
	
	public ViewResultAmPmSubItem(StringType type, String txt)
	{
		super(type);
		mTxt= txt;
	}
	
	/**
	 * Offset shared by all instances. Zero means not yet computed, and resetSizeSettings clears it
	 * so a new text size gets a new value.
	 */
	private static float mDy= 0;
	
	public static void resetSizeSettings()
	{
		mDy= 0;
	}

	/**
	 * Difference between the bounds height of "0" in the digit paint and of "a" in the smaller
	 * paint. Raising the baseline by this amount brings the letter's top level with the digit's
	 * top.
	 */
	private float getDy(Paint digitPaint, Paint amPmPaint)
	{
		if (mDy == 0)
		{
			Rect rect= new Rect();
			digitPaint.getTextBounds("0", 0, 1, rect);
			float digit_height= rect.height();
			amPmPaint.getTextBounds("a", 0, 1, rect);
			float ampm_height= rect.height();
			mDy= digit_height - ampm_height;
		}
		
		return mDy;
	}
	
	@Override
	public float draw(Canvas canvas, Paint paint, float x, float y, boolean really_draw)
	{
		Paint tmpPaint= new Paint(paint);
		tmpPaint.setTypeface(Typeface.DEFAULT_BOLD);
		tmpPaint.setColor(getColor(StringType.AM_PM));
		tmpPaint.setTextSize(tmpPaint.getTextSize() * 0.7f);

		if (really_draw && canvas != null)
		{
			float correctedY= y - getDy(paint, tmpPaint);
			canvas.drawText(mTxt, x, correctedY, tmpPaint);
		}
		// The width is added even when not drawing, which is how measuring passes get their
		// widths.
		x+= tmpPaint.measureText(mTxt);
		
		return x;
	}
}
