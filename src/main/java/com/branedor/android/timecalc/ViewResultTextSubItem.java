/*
 * Plain text item whose label is a character or a string; addChar appends characters one at a time
 * so the splitter can build a run of ordinary characters.
 */
package com.branedor.android.timecalc;

class ViewResultTextSubItem extends ViewResultSubItem {

	public static void resetSizeSettings() {
	}
	
	public ViewResultTextSubItem(StringType p_s_type) {
		super(p_s_type);
		mTxt = "";
	}
	
	public ViewResultTextSubItem (StringType p_s_type, char c) {
		super(p_s_type);
		mTxt = Character.toString(c);
	}
	
	public ViewResultTextSubItem (StringType p_s_type, String s) {
		super(p_s_type);
		mTxt = s;
	}
	
	public void addChar (char c) {
		mTxt += c;
	}
}
