/*
 * Six named format choices for time values, with no behavior of their own.
 */
package com.branedor.android.timecalc;

public enum TimeFormat {
	FORCED_SEMICOLUMN,
	SEMICOLUMN, 
	HR_MIN_SEC, 
	SECONDS, 
	MINUTES, 
	HOURS 
}
