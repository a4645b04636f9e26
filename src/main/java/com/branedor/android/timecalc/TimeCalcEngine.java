/*
 * Turns calculator key presses into a tree of token blocks and evaluates it when a result operator
 * is entered. onKeyClicked sends each key id to a helper that either appends characters to the
 * text buffer of the number or time being typed, or flushes that buffer into the current
 * TokenInputBlock and adds an operator. A parenthesis opens a nested block, and closing it makes
 * an outer block current again. A result operator evaluates the top block and holds the result as
 * the pending input; the next input starts a fresh top block, first moving the finished one into a
 * bounded history if it contains an equal operator. The is...Enabled methods read the same state
 * to tell the UI which keys are allowed, and the copy methods render the history, the operation or
 * the result as plain text for the clipboard.
 */
package com.branedor.android.timecalc;

import android.content.Context;
import android.text.ClipboardManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class TimeCalcEngine {
	public static final String TAG = "TimeCalcEngine";

	/**
	 * Key ids for onKeyClicked. Digit ids equal their digit value, which onKeyClicked relies on
	 * when it formats the id as the character to append.
	 */
	public static final int TCE_0 = 0;
	public static final int TCE_1 = 1;
	public static final int TCE_2 = 2;
	public static final int TCE_3 = 3;
	public static final int TCE_4 = 4;
	public static final int TCE_5 = 5;
	public static final int TCE_6 = 6;
	public static final int TCE_7 = 7;
	public static final int TCE_8 = 8;
	public static final int TCE_9 = 9;
	public static final int TCE_CLEAR = 20;
	public static final int TCE_BACKSPACE = 21;
	public static final int TCE_NUMBER_SEPARATOR = 22;
	public static final int TCE_PARENTHESIS = 24;
	/**
	 * Operator ids map to TokenOperator values through getOperator. TCE_OP_NONE has no mapping
	 * there and is named only by getBtnName.
	 */
	public static final int TCE_OP_NONE = 100;
	public static final int TCE_OP_PLUS = 101;
	public static final int TCE_OP_MINUS = 102;
	public static final int TCE_OP_DIVIDE = 103;
	public static final int TCE_OP_MULTIPLY = 104;
	public static final int TCE_OP_EQUAL = 106;
	public static final int TCE_OP_MODULO_DAY = 107;
	public static final int TCE_OP_TO_HOURS = 108;
	public static final int TCE_OP_TO_MINUTES = 109;
	public static final int TCE_OP_TO_SECONDS = 110;
	public static final int TCE_OP_TO_HMS = 111;
	/**
	 * Hours, minutes, seconds and separator ids append characters to the buffer. AM, PM and
	 * ABSOLUTE set the 12-hour mode, and NOW inserts the current time.
	 */
	public static final int TCE_TIME_HOURS = 151;
	public static final int TCE_TIME_MINUTES = 152;
	public static final int TCE_TIME_SECONDS = 153;
	public static final int TCE_TIME_SEPARATOR = 154;
	public static final int TCE_TIME_AM = 155;
	public static final int TCE_TIME_PM = 156;
	public static final int TCE_TIME_ABSOLUTE = 157;
	public static final int TCE_TIME_NOW = 158;

	/**
	 * Static, so getString can resolve resources without an engine instance. It is shared by all
	 * engines, and the activity most recently passed to setActivity is the one used, also for the
	 * clipboard service.
	 */
	private static TimeCalcActivity mActivity = null;
	/**
	 * Set by addChar and addTimeNow and cleared by resetInput. Most checks treat false as "nothing
	 * is being typed", whatever mCurrentInput holds.
	 */
	private boolean mInputValid = false;
	/**
	 * Raw text of the value being typed: digits, '.', ':' and unit letters, with units stored in
	 * uppercase after a dot. It becomes a TokenInput only in flushCurrentInput, or as a throwaway
	 * trial in isInputUSTimeCompatible.
	 */
	private String mCurrentInput = "";
	/**
	 * Qualifier passed along with the buffer when it is turned into a TokenInput. resetInput
	 * returns it to ABSOLUTE.
	 */
	private USTimeMode mUSTimeMode = USTimeMode.ABSOLUTE;
	
	/**
	 * Text for the input line. It usually mirrors mCurrentInput, but it is "0" after clear and
	 * holds the result text after a result operator.
	 */
	private String mDisplayInput = "";
	/**
	 * Root of the expression being built. mCurrentBlock is either this block or a nested one
	 * opened by a parenthesis, and isInSubBlock compares the two by identity.
	 */
	private TokenInputBlock mTopBlock = null;
	private TokenInputBlock mCurrentBlock = null;
	/**
	 * Value of the last evaluation. While it is set it acts as the pending input:
	 * flushCurrentInput adds it to the block, so a following operator continues from the result.
	 */
	private TokenInput mLastResult = null;
	/**
	 * Set after a result operator. The next input or block start calls createNewTopBlock first, so
	 * the evaluated block stays on screen unchanged until the user continues.
	 */
	private boolean mNeedNewTopBlock = false;
	
	/**
	 * Upper bound enforced in createNewTopBlock: adding the 1001st block drops the oldest.
	 */
	private static final int MAX_HISTORY_SIZE = 1000;
	private Vector<TokenInputBlock> mHistory = new Vector<TokenInputBlock>();

	/**
	 * clear() creates the first top block, so mTopBlock and mCurrentBlock are non-null from here
	 * on. backspace and the block helpers rely on this.
	 */
	public TimeCalcEngine(TimeCalcActivity activity) {
		super();
		setActivity(activity);
		clear();
	}
	
	public void setActivity(TimeCalcActivity activity) {
		mActivity = activity;
	}
	
	/**
	 * Falls back to defaultValue when no activity has been registered.
	 */
	static public String getString(int id, String defaultValue) {
		return (mActivity != null) ? mActivity.getString(id) : defaultValue;
	}
	
	/**
	 * Debug text. Verbose mode adds the raw buffer, the validity flag and the debug forms of the
	 * last result and the top block; the short form gives only the display and the top block text.
	 */
	public String getEngineState(boolean verbose) {
		String state = "";

		if (verbose) {
			state += "  " + "input=" + mCurrentInput;
			state += ", valid=" + mInputValid;
			state += ", display=" + mDisplayInput;			
			state += "\n";
			
			state += "  ";
			if (mLastResult != null) {
				state += "mLastResult=" + mLastResult.toDebugString() + "\n";
			} else {
				state += "mLastResult=null\n";				
			}

			state += "  ";
			if (mTopBlock != null) {
				state += "mTopBlock=" + mTopBlock.toDebugString() + "\n";
			} else {
				state += "mTopBlock=null\n";				
			}
		} else {
			state += "  display=" + mDisplayInput + "\n";
			if (mTopBlock != null) {
				state += "  mTopBlock=" + mTopBlock.toString() + "\n";
			} else {
				state += "  mTopBlock=null\n";				
			}
		}

		return state;
	}
	
	/**
	 * The input line shows the pending result when there is one. Otherwise it shows the typed
	 * display text together with the current AM/PM mode.
	 */
	public ViewResultData getScreenData() {
		ViewResultData data = new ViewResultData();
		data.setHistory(mHistory);
		data.setCurrentOperation(mTopBlock);
		if (mLastResult != null) {
			data.setUserInput(mLastResult);
		} else {
			data.setUserInput(mDisplayInput, mUSTimeMode);
		}
		
		return data;
	}
	
	/**
	 * mTopBlock is nulled before clear so that createNewTopBlock does not push the current block
	 * into the history that was just emptied.
	 */
	public void clearHistory() {
		mHistory.clear();
		mTopBlock = null;
		clear();
	}
	
	/**
	 * Returns null for ids outside the operator list. onKeyClicked calls it only for the listed
	 * operator ids.
	 */
	private TokenOperator getOperator(int tokenId) {
		switch (tokenId) {
		case TCE_OP_PLUS:
			return TokenOperator.OP_ADDITION;
		case TCE_OP_MINUS:
			return TokenOperator.OP_SUBTRACTION;
		case TCE_OP_DIVIDE:
			return TokenOperator.OP_DIVISION;
		case TCE_OP_MULTIPLY:
			return TokenOperator.OP_MULTIPLICATION;
		case TCE_OP_EQUAL:
			return TokenOperator.OP_EQUAL;
		case TCE_OP_MODULO_DAY:
			return TokenOperator.OP_MODULO_DAY;
		case TCE_OP_TO_HOURS:
			return TokenOperator.OP_TO_HOURS;
		case TCE_OP_TO_MINUTES:
			return TokenOperator.OP_TO_MINUTES;
		case TCE_OP_TO_SECONDS:
			return TokenOperator.OP_TO_SECONDS;
		case TCE_OP_TO_HMS:
			return TokenOperator.OP_TO_HMS;
		default:
			return null;
		}
	}
	
	/**
	 * Ids not listed in the switch, including TCE_OP_NONE, do nothing.
	 */
	public void onKeyClicked(int tokenId) {

		switch (tokenId) {
		case TCE_PARENTHESIS:
			addParenthesis();
			break;
			
		case TCE_0:
		case TCE_1:
		case TCE_2:
		case TCE_3:
		case TCE_4:
		case TCE_5:
		case TCE_6:
		case TCE_7:
		case TCE_8:
		case TCE_9:
			// Formatting with Locale.US gives ASCII digits. For example, id 7 becomes "7" and then
			// the char '7'.
			String inputNumber = String.format(Locale.US, "%d", tokenId);
			addChar(inputNumber.charAt(0));
			break;

		case TCE_TIME_HOURS:
			addChar('h');
			break;
		case TCE_TIME_MINUTES:
			addChar('m');
			break;
		case TCE_TIME_SECONDS:
			addChar('s');
			break;

		case TCE_TIME_AM:
			setUSMode(USTimeMode.AM);
			break;
		case TCE_TIME_PM:
			setUSMode(USTimeMode.PM);
			break;
		case TCE_TIME_ABSOLUTE:
			setUSMode(USTimeMode.ABSOLUTE);
			break;
		case TCE_TIME_SEPARATOR:
			addChar(':');
			break;
		case TCE_NUMBER_SEPARATOR:
			addChar('.');
			break;
		case TCE_TIME_NOW:
			addTimeNow();
			break;
			
		case TCE_CLEAR:
			clear();
			break;
		case TCE_BACKSPACE:
			backspace();
			break;

		case TCE_OP_PLUS:
		case TCE_OP_MINUS:
		case TCE_OP_DIVIDE:
		case TCE_OP_MULTIPLY:
		case TCE_OP_EQUAL:
		case TCE_OP_MODULO_DAY:
		case TCE_OP_TO_HOURS:
		case TCE_OP_TO_MINUTES:
		case TCE_OP_TO_SECONDS:
		case TCE_OP_TO_HMS:
			addOperator(getOperator(tokenId));
			break;
		}
	}

	// True when the current operation contains a result marker
	public boolean isFinalResult() {
		if (mTopBlock == null)
			return false;
		// Rebuilds the top block's string for each check. Any one of the six tags (equal, modulo
		// or a conversion) marks the block as finished.
		if ((mTopBlock.toString().contains(Character.toString(Tags.CODE_OPERATOR_EQUAL)))
				||
			(mTopBlock.toString().contains(Character.toString(Tags.CODE_OPERATOR_MODULO)))
				||
			(mTopBlock.toString().contains(Character.toString(Tags.CODE_OPERATOR_TO_HMS)))
			    ||
			(mTopBlock.toString().contains(Character.toString(Tags.CODE_OPERATOR_TO_HOURS)))
			    ||
			(mTopBlock.toString().contains(Character.toString(Tags.CODE_OPERATOR_TO_MINUTES)))
			    ||
			(mTopBlock.toString().contains(Character.toString(Tags.CODE_OPERATOR_TO_SECONDS)))
		   )
			return true;
		return false;
	}

	
	/**
	 * Delegates to the current block and ignores the typed buffer. The conversion checks allow a
	 * conversion only when this returns null, that is, on a lone value.
	 */
	private TokenInput getPrevInput()
	{
		return mCurrentBlock.getLastInput();
	}
	
	/**
	 * Returns the last token only when it is an input. This lets callers tell "ends with an input"
	 * apart from "ends with an operator" or an empty block.
	 */
	private TokenInput getLastTokenIfInput() {
		
		Token token = mCurrentBlock.getLastToken();
		
		if (null == token)
			return null;
		if (!token.isInput())
			return null;
		return token.asInput();
	}
	
	/**
	 * Same as getLastTokenIfInput, but for operators.
	 */
	private TokenOperator getLastTokenIfOperator() {
		
		Token token = mCurrentBlock.getLastToken();
		
		if (null == token)
			return null;
		if (!token.isOperator())
			return null;
		return token.asOperator();
	}
	
	/**
	 * Opening takes precedence over closing, matching addParenthesis. When both are possible the
	 * key opens a new block, and "()" is shown when neither applies.
	 */
	public String getParenthesisString() {
		if (canStartBlock()) {
			return "(";
		}

		if (canEndBlock()) {
			return ")";
		}
		
		return "()";
	}

	/**
	 * Does nothing when the key can neither open nor close a block.
	 */
	private void addParenthesis()
	{
		if (canStartBlock()) {
			startBlock();
			return;
		}

		if (canEndBlock()) {
			endBlock();
			return;
		}
	}
	
	public boolean isParenthesisEnabled() {
		return canStartBlock() || canEndBlock();
	}

	/**
	 * A new block may not directly follow a closed sub-block. Otherwise it is allowed only when a
	 * result is pending or nothing is typed. For example, after typing "12" this returns false, so
	 * the key can only close an open block.
	 */
	private boolean canStartBlock() {
		
		TokenInput input = getLastTokenIfInput();
		if (   null != input
			 && input.isBlock()
			 && input.asBlock().isClosed()) {
				return false;
		}
		
		if (null != mLastResult)
			return true;
		
		if (  !mInputValid
			||(mCurrentInput == ""))
			return true;
		
		return false;
	}
	
	private boolean canEndBlock() {
		return isInSubBlock();
	}

	/**
	 * Removes the "0" placeholder that clear leaves on the display. The current block is passed to
	 * the new block's constructor, and endBlock later uses close() to find the block to continue
	 * in.
	 */
	private void startBlock() {
		if (!canStartBlock())
			return;

		if (!mInputValid && null == mLastResult) {
			if (mDisplayInput == "0") {
				mDisplayInput = "";
			}
		}
		
		if (mNeedNewTopBlock)
			createNewTopBlock();
		
		mCurrentBlock = new TokenInputBlock(mCurrentBlock);
	}

	/**
	 * The typed value is flushed first so that it lands inside the sub-block before the block is
	 * closed.
	 */
	private void endBlock() {
		if (!isInSubBlock())
			return;
	
		flushCurrentInput();
		mCurrentBlock = mCurrentBlock.close();	
	}

	private boolean isInSubBlock() {
		return (mCurrentBlock != mTopBlock);
	}

	private boolean isInputAFloat()
	{
		return mCurrentInput.contains(Character.toString(Tags.CODE_DOT));
	}
	
	private boolean isInputATime()
	{
		return isInputASemicolumnTime() || isInputALetterTime();
	}
	
	/**
	 * Any ':' counts here. isTimeSeparatorEnabled is the method that limits how many separators
	 * may be typed.
	 */
	private boolean isInputASemicolumnTime()
	{
	    if (!mInputValid)
	    	return false;
	    
	    int count = countStringInInput(':');
	    if (count >= 1)
	    	return true;
	    
	    return false;
	}
	
	/**
	 * True when the buffer contains any of the six unit tags, lower or upper case.
	 */
	private boolean isInputALetterTime()
	{
	    if (!mInputValid)
	    	return false;
	    
	    if (   mCurrentInput.contains(Character.toString(Tags.CODE_H))
	    	|| mCurrentInput.contains(Character.toString(Tags.CODE_M))
            || mCurrentInput.contains(Character.toString(Tags.CODE_S))
            || mCurrentInput.contains(Character.toString(Tags.CODE_HOURS))
            || mCurrentInput.contains(Character.toString(Tags.CODE_MINUTES))
            || mCurrentInput.contains(Character.toString(Tags.CODE_SECONDS)))
	    	return true;
	    
	    return false;
	}

	/**
	 * A dot together with a unit tag, such as "1.5H", which addChar builds from the keys 1, dot, 5
	 * and h.
	 */
	private boolean isInputAFloatTime()
	{
	    if (!mInputValid)
	    	return false;
	    
	    if (   mCurrentInput.contains(Character.toString(Tags.CODE_DOT))
	        && isInputALetterTime())
	    	return true;
	    
	    return false;
	}
	
	/**
	 * Parses the buffer in ABSOLUTE mode as a trial, without changing any state. Float times are
	 * rejected before parsing.
	 */
	private boolean isInputUSTimeCompatible() {
		
		if (!mInputValid)
			return false;
		
		if (!isInputATime())
			return false;
		if (isInputAFloatTime())
			return false;
		
		TokenInput input = TokenInput.createInput(mCurrentInput, USTimeMode.ABSOLUTE, TimeCalcActivity.isTimeSeparatorMMSS());
		if (!input.isTime())
			return false;
		
		return input.asTime().isUSTimeCompatible();
	}
	
	/**
	 * The dot is allowed once, and never inside a ':' or unit-letter time.
	 */
	public boolean isNumberSeparatorEnabled() {
		if (isInputAFloat())
			return false;
		
		return (!isInputASemicolumnTime() && !isInputALetterTime());
	}
	
	/**
	 * Shared by the time unit and separator keys. When the block ends with an operator, that
	 * operator decides, given the previous input, whether a time may be its right operand.
	 */
	private boolean isTimeEnabled() {
		if (null != mLastResult)
			return false;

		if (!mInputValid)
			return false;

		if (isInputAFloatTime()) {
			return false;
		}

		if (getLastTokenIfOperator() != null) {
			TokenInput prevInput = getPrevInput();

			if (null == prevInput && mInputValid) {
				TokenInput.createInput(mCurrentInput, mUSTimeMode, TimeCalcActivity.isTimeSeparatorMMSS());
			}

			if (getLastTokenIfOperator().isSupportedIfRightIsTime(prevInput)) {
				return true;
			} else {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * In MMSS format a value may hold two separators, as in "1:30:00"; otherwise only one, so
	 * after "1:30" no further ':' is accepted.
	 */
	public boolean isTimeSeparatorEnabled() { 
		
		if (isInputALetterTime())
			return false;
		if (isInputAFloat())
			return false;
		
		if (TimeCalcActivity.isTimeSeparatorMMSS()) {
			if (countStringInInput(':') >= 2)
				return false;
		} else {
			if (countStringInInput(':') >= 1)
				return false;
		}
		
		return isTimeEnabled();
	}
	
	/**
	 * Hours must come first, so this key is disabled once the buffer holds a ':' or an h, m or s
	 * tag.
	 */
	public boolean isTimeHourEnabled() {
		if (   isInputASemicolumnTime()
		    || mCurrentInput.contains(Character.toString(Tags.CODE_H))
		    || mCurrentInput.contains(Character.toString(Tags.CODE_M))
			|| mCurrentInput.contains(Character.toString(Tags.CODE_S))) {
			return false;
		}
		return isTimeEnabled();
	}

	/**
	 * Minutes may still follow hours, but not minutes or seconds.
	 */
	public boolean isTimeMinuteEnabled() {
		if (   isInputASemicolumnTime()
		    || mCurrentInput.contains(Character.toString(Tags.CODE_M))
			|| mCurrentInput.contains(Character.toString(Tags.CODE_S))) {
			return false;
		}
		return isTimeEnabled();
	}
	
	/**
	 * Seconds are blocked only by a ':' or an existing seconds tag.
	 */
	public boolean isTimeSecondEnabled() {
		if (isInputASemicolumnTime()
			||mCurrentInput.contains(Character.toString(Tags.CODE_S))) {
			return false;
		}
		return isTimeEnabled();		
	}
	
	private void setUSMode(USTimeMode mode) {
		mUSTimeMode = mode;
	}
	
	public boolean isUSModeEnabled() {
		if (null != mLastResult)
			return false;

		if (!isInputUSTimeCompatible())
			return false;
		
		return true;
	}
	
	/**
	 * Reports the mode after this one in the cycle ABSOLUTE, AM, PM and back to ABSOLUTE. It does
	 * not change the mode.
	 */
	public USTimeMode getNextUSMode() {		
		switch (mUSTimeMode) {
		case ABSOLUTE:
			return USTimeMode.AM;
		case AM:
			return USTimeMode.PM;
		case PM:
			break;
		}
			
		return USTimeMode.ABSOLUTE;
	}
	
	/**
	 * For a pending result, allowed for any time that is not already seconds-only. For typed
	 * input, it needs a lone time in the block that is not already plain seconds. For example,
	 * "90s" has its first 's' as the last character and no h or m tag, so it is refused.
	 */
	public boolean isConvertTimeToSecondsEnabled() {
		
		if (null != mLastResult) {
			
			if (!mLastResult.isTime())
				return false;
				
			if (mLastResult.asTime().isSecondsOnlyTime())
				return false;
			
			return true;
		}

		if (getPrevInput() != null)
			return false;

		if (!isInputATime())
			return false;

		if (mCurrentInput.contains(Character.toString(Tags.CODE_SECONDS)))
			return false;
	
		if (   (mCurrentInput.indexOf('s') == (mCurrentInput.length() - 1))
		    && !mCurrentInput.contains(Character.toString(Tags.CODE_H))
		    && !mCurrentInput.contains(Character.toString(Tags.CODE_M)))
			return false;
		
		return true;
	}
	
	/**
	 * Same pattern as the seconds check, applied to minutes. For example, a lone "45m" is refused.
	 */
	public boolean isConvertTimeToMinutesEnabled() {
		if (null != mLastResult) {
			
			if (!mLastResult.isTime())
				return false;
				
			if (mLastResult.asTime().isMinutesOnlyTime())
				return false;
			
			return true;
		}

		if (getPrevInput() != null)
			return false;

		if (!isInputATime())
			return false;

		if (mCurrentInput.contains(Character.toString(Tags.CODE_MINUTES)))
			return false;
		
		if (   (mCurrentInput.indexOf('m') == (mCurrentInput.length() - 1))
		    && !mCurrentInput.contains(Character.toString(Tags.CODE_H))
		    && !mCurrentInput.contains(Character.toString(Tags.CODE_S)))
			return false;
		
		return true;
	}
	
	/**
	 * Same pattern applied to hours. For example, a lone "3h" is refused.
	 */
	public boolean isConvertTimeToHoursEnabled() {
		
		if (null != mLastResult) {
			
			if (!mLastResult.isTime())
				return false;
				
			if (mLastResult.asTime().isHoursOnlyTime())
				return false;
			
			return true;
		}

		if (getPrevInput() != null)
			return false;

		if (!isInputATime())
			return false;

		if (mCurrentInput.contains(Character.toString(Tags.CODE_HOURS)))
			return false;

		if (   (mCurrentInput.indexOf('h') == (mCurrentInput.length() - 1))
		    && !mCurrentInput.contains(Character.toString(Tags.CODE_M))
			&& !mCurrentInput.contains(Character.toString(Tags.CODE_S)))
			return false;

		return true;
	}
	
	/**
	 * A pending result qualifies unless it is already a regular time. Typed input only needs to be
	 * a lone time.
	 */
	public boolean isConvertTimeToHMSEnabled() {
		
		if (null != mLastResult) {
			
			if (!mLastResult.isTime())
				return false;
				
			if (mLastResult.asTime().isRegularTime())
				return false;
			
			return true;
		}

		if (getPrevInput() != null)
			return false;

		if (!isInputATime())
			return false;

		return true;
	}
	
	public boolean isTimeNowEnabled() {
		return mCurrentInput.isEmpty();	
	}
	
	/**
	 * Any pending time result qualifies, or a lone typed time.
	 */
	public boolean isTimeModuloEnabled() {
		
		if (null != mLastResult) {
			
			if (!mLastResult.isTime())
				return false;
			
			return true;
		}

		if (getPrevInput() != null)
			return false;

		if (!isInputATime())
			return false;

		return true;
	}
	
	/**
	 * Clears the buffer, the pending result and the new-block flag, but leaves the blocks and the
	 * history. The display becomes empty, not "0".
	 */
	private void resetInput() {
		mInputValid = false;
		mUSTimeMode = USTimeMode.ABSOLUTE;
		mCurrentInput = "";
		mDisplayInput = "";
		mLastResult = null;
		mNeedNewTopBlock = false;
	}
	
	/**
	 * Also drops any open sub-block, because mCurrentBlock is reset to the new top block. A top
	 * block that contains an equal operator is kept in history by createNewTopBlock.
	 */
	private void clear() {
		resetInput();
		mDisplayInput = "0";
		mUSTimeMode = USTimeMode.ABSOLUTE;
		createNewTopBlock();
	}
	
	/**
	 * When the top block is finished or empty, this only trims the buffer and resets everything
	 * once a single character or less is left. When a result is pending, it discards the result.
	 * Otherwise it trims the buffer, empties it, or pops the last token and loads it back for
	 * editing.
	 */
	private void backspace() {

		if (mNeedNewTopBlock || mTopBlock.isEmpty()) {
			if (mInputValid && mCurrentInput.length() >= 2) {
				mCurrentInput = mCurrentInput.substring(0, mCurrentInput.length() - 1);
				mDisplayInput = mCurrentInput;
				// The AM/PM mode is kept only when the 12-hour format is on and the separator key
				// is disabled for the trimmed text; otherwise it returns to ABSOLUTE.
				if (!isTimeSeparatorEnabled() && TimeCalcActivity.is12HoursTimeFormat()) {
					// Nothing to change : still valid
				} else {
					setUSMode(USTimeMode.ABSOLUTE);
				}
			} else {
				clear();
			}
		} else {
			if (null != mLastResult) {
				mLastResult = null;
				mDisplayInput = "";
				mUSTimeMode = USTimeMode.ABSOLUTE;
			} else {
				if (mInputValid && mCurrentInput.length() >= 2) {
					
					mCurrentInput = mCurrentInput.substring(0, mCurrentInput.length() - 1);
					mDisplayInput = mCurrentInput;
					if (!isTimeSeparatorEnabled() && TimeCalcActivity.is12HoursTimeFormat()) {
						// Nothing to change : still valid
					} else {
						setUSMode(USTimeMode.ABSOLUTE);
					}
				} else if (mInputValid && mCurrentInput.length() == 1) {
					mDisplayInput = "";
					mCurrentInput = "";
					mUSTimeMode = USTimeMode.ABSOLUTE;
					mInputValid = false;					
				} else {
					
					// With nothing typed, the popper removes the last token from the block tree.
					// Its currentBlock tells which block editing continues in, which may be a
					// reopened sub-block.
					resetInput();
					
					TokenInputBlock.LastTokenPopper popper = mCurrentBlock.new LastTokenPopper(mCurrentBlock);
					popper.pop();
					Token editedToken = popper.editedToken;
					mCurrentBlock = popper.currentBlock;
					
					if ((null != editedToken) && editedToken.isInput()) {
	
						TokenInput editedInput = editedToken.asInput();
						
						// A hidden sign placeholder was popped. Setting a one-character buffer and
						// recursing reuses the normal erase path: it empties the buffer, or calls
						// clear() when the top block is now empty.
						if (editedInput.isHidden()) {
							mCurrentInput = "0";
							mInputValid = true;
							mDisplayInput = "";
							backspace();
						} else if (   editedInput.isTime()
							    ||editedInput.isNumber()) {
							// The popped value becomes the editable buffer again. An 'a' or 'p' in
							// its text restores AM or PM in 12-hour mode, and then the AM and PM
							// tags are stripped so the buffer holds only the time.
							mCurrentInput = editedInput.toString();
							setUSMode(USTimeMode.ABSOLUTE);
							if (!isTimeSeparatorEnabled() && TimeCalcActivity.is12HoursTimeFormat()) {
								if (mCurrentInput.indexOf('a') >= 0)
									setUSMode(USTimeMode.AM);
								else if (mCurrentInput.indexOf('p') >= 0)
									setUSMode(USTimeMode.PM);
							}
							mCurrentInput = mCurrentInput.replace(String.valueOf(Tags.CODE_AM), "");
							mCurrentInput = mCurrentInput.replace(String.valueOf(Tags.CODE_PM), "");
							mInputValid = true;
							mDisplayInput = mCurrentInput;
						}
					} else if ((null != editedToken) && editedToken.isOperator()) {		
						// nothing to do for the moment
					} else {
						// Resets fully only when the whole expression is now empty at top level.
						if (mCurrentBlock.isEmpty() && (mCurrentBlock == mTopBlock)) {
							clear();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Digits are refused after a float time, and after a buffer whose first 's' is its last
	 * character, as in "30s".
	 */
	public boolean isNumEnabled() {
		if (isInputAFloatTime())
			return false;	
		
		if (null != mLastResult)
			return true;
		
		if (!mInputValid)
			return true;

		if (mCurrentInput.indexOf('s') == (mCurrentInput.length() - 1))
			return false;

		return true;
	}
	
	/**
	 * Only blocks that contain an equal operator are archived, and the oldest is removed once
	 * there are more than 1000.
	 */
	private void createNewTopBlock() {
		mNeedNewTopBlock = false;
		if ((null != mTopBlock) && mTopBlock.containsEqualOperator()) {
			mHistory.add(mTopBlock);
			if (mHistory.size() > MAX_HISTORY_SIZE)
				mHistory.remove(0);
		}
		mTopBlock = new TokenInputBlock();
		mCurrentBlock = mTopBlock;
	}
	
	/**
	 * Called before any new input, so a finished expression is replaced only when the user
	 * continues.
	 */
	private void checkNewInput() {
		if (mNeedNewTopBlock)
			createNewTopBlock();
	}
	
	/**
	 * Formats the current time with ':', ';' and ',' as markers and then swaps them for h, m and
	 * s. For example, 24-hour "14:05;" becomes "14h05m", and 12-hour "2:05;PM" becomes "2h05mPM",
	 * which sets PM and is stripped to "2h05m".
	 */
	private void addTimeNow() {
		if (mCurrentInput.isEmpty() == false)
			return;
		mLastResult = null;
		checkNewInput();
		
		Date date = new Date();
		String timeFormatConfiguration = "H:mm;";
		final SimpleDateFormat dateFormat;
		if (TimeCalcActivity.is12HoursTimeFormat()) {
			timeFormatConfiguration = "h:mm;a";
			if (TimeCalcActivity.isTimeSeparatorMMSS())
				timeFormatConfiguration = "h:mm;ss,a";
			dateFormat = new SimpleDateFormat(timeFormatConfiguration, Locale.US);
		} else {
			timeFormatConfiguration = "H:mm;";
			if (TimeCalcActivity.isTimeSeparatorMMSS())
				timeFormatConfiguration = "H:mm;ss,";
			dateFormat = new SimpleDateFormat(timeFormatConfiguration, Locale.US);
		}
		String timeNow = dateFormat.format(date);
		timeNow = timeNow.replace(':', 'h');
		timeNow = timeNow.replace(';', 'm');
		timeNow = timeNow.replace(',', 's');
		if (timeNow.indexOf("AM") >= 0)
			setUSMode(USTimeMode.AM);
		else if (timeNow.indexOf("PM") >= 0)
			setUSMode(USTimeMode.PM);
		else
			setUSMode(USTimeMode.ABSOLUTE);
		timeNow = timeNow.replace("AM", "");
		timeNow = timeNow.replace("PM", "");
		mCurrentInput += timeNow;
		mDisplayInput = mCurrentInput;
		mInputValid = true;
	}
	
	/**
	 * With nothing typed, a leading dot, ':' or unit letter gets a "0" prefix, so ':' alone gives
	 * "0:". A second ':' or a unit right after the previous unit inserts "00" first, so "1h" then
	 * m gives "1h00m". A second zero after a lone "0" is ignored.
	 */
	private void addChar(char inputChar) {
		mLastResult = null;
		checkNewInput();
		
		if (!mInputValid){
			if (   (inputChar == '.') || (inputChar == ':')
					||(inputChar == 'h')||(inputChar == 'H')
					||(inputChar == 'm')||(inputChar == 'M')
					||(inputChar == 's')||(inputChar == 'S'))
					mCurrentInput = "0";
		} else if (inputChar == ':' && mCurrentInput.charAt(mCurrentInput.length() - 1) == ':') {
					mCurrentInput += "00";
		} else if (inputChar == 'm' && mCurrentInput.charAt(mCurrentInput.length() - 1) == 'h')
				mCurrentInput += "00";
		  else if (   ((inputChar == 's') && ((mCurrentInput.charAt(mCurrentInput.length() - 1) == 'h')
	              ||   (mCurrentInput.charAt(mCurrentInput.length() - 1) == 'm'))) )
				mCurrentInput += "00";
		 else if (   ("0".equals(mCurrentInput))
		          && ((inputChar == '0')) 	)
			return;
		
	    // The float check uses the buffer before this character is appended, so units become
	    // uppercase only when a dot is already present.
	    if (isInputAFloat()) {
			if (inputChar == 'h')
				inputChar = 'H';
			else if (inputChar == 'm')
				inputChar = 'M';
			else if (inputChar == 's')
				inputChar = 'S';
	    }
		
	    mCurrentInput += inputChar;
		
		mDisplayInput = mCurrentInput;
		mInputValid = true;
	}

	/**
	 * Conversion and modulo ids must pass their own checks and then the general rules below. Plus
	 * and minus return true at once when they can act as a sign. After a hidden sign with nothing
	 * typed, only plus or minus may follow, and a pending result must be valid.
	 */
	public boolean isOperatorEnabled(int tokenId) {
		switch (tokenId) {
		case TCE_OP_MODULO_DAY:
			if (!isTimeModuloEnabled())
				return false;
			break;
		case TCE_OP_TO_HOURS:
			if (!isConvertTimeToHoursEnabled())
				return false;
			break;
		case TCE_OP_TO_MINUTES:
			if (!isConvertTimeToMinutesEnabled())
				return false;
			break;
		case TCE_OP_TO_SECONDS:
			if (!isConvertTimeToSecondsEnabled())
				return false;
			break;
		case TCE_OP_TO_HMS:
			if (!isConvertTimeToHMSEnabled())
				return false;
			break;
		case TCE_OP_PLUS:
			if (canUseSignOperator())
				return true;
			break;
		case TCE_OP_MINUS:
			if (canUseSignOperator())
				return true;
			break;
		}
		
		if (getLastTokenIfOperator() != null && !mInputValid) {
			
			if (getPrevInput() != null &&
			   (getPrevInput().isHidden()) && (tokenId != TCE_OP_PLUS && tokenId != TCE_OP_MINUS)) {
				return false;
			}
			
			return true;
		}
					
		if (getLastTokenIfInput() == null && !mInputValid && null == mLastResult)
			return false;
		
		if (null != mLastResult) {
			if (!mLastResult.isValid()) {
				return false;
			} else {
				return true;
			}
		}
	
		return true;
	}


	/**
	 * A plus or minus at the start of an empty block, with nothing typed and no pending result,
	 * acts as a sign.
	 */
	private boolean canUseSignOperator() {
		if (null != mLastResult)
			return false;
		if (mInputValid)
			return false;
		if (!mCurrentBlock.isEmpty())
			return false;
		
		return true;
	}


	/**
	 * If the block ends with a sign operator over a hidden placeholder and nothing is typed, both
	 * are popped. Pressing '-' then '+' on an empty block therefore leaves only the new sign.
	 */
	private void addOperator(TokenOperator opToken) {

		if (getLastTokenIfOperator() != null && !mInputValid) {
			if (   getPrevInput() != null
				&& getPrevInput().isHidden()) {
					
				TokenInputBlock.LastTokenPopper popper = mCurrentBlock.new LastTokenPopper(mCurrentBlock);
				popper.pop(); // operator
				popper.pop(); // hidden sign
				resetInput();
			}
		}

		// The hidden number gives the sign a left operand, so "-5" is stored as hidden, minus, 5.
		if (canUseSignOperator()) {
			if (opToken == TokenOperator.OP_ADDITION) {
				mCurrentBlock.add(new TokenInputNumberHidden());
				resetInput();
			} else if (opToken == TokenOperator.OP_SUBTRACTION) {
				mCurrentBlock.add(new TokenInputNumberHidden());
				resetInput();
			}
		}
		
		// Any new top block is created before the flush, so a pending result starts the next
		// expression. For example, "2+3=" followed by "*" begins a new block with 5 and the
		// multiply operator.
		checkNewInput();
		flushCurrentInput();
		// Evaluation always runs on the top block, even if a parenthesis is still open.
		if (opToken.isResultOperator()) {
			mCurrentBlock = mTopBlock;
		}
		mCurrentBlock.add(opToken);
		// The result becomes the pending input and the display text, and mNeedNewTopBlock keeps
		// the finished block in place until the next input.
		if (opToken.isResultOperator()) {
			resetInput();
			mLastResult = mCurrentBlock.evaluate();
			mNeedNewTopBlock = true;
			mDisplayInput = mLastResult.toString();
		}
	}
	
	/**
	 * A pending result takes precedence over typed text, and nothing is added when neither exists.
	 * resetInput then also clears mLastResult and mNeedNewTopBlock.
	 */
	private void flushCurrentInput() {
		if (null != mLastResult) {
			
			mCurrentBlock.add(mLastResult);
			
		} else if (mInputValid) {
			TokenInput input = TokenInput.createInput(mCurrentInput, mUSTimeMode, TimeCalcActivity.isTimeSeparatorMMSS());
			
			mCurrentBlock.add(input);
		}
		
		resetInput();
	}
	
	/**
	 * Counts occurrences by restarting the search one past each match. For example, "1:30:00" with
	 * ':' gives 2.
	 */
	private int countStringInInput(char inputChar)
	{
		int count = 0;
		int index = 0;
	    while ((index = mCurrentInput.indexOf(inputChar, index)) >= 0) {
	        count++;
	        index++;
	    }
	    return count;
	}

	
	public boolean isBackspaceEnabled() {
		return true;
	}

	public boolean isClearEnabled() {
		return true;
	}
	
	/**
	 * Enabled when either the history or the current top block holds something.
	 */
	public boolean isCopyHistoryEnabled() {
		
		if ((null == mHistory) || mHistory.isEmpty()) {
			if ((null == mTopBlock) || mTopBlock.isEmpty()) {
				return false;
			}

		}
		
		return true;
	}
	
	public boolean isCopyOperationEnabled() {
		return true;
	}
	
	public boolean isCopyResultEnabled() {
		if (null != mLastResult)
			return true;

		return false;
	}
	
	private String getLineSeparator() {
		return System.getProperty("line.separator");
	}
	
	/**
	 * Maps the internal tag characters to ASCII. Equal and conversion markers become " = ", and
	 * modulo becomes " Mod24h = ". Null is returned unchanged.
	 */
	private String stringToClipboard(String inoutData) {
		
		if (inoutData == null)
				return inoutData;
		
		inoutData = inoutData.replace(Tags.CODE_OPERATOR_DIVIDE, '/');
		inoutData = inoutData.replace(Tags.CODE_OPERATOR_MULTIPLY, '*');
		inoutData = inoutData.replace(Tags.CODE_OPERATOR_PLUS, '+');
		inoutData = inoutData.replace(Tags.CODE_OPERATOR_MINUS, '-');
		
		inoutData = inoutData.replaceAll(Character.toString(Tags.CODE_OPERATOR_EQUAL), " = ");
		inoutData = inoutData.replaceAll(Character.toString(Tags.CODE_OPERATOR_TO_HMS), " = ");
		inoutData = inoutData.replaceAll(Character.toString(Tags.CODE_OPERATOR_TO_HOURS), " = ");
		inoutData = inoutData.replaceAll(Character.toString(Tags.CODE_OPERATOR_TO_MINUTES), " = ");
		inoutData = inoutData.replaceAll(Character.toString(Tags.CODE_OPERATOR_TO_SECONDS), " = ");
		
		inoutData = inoutData.replace(Tags.CODE_PARENTHESIS_OPEN, '(');
		inoutData = inoutData.replace(Tags.CODE_PARENTHESIS_CLOSE, ')');
		inoutData = inoutData.replace(Tags.CODE_SEMICOLUMN, ':');
		inoutData = inoutData.replace(Tags.CODE_DOT, '.');
	
		inoutData = inoutData.replaceAll(Character.toString(Tags.CODE_H), "h");
		inoutData = inoutData.replaceAll(Character.toString(Tags.CODE_M), "m");
		inoutData = inoutData.replaceAll(Character.toString(Tags.CODE_S), "s");
		inoutData = inoutData.replaceAll(Character.toString(Tags.CODE_HOURS), "Hr");
		inoutData = inoutData.replaceAll(Character.toString(Tags.CODE_MINUTES), "Min");
		inoutData = inoutData.replaceAll(Character.toString(Tags.CODE_SECONDS), "Sec");
		
		inoutData = inoutData.replaceAll(Character.toString(Tags.CODE_OPERATOR_MODULO), " Mod24h = ");
		
		inoutData = inoutData.replaceAll(Character.toString(Tags.CODE_AM), "am");
		inoutData = inoutData.replaceAll(Character.toString(Tags.CODE_PM), "pm");
			
		return inoutData;
	}
	
	/**
	 * Writes one line per archived block, then the current expression. An unfinished expression
	 * gets the typed display text appended, such as block "2+" followed by "3".
	 */
	public void copyHistory() {
		String toCopy = "";

		if (mHistory != null) {
			for (int i = 0; i < mHistory.size(); ++i) {
				TokenInputBlock block = mHistory.elementAt(i);
				if (i > 0) {
					toCopy += getLineSeparator();
				}
				toCopy += block.toString();
			}
		}
		
		if ((null != mTopBlock) && !mTopBlock.isEmpty()) {
			if ((null != mHistory) && !mHistory.isEmpty()) {
				toCopy += getLineSeparator();
			}
			if (isFinalResult()) {
				toCopy += mTopBlock.toString();
			} else {
				toCopy += mTopBlock.toString() + mDisplayInput;
			}
		}

		copyStringToClipboard(toCopy);
	}

	/**
	 * With an empty top block only the display text is copied, for example "0" right after clear.
	 */
	public void copyOperation() {
		if ((null != mTopBlock) && !mTopBlock.isEmpty()) {
			String toCopy;
			if (isFinalResult()) {
				toCopy = mTopBlock.toString();
			} else {
				toCopy = mTopBlock.toString() + mDisplayInput;
			}
			copyStringToClipboard(toCopy);
		} else {
			if (mTopBlock != null) {
				copyStringToClipboard(mDisplayInput);
			}
		}
	}
	
	public void copyResult() {
		if (null != mLastResult) {
			String toCopy = mLastResult.toString();
			copyStringToClipboard(toCopy);
		}
	}
	
	/**
	 * Empty text is skipped. The tag conversion happens only here, so all copy methods share the
	 * same rendering. mActivity must be set.
	 */
	private void copyStringToClipboard(String origText) {
		
		if (origText.length() > 0) {
			String text = stringToClipboard(origText);
			ClipboardManager clipboard = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			if (null != clipboard)
				clipboard.setText(text);
		}
	}
	
	/**
	 * Returns "" when there is no clipboard service or no text. The text is returned raw, without
	 * converting it back to tags.
	 */
	public String getClipboard() {
		ClipboardManager clipboard = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		if (null != clipboard && null != clipboard.getText())
			return clipboard.getText().toString();
		return "";
	}

	// For debugging
	public void dump()
	{
	}

	/**
	 * Maps key ids to readable names, and any id without an entry gives "Unknown Key".
	 */
	public String getBtnName(int key)
	{
		switch (key)
		{
		case TCE_0: return "0";
		case TCE_1: return "1";
		case TCE_2: return "2";
		case TCE_3: return "3";
		case TCE_4: return "4";
		case TCE_5: return "5";
		case TCE_6: return "6";
		case TCE_7: return "7";
		case TCE_8: return "8";
		case TCE_9: return "9";
		case TCE_NUMBER_SEPARATOR: return "NUM_SEPARATOR";
		case TCE_TIME_HOURS: return "Hr";
		case TCE_TIME_MINUTES: return "Min";
		case TCE_TIME_SECONDS: return "Sec";
		case TCE_TIME_ABSOLUTE: return "TimeAbs";
		case TCE_TIME_SEPARATOR: return "TIME_SEPARATOR";
		case TCE_TIME_AM: return "Am";
		case TCE_TIME_PM: return "Pm";
		case TCE_PARENTHESIS: return "PARENTHESIS";
		case TCE_CLEAR: return "CLEAR";
		case TCE_BACKSPACE: return "BACKSPACE";
		case TCE_OP_NONE: return "OP_NONE";
		case TCE_OP_DIVIDE: return "/";
		case TCE_OP_MULTIPLY: return "*";
		case TCE_OP_MINUS: return "-";
		case TCE_OP_PLUS: return "+";
		case TCE_OP_EQUAL: return "=";
		case TCE_OP_MODULO_DAY: return "mod";
		case TCE_OP_TO_HOURS: return "->Hours";
		case TCE_OP_TO_MINUTES: return "->Minutes";
		case TCE_OP_TO_SECONDS: return "->Seconds";
		case TCE_OP_TO_HMS: return "->HMS";
		default: return "Unknown Key";
		}
	}
	
	
};
