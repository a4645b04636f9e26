/*
 * Displays a time calculation in one of two modes: a history list with one line per past operation
 * plus the current one, or the current operation alone, split into its input part (index 0) and
 * its result part (index 1). Each change of engine, mode or layout calls computeSizes. It measures
 * every line through ViewResultData's measure methods, stores each line's width and text size in
 * mTextsSize, and resizes the layout params to at least the layout size. onDraw then walks the
 * same array to place each line right-aligned. All text sizes derive from the operation height
 * given to setLayoutSize.
 */
package com.branedor.android.timecalc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

public class ViewResult extends View
{

	/**
	 * Source of the screen data; while null, no sizes are measured and onDraw paints only the
	 * black background.
	 */
	private TimeCalcEngine mTimeCalc = null;

	private float mAllTextsWidth= 0;
	private float mAllTextsHeight= 0;
	/**
	 * One entry per drawn line: x is the measured width and y the text size. It stays null until
	 * an engine is set, and onDraw skips all text while it is null.
	 */
	private PointF[] mTextsSize= null;

	private boolean mShowHistory = true;

	static final int MAX_HISTORY_TEXT_SIZE_MM = 8;
	static final int MAX_USER_INPUT_TEXT_SIZE_MM = 15;
	/**
	 * Sizes granted by the parent; setViewSize never lets the view shrink below them.
	 */
	private int mLayoutWidth = 10;
	private int mLayoutHeight = 10;
	/**
	 * Height of one operation slot; every text size and margin is a fraction of it.
	 */
	private int mOperationHeight = 10;

	private int mWidth;
	private int mHeight;

	private boolean mLandscape = false;

	public ViewResult(Context context)
	{
		super(context);
	}

	public ViewResult(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ViewResult(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void setTimeCalc(TimeCalcEngine timecalc)
	{
		mTimeCalc= timecalc;
		computeSizes();
		
		invalidate();
	}

	public void setExpanded()
	{
		mShowHistory= true;
		computeSizes();
		invalidate();
	}
	public void setMinimized()
	{
		mShowHistory= false;
		computeSizes();
		invalidate();
	}
	public boolean isHistoricView()
	{
		return mShowHistory;
	}
	
	
	public void setLayoutSize(int layoutWidth, int layoutHeight, int current_operation_height, boolean landscape)
	{
		mLayoutWidth= layoutWidth;
		mLayoutHeight= layoutHeight;
		mOperationHeight= current_operation_height;
		mLandscape= landscape;
		computeSizes();
		invalidate();
	}
	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		if (w != oldw || h != oldh)
		{
			super.onSizeChanged(w, h, oldw, oldh);
		}
	}

	
	/**
	 * Scales size down so test_text fits mLayoutWidth, but only if the result stays above
	 * min_display_size_mm converted to pixels. Example: size 60 with text measuring 600 px in a
	 * 400 px layout gives 40; 40 is returned only when it exceeds the millimetre floor, otherwise
	 * 60 is kept.
	 */
	float limitTextSize(float size, String test_text, float min_display_size_mm)
	{
		Paint paint= new Paint();
		paint.setTextSize(size);
		float sw= paint.measureText(test_text);
		
		// The zero checks keep the division below from dividing by zero.
		if (sw > mLayoutWidth && sw != 0 && mLayoutWidth != 0)
		{
			float new_size= (mLayoutWidth* size) / sw;
			
			float min_size= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, min_display_size_mm, getResources().getDisplayMetrics());
			if (new_size > min_size)
				return new_size;
		}
		return size;
	}

	private float getHistoryTextHeight()
	{
		if (mLandscape)
		{
			// MAX_HISTORY_TEXT_SIZE_MM/2 is integer division, giving a 4 mm floor.
			return limitTextSize(mOperationHeight* 0.65f, "24h00m00s+24h00m00s=48h00m00s", MAX_HISTORY_TEXT_SIZE_MM/2);
		}
		else
		{
			return limitTextSize(mOperationHeight* 0.3f, "24h00m00s+24h00m00s=" , MAX_HISTORY_TEXT_SIZE_MM/2);
		}
	}
	
	private float getUserInputTextHeight(int current_operation_index)
	{
		if (mLandscape)
		{
			// Index 0 is the operation line and index 1 the result line; the result gets the
			// larger share of the slot height.
			return limitTextSize(mOperationHeight* (current_operation_index == 0 ? 0.75f : 0.9f), "24h00m00s+24h00m00s=48h00m00s", 8f);
		}
		else
		{
			return limitTextSize(mOperationHeight* (current_operation_index == 0 ? 0.35f : 0.45f), (current_operation_index == 0 ? "24h00m00s+24h00m00s=" : "24h00m00s"), 8f);
		}
	}

	private float getTextMargin()
	{
		return mOperationHeight * 0.05f;
	}
	/**
	 * Width of one space at the operation line's text size, used as padding on the left and right.
	 */
	private float getWidthMargin()
	{
		Paint paint= new Paint();
		paint.setAntiAlias(true);
	    paint.setTextSize(getUserInputTextHeight(0));
		
		return paint.measureText(" ");
	}
	
	/**
	 * Totals are cleared first. setViewSize still runs with no engine, so the view then takes
	 * exactly the layout size.
	 */
	private void computeSizes()
	{
		mAllTextsWidth= 0;
		mAllTextsHeight= 0;
		mTextsSize= null;
		ViewResultSubItem.resetSizeSettings();
		
		if (isHistoricView())
		{
			computeHistorySize();
		}
		else
		{
			computeOperationSize();
		}
		
		setViewSize((int)mAllTextsWidth, (int)mAllTextsHeight);
	}

