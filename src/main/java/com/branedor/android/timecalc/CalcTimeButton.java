/*
 * Key drawn with CalcButton's standard rendering; only the unpressed background is set, to light
 * blue.
 */
package com.branedor.android.timecalc;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class CalcTimeButton extends CalcButton {

	public CalcTimeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public CalcTimeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CalcTimeButton(Context context) {
		super(context);
	}

	@Override
	protected int getBgColor() {
		return Color.rgb(150,150, 255);
	}
}
