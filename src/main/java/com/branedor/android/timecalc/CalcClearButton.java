/*
 * Clear key that keeps all of CalcButton's drawing and only sets a red unpressed background.
 */
package com.branedor.android.timecalc;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class CalcClearButton extends CalcButton {

	public CalcClearButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public CalcClearButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CalcClearButton(Context context) {
		super(context);
	}

	@Override
	protected int getBgColor() {
		return Color.rgb(255, 50, 50);
	}
}
