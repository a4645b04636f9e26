/*
 * Operator keys. The label drawing is replaced so that "+", "-", "/", "*" and "=" become
 * line-and-dot icons centered in the view; any other label falls back to CalcButton's text and
 * glyph drawing. Icon half-size is a sixth of the smaller view side, and the stroke width derives
 * from it, so icons scale with the key. The unpressed background is orange.
 */
package com.branedor.android.timecalc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public class CalcOperatorButton extends CalcButton {

	public CalcOperatorButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public CalcOperatorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CalcOperatorButton(Context context) {
		super(context);
	}

	@Override
	protected int getBgColor() {
		return Color.rgb(255, 200,100);
	}

	@Override
	protected void drawText(Canvas c) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		// Stroke width scales with the icon, so lines thicken on larger keys.
		p.setStrokeWidth(getStrokeWidth());
		
		if (!isEnabled())
			p.setColor(getTextDisableColor());
		else
			p.setColor(getTextColor());
		
		
		if (getText().equals("+")) {
			drawPlus(c, p);
		} else if (getText().equals("-")) {
			drawMinus(c, p);
		} else if (getText().equals("/")) {
			drawDivide(c, p);
		} else if (getText().equals("*")) {
			drawMultiply(c, p);
		} else if (getText().equals("=")) {
			drawEqual(c, p);
		} else {
			super.drawText(c);
		}
	}

	/**
	 * Returns min(width, height)/6, the icon's half-extent from center. A 120×90 key gives 90/3/2
	 * = 15.
	 */
	private float getIconWidth() {
		float w = getWidth()/3.f;
		float h = getHeight()/3.f;
		if (w<h)
			return w/2;
		return h/2;
	}
	
	/**
	 * Stroke is 40% of the icon half-size: 15 gives 6.
	 */
	private float getStrokeWidth() {
		return getIconWidth()/2.5f;
	}
	
	private void drawPlus(Canvas c, Paint p) {
		float width = getIconWidth();
		
		// -
		c.drawLine(this.getWidth()/2 - width, this.getHeight()/2, getWidth()/2 + width, this.getHeight()/2, p);
		// |
		c.drawLine(this.getWidth()/2, getHeight()/2 - width, getWidth()/2, getHeight()/2 + width, p);
	}
	
	private void drawMinus(Canvas c, Paint p) {
		float width = getIconWidth();
		
		// -
		c.drawLine(this.getWidth()/2 - width, this.getHeight()/2, getWidth()/2 + width, this.getHeight()/2, p);
	}

	private void drawDivide(Canvas c, Paint p) {
		float width = getIconWidth();
		
		// -
		c.drawLine(this.getWidth()/2 - width, this.getHeight()/2, getWidth()/2 + width, this.getHeight()/2, p);
		// . .
		c.drawCircle(this.getWidth()/2, this.getHeight()/2 - width, getStrokeWidth()/2, p);
		// Dot radius is half the stroke width, so the dots are as thick as the bar, and they sit
		// one icon width above and below it.
		c.drawCircle(this.getWidth()/2, this.getHeight()/2 + width, getStrokeWidth()/2, p);
	}
	
	private void drawMultiply(Canvas c, Paint p) {
		float width = getIconWidth();
		
		// /
		c.drawLine(this.getWidth()/2 - width, this.getHeight()/2 + width, getWidth()/2 + width, this.getHeight()/2 - width, p);
		// \
		c.drawLine(this.getWidth()/2 - width, this.getHeight()/2 - width, getWidth()/2 + width, this.getHeight()/2 + width, p);
	}

	private void drawEqual(Canvas c, Paint p) {
		float width = getIconWidth();
		
		// =
		c.drawLine(this.getWidth()/2 - width, this.getHeight()/2 - width/2, getWidth()/2 + width, this.getHeight()/2 - width/2, p);
		// The two bars sit half an icon width above and below center, one full icon width apart.
		c.drawLine(this.getWidth()/2 - width, this.getHeight()/2 + width/2, getWidth()/2 + width, this.getHeight()/2 + width/2, p);
	}
}
