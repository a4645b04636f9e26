/*
 * Turns an encoded calculator string into a sequence of drawable pieces and draws them left to
 * right on a Canvas. drawString either wraps the whole string in one text item (for errors) or
 * passes it to splitString, which uses addCharToTextItem to group ordinary characters into text
 * runs and turns each special code character into its own item via generateCodeItem. Each item's
 * draw returns the x position where the next item starts, so the pieces line up horizontally.
 * Passing doDraw false runs the same path only to measure the total width.
 */
package com.branedor.android.timecalc;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ViewResultSubItem {
	/**
	 * Kind of text an item shows; getDefaultColor uses it to choose the paint color.
	 */
	public enum StringType {DEFAULT, RESULT, OPERATOR, TIME, NUMBER, BLOCK, EDITED_BLOCK, HMS, HMS_LONG, AM_PM, ERROR};
	
	/**
	 * ERROR and EDITED_BLOCK share one color, and HMS and HMS_LONG share another; every type not
	 * listed falls through to white.
	 */
	public static int getDefaultColor (StringType p_s_type) {
		switch (p_s_type) {
			case ERROR: 
			case EDITED_BLOCK: return Color.rgb(181, 32, 33);
			case RESULT: return Color.rgb(24, 134, 24);
			case OPERATOR: return Color.rgb(235, 180, 90);
			case HMS: 
			case HMS_LONG: return Color.rgb(157, 155, 240);
		}
		return Color.WHITE;
	}
		
	/**
	 * Base draw renders and measures exactly this text, so the splitter's text runs grow it one
	 * character at a time.
	 */
	protected String mTxt = "ViewResultSubItem";
	protected StringType mType = StringType.DEFAULT;
	
	public ViewResultSubItem(StringType p_s_type) {
		mType = p_s_type;
	}
	
	/**
	 * Delegates to each subclass's own static reset; the text item's reset does nothing.
	 */
	public static void resetSizeSettings () {
		ViewResultTextSubItem.resetSizeSettings ();
		ViewResultHMSSubItem.resetSizeSettings ();
		ViewResultAmPmSubItem.resetSizeSettings ();
		ViewResultOperatorSubItem.resetSizeSettings ();
	}
	
	/**
	 * Returns the x coordinate just past the last piece, so with doDraw false it works as a width
	 * measurement; drawing still changes the paint's color.
	 */
	public static float drawString (String p_s, StringType p_s_type, Canvas p_c, Paint p_p, float p_f_x, final float p_f_y, boolean doDraw) {
		float f_xPos = p_f_x;
		List<ViewResultSubItem> finalList;

		// Error text is never split, so code characters inside an error message show up literally
		// in one text item.
		if (p_s_type == StringType.ERROR) {
			finalList = new LinkedList<ViewResultSubItem> ();
			finalList.add(new ViewResultTextSubItem(p_s_type, p_s));
		} else {
			finalList = splitString (p_s, p_s_type);
		}
		
		Iterator<ViewResultSubItem> it = finalList.iterator();
		
		// Each draw starts at the x position returned by the previous one, so the list order is
		// the left-to-right drawing order.
		while (it.hasNext()) {
			f_xPos = it.next ().draw(p_c, p_p, f_xPos, p_f_y, doDraw);
		}

		return f_xPos;
	}
	
	/**
	 * current_subItem holds the text run being built; it is null whenever the last character
	 * produced a standalone code item.
	 */
	private static List<ViewResultSubItem> splitString (String p_s, StringType p_s_type) {
		List<ViewResultSubItem> list = new LinkedList<ViewResultSubItem>();
		ViewResultTextSubItem current_subItem = null; 
		char [] text = p_s.toCharArray();
		
		for (int i=0; i<text.length; i++) {
			current_subItem = addCharToTextItem (p_s_type,  text[i], current_subItem, list);
		}
		
		// add the pending text item, if any
		if (current_subItem != null) {
			list.add(current_subItem);
		}
		
		return list;
	}

	/**
	 * Returns the pending text run after this character is handled: the same run extended, a new
	 * run, or null after a code item was added. Example: two plain characters, then the plus code,
	 * then one plain character gives a text item with two characters, an operator item and a
	 * one-character text item.
	 */
	private static ViewResultTextSubItem addCharToTextItem (StringType type, char c, ViewResultTextSubItem current_subItem, List<ViewResultSubItem> p_list_subItems) {
		switch (c) {
			// Parentheses end the current run, because the pending text has to go into the list
			// before the code item to keep the order.
			case Tags.CODE_PARENTHESIS_OPEN: 
				{
					if (current_subItem != null) p_list_subItems.add(current_subItem);
					p_list_subItems.add(generateCodeItem (type, c));
					return null;
				}
			case Tags.CODE_PARENTHESIS_CLOSE: 
				{
					if (current_subItem != null) p_list_subItems.add(current_subItem);
					p_list_subItems.add(generateCodeItem (type, c));
					return null;
				}
			// Semicolon and dot stay inside the text run as their raw characters, so time values
			// such as hours with a separator remain one item.
			case Tags.CODE_SEMICOLUMN :
				{
					if (current_subItem == null) {
						return new ViewResultTextSubItem(type, c);
					} else {
						current_subItem.addChar(c);
						return current_subItem;
					}
				}
			case Tags.CODE_DOT:
				{
					if (current_subItem == null) {
						return new ViewResultTextSubItem(type, c);
					} else {
						current_subItem.addChar(c);
						return current_subItem;
					}
				}
			// Operators, unit codes, am/pm and conversion codes all flush the pending run first,
			// then add their generated item.
			case Tags.CODE_OPERATOR_MINUS:
			case Tags.CODE_OPERATOR_MULTIPLY:
			case Tags.CODE_OPERATOR_PLUS:
			case Tags.CODE_OPERATOR_MODULO:
			case Tags.CODE_OPERATOR_DIVIDE:
			case Tags.CODE_OPERATOR_EQUAL:
				{
					// draw current text then operator
					if (current_subItem != null) p_list_subItems.add(current_subItem);					
					p_list_subItems.add(generateCodeItem (type, c));
					return null;
				}
			case Tags.CODE_H:
			case Tags.CODE_HOURS:
			case Tags.CODE_M:
			case Tags.CODE_MINUTES:
			case Tags.CODE_S:
			case Tags.CODE_SECONDS:
				{
					// draw current text then operator
					if (current_subItem != null) p_list_subItems.add(current_subItem);					
					p_list_subItems.add(generateCodeItem (type, c));
					return null;
				}
			case Tags.CODE_PM:
			case Tags.CODE_AM:
				{
					// draw current text then operator
					if (current_subItem != null) p_list_subItems.add(current_subItem);					
					p_list_subItems.add(generateCodeItem (type, c));
					return null;
				}
			case Tags.CODE_OPERATOR_TO_HOURS:
			case Tags.CODE_OPERATOR_TO_MINUTES:
			case Tags.CODE_OPERATOR_TO_SECONDS:
				{
					// draw current text then operator
					if (current_subItem != null) p_list_subItems.add(current_subItem);					
					p_list_subItems.add(generateCodeItem (type, c));
					return null;
				}
			case Tags.CODE_OPERATOR_TO_HMS:
				{
					// draw current text then operator
					if (current_subItem != null) p_list_subItems.add(current_subItem);					
					p_list_subItems.add(generateCodeItem (type, c));
					return null;
				}
		}
		
		// Any other character starts a new run or is appended to the current one.
		if (current_subItem == null) {
			return new ViewResultTextSubItem(type, c);
		} else {
			current_subItem.addChar(c);
			return current_subItem;
		}
	}

	/**
	 * Each code gets its label from TimeCalcEngine.getString, with the literal as the fallback,
	 * and the item class sets how it is drawn. Operator items also keep the code character.
	 */
	private static ViewResultSubItem generateCodeItem(StringType p_s_type, char c) {
		switch (c) {
		case Tags.CODE_SEMICOLUMN:
			return new ViewResultTextSubItem(p_s_type, TimeCalcEngine.getString(R.string.result_semicolumn, ":"));
		case Tags.CODE_DOT:
			return new ViewResultTextSubItem(p_s_type, TimeCalcEngine.getString(R.string.result_dot, "."));
		case Tags.CODE_OPERATOR_MODULO:
			return new ViewResultOperatorSubItem(p_s_type, TimeCalcEngine.getString(R.string.result_modulo_day, "Mod24h="), c);
		case Tags.CODE_OPERATOR_MULTIPLY:
			return new ViewResultOperatorSubItem(p_s_type, TimeCalcEngine.getString(R.string.result_multiply, "*"), c);
		case Tags.CODE_OPERATOR_DIVIDE:
			return new ViewResultOperatorSubItem(p_s_type, TimeCalcEngine.getString(R.string.result_divide, "/"), c);
		case Tags.CODE_OPERATOR_MINUS:
			return new ViewResultOperatorSubItem(p_s_type, TimeCalcEngine.getString(R.string.result_minus, "-"), c);
		case Tags.CODE_OPERATOR_PLUS:
			return new ViewResultOperatorSubItem(p_s_type, TimeCalcEngine.getString(R.string.result_plus, "+"), c);
		case Tags.CODE_OPERATOR_EQUAL:
			return new ViewResultOperatorSubItem(p_s_type, TimeCalcEngine.getString(R.string.result_equal, "="), c);
		case Tags.CODE_H:
			return new ViewResultHMSSubItem(p_s_type, TimeCalcEngine.getString(R.string.result_h, "h"));
		case Tags.CODE_HOURS:
			return new ViewResultHMSSubItem(p_s_type, TimeCalcEngine.getString(R.string.result_hours, "hours"));
		case Tags.CODE_M:
			return new ViewResultHMSSubItem(p_s_type, TimeCalcEngine.getString(R.string.result_m, "m"));
		case Tags.CODE_MINUTES:
			return new ViewResultHMSSubItem(p_s_type, TimeCalcEngine.getString(R.string.result_minutes, "minutes"));
		case Tags.CODE_S:
			return new ViewResultHMSSubItem(p_s_type, TimeCalcEngine.getString(R.string.result_s, "s"));
		case Tags.CODE_SECONDS:
			return new ViewResultHMSSubItem(p_s_type, TimeCalcEngine.getString(R.string.result_seconds, "seconds"));
		case Tags.CODE_AM:
			return new ViewResultAmPmSubItem(p_s_type, TimeCalcEngine.getString(R.string.result_am, "am"));
		case Tags.CODE_PM:
			return new ViewResultAmPmSubItem(p_s_type, TimeCalcEngine.getString(R.string.result_pm, "pm"));
		case Tags.CODE_OPERATOR_TO_HOURS:
			return new ViewResultOperatorSubItem(p_s_type, TimeCalcEngine.getString(R.string.result_to_hours, "-h->"), c);
		case Tags.CODE_OPERATOR_TO_MINUTES:
			return new ViewResultOperatorSubItem(p_s_type, TimeCalcEngine.getString(R.string.result_to_minutes, "-m->"), c);
		case Tags.CODE_OPERATOR_TO_SECONDS:
			return new ViewResultOperatorSubItem(p_s_type, TimeCalcEngine.getString(R.string.result_to_seconds, "-s->"), c);
		case Tags.CODE_OPERATOR_TO_HMS:
			return new ViewResultOperatorSubItem(p_s_type, TimeCalcEngine.getString(R.string.result_to_hms, "-hsm->"), c);
		case Tags.CODE_PARENTHESIS_OPEN:
			return new ViewResultTextSubItem (p_s_type, TimeCalcEngine.getString(R.string.result_open_parenthesis, "("));
		case Tags.CODE_PARENTHESIS_CLOSE:
			return new ViewResultTextSubItem (p_s_type, TimeCalcEngine.getString(R.string.result_close_parenthesis, ")"));
		// Unrecognized characters become a one-character text item.
		default:
			return new ViewResultTextSubItem(p_s_type, c);
		}
	}

		

	public float draw (Canvas p_c, Paint p_p, float p_f_x, final float p_f_y, boolean b_doDraw) {
		// The color is set on the shared Paint before measuring, so the caller's paint keeps the
		// last item's color.
		p_p.setColor(getColor(mType));
		
		// A null canvas still allows measuring, so width can be computed without a drawing
		// surface.
		if (b_doDraw && p_c != null) {
				p_c.drawText(mTxt, p_f_x, p_f_y, p_p);
		}
		
		// The advance is the measured width of the text with the current paint settings.
		return p_f_x + p_p.measureText(mTxt);
	}
	
	/**
	 * An item created as RESULT keeps the result color whatever type is passed; other items take
	 * the color of the passed type.
	 */
	public int getColor (StringType p_s_type) {
		if (mType == StringType.RESULT)
			return ViewResultSubItem.getDefaultColor(mType);
		else 
			return ViewResultSubItem.getDefaultColor(p_s_type);
	}

}
