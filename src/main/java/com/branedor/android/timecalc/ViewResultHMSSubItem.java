/*
 * Draws its text in the StringType.HMS colour at 70% of the caller's text size, on a copy of the
 * paint so the caller's paint is unchanged, and returns the advanced x.
 */
package com.branedor.android.timecalc;

import android.graphics.Canvas;
import android.graphics.Paint;

class ViewResultHMSSubItem extends ViewResultSubItem
{

	public ViewResultHMSSubItem(StringType type, String txt)
	{
		super(type);
		mTxt= txt;
	}
	
	
	@Override
	public float draw(Canvas canvas, Paint paint, float x, float y, boolean really_draw)
	{
		Paint tmpPaint= new Paint(paint);
        tmpPaint.setColor(getColor(StringType.HMS));
        tmpPaint.setTextSize(tmpPaint.getTextSize() * 0.7f);

		if (really_draw && canvas != null)
			canvas.drawText(mTxt, x, y, tmpPaint);
		
		x+= tmpPaint.measureText(mTxt);
		
		return x;
	}

	/**
	 * Nothing is cached here, so there is nothing to reset.
	 */
	public static void resetSizeSettings()
	{
	}

}
