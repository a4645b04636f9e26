/*
 * Holds what the result view shows: past operations as token blocks, the current operation split
 * at its result operator, and the raw input being typed. Each public measure method runs the same
 * recursive drawing code as its draw counterpart, with no canvas and really_draw false, so the
 * returned end x is the width the draw would use. Drawing starts at rect.left, uses rect.bottom as
 * the baseline and the rect height as the text size. Tokens are dispatched by kind to
 * ViewResultSubItem.drawString, and blocks recurse through their tokens.
 */
package com.branedor.android.timecalc;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.Vector;

public class ViewResultData
{
	private String mUserInput= "";
	private Vector<TokenInputBlock> mHistory= null;
	private TokenInputBlock mOperation= null;
	private TokenInputBlock mOperationResult= null;
	


	public ViewResultData()
	{
	}
	
	/**
	 * Stored by reference.
	 */
	public void setHistory(Vector<TokenInputBlock> history)
	{
		mHistory= history;
	}
	
	/**
	 * Splits operation into the part before and after its result operator. When
	 * splitAtResultOperator returns null, the result part is dropped, so drawing appends the
	 * pending user input instead. This must run before any measure or draw, since those read
	 * mOperation.
	 */
	public void setCurrentOperation(TokenInputBlock operation)
	{
		mOperation= new TokenInputBlock();
		mOperationResult= new TokenInputBlock();
		if (operation.splitAtResultOperator(mOperation, mOperationResult) == null)
		{
			mOperationResult= null;
		}
		
	}
	
	public void setUserInput(TokenInput user_input)
	{
		if (user_input != null)
		{
			mUserInput= user_input.toString();
		}
		else
		{
			mUserInput= "";
		}
	}
	
	/**
	 * AM appends "a" and PM appends "p"; any other mode leaves the input as given.
	 */
	public void setUserInput(String user_input, USTimeMode mode)
	{
		mUserInput= user_input;
		switch(mode)
		{
			case AM:
				mUserInput+="a";
				break;
			case PM:
				mUserInput+="p";
				break;
			default:
				break;
		}
	}
	
	/**
	 * The current operation counts as one extra entry after the stored history, so the result is
	 * at least 1 and the last index means the current operation.
	 */
	public int getHistorySize()
	{
		if (mHistory != null)
			return mHistory.size() + 1;
		return 1;
	}

	/**
	 * Returns the x after the token; a kind matching no branch leaves x unchanged.
	 */
	private float drawToken(Token token, Canvas canvas, Paint paint, float x, float y, boolean really_draw)
	{
		if (token.isInput())
		{
			TokenInput input= token.asInput();
			if (input.isBlock())
			{
				x= drawBlock(input.asBlock(), canvas, paint, x, y, really_draw);
			}
			else if(input.isTime())
			{
				x= drawTime(input.asTime(), canvas, paint, x, y, really_draw);
			}
			else if(input.isNumber())
			{
				x= drawNumber(input.asNumber(), canvas, paint, x, y, really_draw);
			}
			else if(input.isError())
			{
				x= drawError(input.asError(), canvas, paint, x, y, really_draw);
			}
			
		}
		else if (token.isOperator())
		{
			x= drawOperator(token.asOperator(), canvas, paint, x, y, really_draw);
		}
			
		return x;
	}

	
	private float drawTime(TokenInputTime time, Canvas canvas, Paint paint, float x, float y, boolean really_draw)
	{
		String txt= time.toString();
		return drawString(txt, ViewResultSubItem.StringType.TIME, canvas, paint, x, y, really_draw);
	}
	
	private float drawNumber(TokenInputNumber number, Canvas canvas, Paint paint, float x, float y, boolean really_draw)
	{
		String txt= number.toString();
		return drawString(txt, ViewResultSubItem.StringType.NUMBER, canvas, paint, x, y, really_draw);
	}
	
	private float drawOperator(TokenOperator operator, Canvas canvas, Paint paint, float x, float y, boolean really_draw)
	{
		String txt= operator.toString();
		return drawString(txt, ViewResultSubItem.StringType.OPERATOR, canvas, paint, x, y, really_draw);
	}
	
	private float drawError(TokenInputError error, Canvas canvas, Paint paint, float x, float y, boolean really_draw)
	{
		String txt= error.toString();
		return drawString(txt, ViewResultSubItem.StringType.ERROR, canvas, paint, x, y, really_draw);
	}
	