	private void computeOperationSize()
	{
		if (mTimeCalc == null)
			return;
		ViewResultData data= mTimeCalc.getScreenData();
		int i= 0;
		mTextsSize = new PointF[2];
		float width;
	
		// Landscape: both parts sit side by side, so their widths add up and the height is that of
		// the taller part.
		if (mLandscape)
		{
			mAllTextsWidth= 0;
			for(int j= 0; j < 2; j++)
			{
				width= data.measureCurrentOperation(j, getUserInputTextHeight(j));
				mTextsSize[i]= new PointF();
				mTextsSize[i].x= width;
				mTextsSize[i].y= getUserInputTextHeight(j);
				mAllTextsWidth+= width;
				mAllTextsHeight= (getUserInputTextHeight(j) > mAllTextsHeight ? getUserInputTextHeight(j) : mAllTextsHeight);
				i++;
			}
		}
		else
		{
			// Portrait: the parts are stacked, so the width is the wider part and the heights add
			// up.
			for(int j= 0; j < 2; j++)
			{
				width= data.measureCurrentOperation(j, getUserInputTextHeight(j));
				mTextsSize[i]= new PointF();
				mTextsSize[i].x= width;
				mTextsSize[i].y= getUserInputTextHeight(j);
				mAllTextsWidth= (width > mAllTextsWidth ? width : mAllTextsWidth);
				mAllTextsHeight+= getUserInputTextHeight(j);
				i++;
			}
		
			// one margin between each pair of lines
			mAllTextsHeight+= (i - 1) * getTextMargin();
		}
		// One space of padding on each side.
		mAllTextsWidth+= 2 * getWidthMargin();
		
	}
	
	private void computeHistorySize()
	{
		if (mTimeCalc == null)
			return;
		
		float width;
		ViewResultData data= mTimeCalc.getScreenData();
		// getHistorySize counts the current operation as its last entry, so there is at least one
		// line.
		mTextsSize = new PointF[data.getHistorySize()];
		int i= 0;
		for(int j= 0; j < data.getHistorySize(); j++)
		{
			// Each history line's width includes one text margin.
			width= data.measureHistory(j, getHistoryTextHeight()) + getTextMargin();
			mTextsSize[i]= new PointF();
			mTextsSize[i].x= width;
			mTextsSize[i].y= getHistoryTextHeight();
			mAllTextsWidth= (width > mAllTextsWidth ? width : mAllTextsWidth);
			mAllTextsHeight+= getHistoryTextHeight();
			i++;
		}
		mAllTextsWidth+= 2 * getWidthMargin();
		// one margin between each pair of lines
		mAllTextsHeight+= (i - 1) * getTextMargin();
	}
	
	/**
	 * Clamps to the layout size and writes into the existing layout params, so params must already
	 * be set on the view.
	 */
	private void setViewSize(int width, int height)
	{
		mWidth= width;
		if (mWidth < mLayoutWidth)
			mWidth= mLayoutWidth;
		
		mHeight= height;
		if (mHeight < mLayoutHeight)
			mHeight= mLayoutHeight;
		
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.width= mWidth;
		lp.height= mHeight;
		setLayoutParams(lp);
		
	}
	
	/**
	 * The measure specs are ignored. The layout size is raised to the suggested minimums, sizes
	 * are recomputed, and the measured size is exactly mWidth by mHeight.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (mLayoutWidth < getSuggestedMinimumWidth())
			mLayoutWidth= getSuggestedMinimumWidth();
		if (mLayoutHeight  < getSuggestedMinimumHeight())
			mLayoutHeight  = getSuggestedMinimumHeight();
		
		computeSizes();
		
		setMeasuredDimension(mWidth, mHeight);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		
		Paint paint= new Paint();
		paint.setAntiAlias(true);
		
		paint.setColor(Color.BLACK);
		// Black background fills the whole view before any text is drawn.
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	
		if (mTimeCalc != null && mTextsSize != null)
		{
			ViewResultData data= mTimeCalc.getScreenData();
			float right, top;
			float wmargin= getWidthMargin();
			
			// Landscape current operation: the parts are laid out right to left on one baseline at
			// mAllTextsHeight, starting one space in from the right edge, so the result ends at
			// the right.
			if (mLandscape && ! mShowHistory)
			{
				right= getWidth() - wmargin;
				for(int i= mTextsSize.length-1; i >= 0; i--)
				{
					RectF rect= new RectF();
					rect.right= right;
					rect.left= right - mTextsSize[i].x;
					rect.bottom= mAllTextsHeight;
					rect.top= rect.bottom - mTextsSize[i].y;
				
					right= rect.left;
				
					if (isHistoricView())
						data.drawHistory(i, canvas, rect);
					else
						data.drawCurrentOperation(i, canvas, rect);
				}
			}
			else
			{
				// Lines are stacked from the top, each right-aligned one space from the right edge
				// and separated by the text margin. Each rect's height is the text size and its
				// bottom is the baseline.
				top= 0;
				for(int i= 0; i < mTextsSize.length; i++)
				{
					RectF rect= new RectF();
					rect.right= getWidth() - wmargin;
					rect.left= getWidth() - wmargin - mTextsSize[i].x;
					rect.top= top;
					rect.bottom= top + mTextsSize[i].y;
				
					top= rect.bottom + getTextMargin();
				
					if (isHistoricView())
						data.drawHistory(i, canvas, rect);
					else
						data.drawCurrentOperation(i, canvas, rect);
				}
			}
		}
		
	}
}
