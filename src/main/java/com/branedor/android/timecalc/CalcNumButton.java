/*
 * Key drawn with CalcButton's standard rendering; only the unpressed background is set, to light
 * gray.
 */
package com.branedor.android.timecalc;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class CalcNumButton extends CalcButton {

	public CalcNumButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public CalcNumButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CalcNumButton(Context context) {
		super(context);
	}
	
	@Override
	protected int getBgColor() {
		return Color.rgb(180,180, 180);
	}
}