	/**
	 * Only nested blocks get parentheses, and the block equal to getLastClosedBlock uses the
	 * EDITED_BLOCK style for both. The ")" is drawn only once the block is closed, so an open
	 * block shows just "(".
	 */
	private float drawBlock(TokenInputBlock block, Canvas canvas, Paint paint, float x, float y, boolean really_draw)
	{
		ViewResultSubItem.StringType type= ViewResultSubItem.StringType.BLOCK;
		if (! block.isTopBlock())
		{
			if (block == block.getLastClosedBlock())
				type= ViewResultSubItem.StringType.EDITED_BLOCK;
			x= drawString("(", type, canvas, paint, x, y, really_draw);
		}
		
		for(int i=0; i < block.size(); i++)
		{
			Token token= block.getToken(i);
			x= drawToken(token, canvas, paint, x, y, really_draw);
			
		}

		if (! block.isTopBlock() && block.isClosed())
			x= drawString(")", type, canvas, paint, x, y, really_draw);
		
		return x;
	}

	private float drawString(String txt, ViewResultSubItem.StringType type, Canvas canvas, Paint paint, float x, float y, boolean really_draw)
	{
		return ViewResultSubItem.drawString(txt, type, canvas, paint, x, y, really_draw);
	}
	
	public float measureCurrentOperation(int current_operation_index, float text_height)
	{
		Paint paint= new Paint();
		paint.setAntiAlias(true);
	    paint.setTextSize(text_height);
		return drawCurrentOperation(current_operation_index, null, paint, 0, 0, false);
	}
	
	
	public void drawCurrentOperation(int current_operation_index, Canvas canvas, RectF rect)
	{
		Paint paint= new Paint();
		paint.setAntiAlias(true);
	    paint.setTextSize(rect.height());
	    drawCurrentOperation(current_operation_index, canvas, paint, rect.left, rect.bottom, true);
	}
	
	/**
	 * Index 0 draws the operation, followed by the user input if no result exists yet. Index 1
	 * draws the result in bold, or nothing. Any other index returns x unchanged, which gives width
	 * 0 when measuring.
	 */
	private float drawCurrentOperation(int current_operation_index, Canvas canvas, Paint paint, float x, float y, boolean really_draw)
	{
		float width;
		if (current_operation_index == 0)
		{
			width= drawToken(mOperation, canvas, paint, x, y, really_draw);
			if (mOperationResult == null)
				x= drawString(mUserInput , ViewResultSubItem.StringType.DEFAULT, canvas, paint, width, y, really_draw);
			else
				x= width;
		}
		else if (current_operation_index == 1)
		{
			if (mOperationResult != null)
			{
				paint.setTypeface(Typeface.DEFAULT_BOLD);
				width= drawToken(mOperationResult, canvas, paint, x, y, really_draw);
				x= width;
			}
		}
		
		return x;
	}

	public float measureHistory(int history_index, float text_height)
	{
		Paint paint= new Paint();
		paint.setAntiAlias(true);
	    paint.setTextSize(text_height);
		return drawHistory(history_index, null, paint, 0, 0, false);
	}
	
	public void drawHistory(int history_index, Canvas canvas, RectF rect)
	{
		Paint paint= new Paint();
		paint.setAntiAlias(true);
	    paint.setTextSize(rect.height());
	    drawHistory(history_index, canvas, paint, rect.left, rect.bottom, true);
	}
	
	/**
	 * Indexes below getHistorySize()-1 read stored history, and a null entry adds no width. The
	 * last index draws the current operation followed on the same line by either the user input or
	 * the result. Out-of-range indexes draw nothing.
	 */
	private float drawHistory(int history_index, Canvas canvas, Paint paint, float x, float y, boolean really_draw)
	{
		if (history_index >= 0 && history_index < getHistorySize() - 1)
		{
			TokenInputBlock block= mHistory.elementAt(history_index);
			if (block != null)
			{
				x= drawToken(block, canvas, paint, x, y, really_draw);
			}
		}
		else if (history_index == getHistorySize() - 1)
		{
			float width= drawToken(mOperation, canvas, paint, x, y, really_draw);
			if (mOperationResult == null)
				x= drawString(mUserInput , ViewResultSubItem.StringType.DEFAULT, canvas, paint, width, y, really_draw);
			else
				x= drawToken(mOperationResult, canvas, paint, width, y, really_draw);
		}
		return x;
	}

}
