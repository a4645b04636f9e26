/*
 * Draws the five Tags operator codes as line art instead of glyphs; any other code is drawn as
 * text. Each shape is sized from the width of "=" in the current paint, with a stroke one fifth of
 * that. The returned x advances by the shape width plus half a stroke on each side. With
 * really_draw false nothing is drawn but the same x is returned.
 */
package com.branedor.android.timecalc;

import android.graphics.Canvas;
import android.graphics.Paint;

class ViewResultOperatorSubItem extends ViewResultSubItem
{

	private char mCode= 0;
	
	public ViewResultOperatorSubItem(StringType type, String txt, char code)
	{
		super(type);
		mTxt= txt;
		mCode= code;
	}
	
	@Override
	public float draw(Canvas canvas, Paint paint, float x, float y, boolean really_draw)
	{
        // The colour is set on the caller's paint, so it stays in effect for whatever that paint
        // draws next.
        paint.setColor(getColor(StringType.OPERATOR));
		switch(mCode)
		{
			case Tags.CODE_OPERATOR_PLUS:
				x= drawPlus(canvas, paint, x, y, really_draw);
				break;
			case Tags.CODE_OPERATOR_MINUS:
				x= drawMinus(canvas, paint, x, y, really_draw);
				break;
			case Tags.CODE_OPERATOR_DIVIDE:
				x= drawDivide(canvas, paint, x, y, really_draw);
				break;
			case Tags.CODE_OPERATOR_MULTIPLY:
				x= drawMultiply(canvas, paint, x, y, really_draw);
				break;
			case Tags.CODE_OPERATOR_EQUAL:
				x= drawEqual(canvas, paint, x, y, really_draw);
				break;
			default:
				if (really_draw && canvas != null)
					canvas.drawText(mTxt, x, y, paint);
				
				x+= paint.measureText(mTxt);
				break;
		}
		return x;
	}
	
	
	/**
	 * Example: if "=" measures 20 px, the stroke is 4. x moves 2, the bar sits at y-10 and the
	 * upright runs from the baseline to y-20. The result is the original x plus 24.
	 */
	private float drawPlus(Canvas canvas, Paint paint, float x, float y, boolean really_draw)
	{
		float size= paint.measureText("=");
		float lineWidth= getStrokeWidth(size) /2;
		x+= lineWidth;
		
		if (really_draw)
		{
			// The stroke width is also left set on the caller's paint.
			paint.setStrokeWidth(getStrokeWidth(size));
			canvas.drawLine(x + 0, y - size/2, x + size, y - size/2, paint);
			canvas.drawLine(x + size/2, y + 0, x + size/2, y - size, paint);
		}
		
		return x + lineWidth + size;
	}
	private float drawMinus(Canvas canvas, Paint paint, float x, float y, boolean really_draw)
	{
		float size= paint.measureText("=");
		float lineWidth= getStrokeWidth(size) /2;
		x+= lineWidth;
		
		if (really_draw)
		{
			paint.setStrokeWidth(getStrokeWidth(size));
			// The minus bar is only 0.8 of the size wide, so it advances less than the other
			// shapes.
			canvas.drawLine(x + 0, y - size/2, x + 0.8f*size, y - size/2, paint);
		}
		
		return x + lineWidth + 0.8f*size;
	}

	private float drawDivide(Canvas canvas, Paint paint, float x, float y, boolean really_draw)
	{
		float size= paint.measureText("=");
		float lineWidth= getStrokeWidth(size) /2;
		x+= lineWidth;
		
		if (really_draw)
		{
			paint.setStrokeWidth(getStrokeWidth(size));
			canvas.drawLine(x + 0, y - size/2, x + size, y - size/2, paint);
			// The dots sit half a stroke inside the baseline and the top of the size square, with
			// a radius of half a stroke.
			canvas.drawCircle(x + size/2, y - lineWidth, getStrokeWidth(size)/2, paint);
			canvas.drawCircle(x + size/2, y - size + lineWidth, getStrokeWidth(size)/2, paint);
		}
		
		return x + lineWidth + size;
	}

	private float drawMultiply(Canvas canvas, Paint paint, float x, float y, boolean really_draw)
	{
		float size= paint.measureText("=");
		float lineWidth= getStrokeWidth(size) /2;
		x+= lineWidth;
		
		if (really_draw)
		{
			paint.setStrokeWidth(getStrokeWidth(size));
			// Diagonal ends are inset by half a stroke on both axes, keeping the cross inside the
			// size square.
			float up= y - lineWidth;
			float dw= y - size + lineWidth;
			canvas.drawLine(x + lineWidth, up, x + size - lineWidth, dw, paint);
			canvas.drawLine(x + lineWidth, dw, x + size - lineWidth, up, paint);
		}
		
		return x + lineWidth + size;
	}

	private float drawEqual(Canvas canvas, Paint paint, float x, float y, boolean really_draw)
	{
		float size= paint.measureText("=");
		float lineWidth= getStrokeWidth(size) /2;
		x+= lineWidth;
		
		if (really_draw)
		{
			paint.setStrokeWidth(getStrokeWidth(size));
			// The bars sit a quarter and three quarters of the size above the baseline.
			float up= y - size/4;
			canvas.drawLine(x + 0, up, x + size, up, paint);
			float dw= y - 3*size/4;
			canvas.drawLine(x + 0, dw, x + size, dw, paint);
		}
		
		return x + lineWidth + size;
	}
	private float getStrokeWidth(float size)
	{
		return size / 5.0f;
	}

	public static void resetSizeSettings()
	{
	}

}
