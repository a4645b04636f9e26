/*
 * Base type for input tokens, as opposed to operators, plus the string classification that picks
 * which kind of input to build. The is/as methods default to false and null, so each subclass
 * overrides only those for its own kind and callers can test and cast without instanceof.
 * createInput checks for block syntax first: a parenthesis, an arithmetic or equals sign, or a
 * minus operator make the whole string a block. Otherwise any of the Tags time characters selects
 * a time, and anything else a number.
 */
package com.branedor.android.timecalc;

public abstract class TokenInput extends Token
{

	@Override
	public TokenInput asInput()
	{
		return this;
	}
	@Override
	public boolean isInput()
	{
		return true;
	}
	
	public TokenInputNumber asNumber()
	{
		return null;
	}
	public TokenInputTime asTime()
	{
		return null;
	}
	public TokenInputBlock asBlock()
	{
		return null;
	}
	public TokenInputError asError()
	{
		return null;
	}

	public boolean isNumber()
	{
		return false;
	}
	public boolean isTime()
	{
		return false;
	}
	public boolean isBlock()
	{
		return false;
	}
	public boolean isError()
	{
		return false;
	}

	public boolean isHidden()
	{
		return false;
	}
	public boolean isValid()
	{
		return true;
	}
	
	/**
	 * Reduces the input to a basic value; a basic token returns itself and a block computes its
	 * expression.
	 */
	public abstract TokenInputBasic evaluate();

	@Override
	public String toDebugString()
	{
		return toString();
	}
	public abstract String toString();
	
	static public TokenInput createInput(String i_strInput,USTimeMode i_eTimeMode, boolean i_bShowSeconds)
	{
		// The block test runs first, so a string with both a time character and '+' becomes a
		// block, and that block always gets ABSOLUTE whatever i_eTimeMode is.
		if( isBlock(i_strInput) )
		{
			return new TokenInputBlock(i_strInput,USTimeMode.ABSOLUTE);
		}
		
		if( isTimeOrNumber(i_strInput) )
		{
			return TokenInputConverter.StringToNumber(i_strInput);
		}
		
		if( isTimeOnly(i_strInput) )
		{
			return TokenInputConverter.StringToTime(i_strInput,i_eTimeMode,i_bShowSeconds);
		}

		return TokenInputConverter.StringToNumber(i_strInput);
	}

	public static boolean isTimeOrNumber(String i_strInput)
	{
		return !doContainTimeSeparator(i_strInput);
	}
	
	public static boolean isTimeOnly(String i_strInput)
	{
		return doContainTimeSeparator(i_strInput);
	}
	
	public static boolean isBlock(String i_strInput)
	{
		return doContainBlockSeparator(i_strInput);
	}
	
    // a '-' right after ':' or '(' is a sign, not an operator
    static public int indexOfFirstMinusOperator(String i_strInput)
    { 
    	// The search starts at index 1, so a leading minus is a sign; "-5" gives -1 and "3-2"
    	// gives 1.
    	int index = i_strInput.indexOf('-',1);
    	while(index>0)
    	{    	
    		char precedingChar = i_strInput.charAt(index-1);
    		if( precedingChar!=':' && index!=0 && precedingChar!='(')
    		{
    			break;
    		}
    		// A minus after ':' or '(' is skipped by resuming past it, so "(-2" gives -1; the loop
    		// ends when indexOf returns -1.
    		index = i_strInput.indexOf('-',++index);
    	}
    	return index;
    }
    
	static public boolean doContainBlockSeparator(String i_strToken)
	{
		return( 
				i_strToken.contains("(")
				||
				i_strToken.contains(")")
				||
				i_strToken.contains("+")
				||
				indexOfFirstMinusOperator(i_strToken)>=0
				||
				i_strToken.contains("*")
				||
				i_strToken.contains("/")
				||
				i_strToken.contains("=")
				);
		
	}
	
	/**
	 * True when the token holds any of the seven Tags characters checked below.
	 */
	static public boolean doContainTimeSeparator(String i_strToken)
	{
		return( 
				i_strToken.contains(Character.toString(Tags.CODE_SEMICOLUMN)) 
				|| 
				i_strToken.contains(Character.toString(Tags.CODE_H))
				|| 
				i_strToken.contains(Character.toString(Tags.CODE_M))
				|| 
				i_strToken.contains(Character.toString(Tags.CODE_S))
				|| 
				i_strToken.contains(Character.toString(Tags.CODE_HOURS))
				|| 
				i_strToken.contains(Character.toString(Tags.CODE_MINUTES))
				|| 
				i_strToken.contains(Character.toString(Tags.CODE_SECONDS)) 
			);
	}
}
