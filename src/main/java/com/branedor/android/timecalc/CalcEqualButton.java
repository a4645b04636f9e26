/*
 * Equals key that inherits CalcOperatorButton's icon drawing, so "=" becomes two bars, and only
 * changes the background to green.
 */
package com.branedor.android.timecalc;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class CalcEqualButton extends CalcOperatorButton {

	public CalcEqualButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public CalcEqualButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CalcEqualButton(Context context) {
		super(context);
	}

	@Override
	protected int getBgColor() {
		return Color.rgb(50, 255, 50);
	}
}
