/*
 * Custom-drawn calculator key. onDraw paints a solid rectangle with a gradient bitmap stretched
 * over it, then draws the label. Some labels ("(", ")", the backspace tag, AM, PM, ABSOLUTE) are
 * replaced by hand-drawn glyphs. Subclasses only choose the background color through getBgColor.
 * TextBounds splits a label into lines and shrinks a font size until each line fits; the text
 * drawers use its metrics to center the label. The two gradient bitmaps are static: the first
 * button built decodes them, and every later instance shares them.
 */
package com.branedor.android.timecalc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.widget.Button;

public abstract class CalcButton extends Button {
	protected final static float MARGIN = 5.0f;
	/**
	 * Screen density scale factor, used in computeTextBounds to turn the 10-unit side margin into
	 * pixels.
	 */
	final float DENSITY_MULTIPLIER = getContext().getResources().getDisplayMetrics().density;
	/**
	 * Shared by all buttons and null until loadBitmaps decodes them: enableBitmap is the overlay
	 * for enabled keys, disableBitmap for disabled ones.
	 */
	private static Bitmap enableBitmap = null;
	private static Bitmap disableBitmap = null;

	/**
	 * Action code kept for callers, 0 until set; nothing in this class reads it.
	 */
	private int mBtnAction = 0;
	
	public CalcButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadBitmaps();
	}

	public CalcButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadBitmaps();
	}
	
	public CalcButton(Context context) {
		super(context);
		loadBitmaps();
	}

	/**
	 * Unpressed background fill; the pressed state uses getBgPressedColor instead.
	 */
	protected abstract int getBgColor();
	protected int getBgPressedColor() { 
		return Color.MAGENTA;
	}
	protected int getTextColor() { 
		return Color.WHITE;	
	}
	protected int getTextDisableColor() {
		return Color.BLACK;
	}
	public void setBtnAction(int btnAction) { 
		mBtnAction = btnAction;
	}
	public int getBtnAction() { 
		return mBtnAction;
	}
	public void vibrate() { 
		this.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	}

	
	
	/**
	 * Decodes each gradient only while its static field is still null, so the work happens once
	 * per process. ARGB_8888 keeps the alpha channel the overlay needs. If decoding returns null,
	 * the next constructed button tries again.
	 */
	private void loadBitmaps() {
		if (enableBitmap == null) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			enableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gradient2, opt);
		}
		if (disableBitmap== null) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			disableBitmap= BitmapFactory.decodeResource(getResources(), R.drawable.gradient, opt);
		}
	}
	
	/**
	 * Fills the whole view with the pressed or normal color, then lays the enabled or disabled
	 * gradient over it. The gradient is scaled to the view with bitmap filtering on.
	 */
	protected void drawBackGround(Canvas c) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		
		if (isPressed()) { 
			p.setColor(getBgPressedColor());
		} else {
			p.setColor(getBgColor());
		}
		
		c.drawRect(0, 0, this.getWidth(), this.getHeight(), p); 
		
		Bitmap btmpGradient = null;
		p.setFilterBitmap(true);
		if (isEnabled()) { 
				btmpGradient = enableBitmap;
			}
		else
			btmpGradient = disableBitmap;
		
		// Skips the overlay when decoding failed, so only the flat color is drawn.
		if (btmpGradient != null && btmpGradient.getWidth() > 0) { 
			Rect destRect = new Rect(0, 0, getWidth(), getHeight());
			// A null source rect scales the whole bitmap into destRect.
			c.drawBitmap(btmpGradient, null, destRect, p);
		}
	}
	
	/**
	 * Builds a paint with the button's typeface and sizes it from TextBounds. An exact label match
	 * picks a glyph drawer; any other label is drawn line by line by the three-argument overload.
	 */
	protected void drawText(Canvas c) {
		Paint p = new Paint();
		p.setAntiAlias(true);

		String txt = this.getText().toString();
		p.setColor(getTextColor());
		p.setTypeface(getTypeface());
		
		TextBounds tb = new TextBounds(txt, getWidth(), getHeight(), p);
		p.setTextSize(tb.getTextFontSize());
		
		// Text color follows the enabled state; the glyph drawers below may override it.
		if (!isEnabled())
			p.setColor(getTextDisableColor());
		else
			p.setColor(getTextColor());
		
		if (txt.equals("(")) {
			drawParenthesis(c, true, false, p);
		} else if (txt.equals(")")) {
			drawParenthesis(c, false, true, p);
		} else if (txt.equals(Tags.BTN_BACKSPACE)) {
			drawBackspace(c, p);
		} else if (txt.equals("AM")) {
			drawAMPM(c, USTimeMode.AM, p);
		} else if (txt.equals("PM")) {
			drawAMPM(c, USTimeMode.PM, p);
		} else if (txt.equals("ABSOLUTE")) {
			drawAMPM(c, USTimeMode.ABSOLUTE, p);
		} else {
			drawText(c, tb, p);
		}
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawBackGround(canvas);	
		drawText(canvas);
	}
	
	protected void drawText(Canvas c, TextBounds tb, Paint p) {
		p.setTextSize(tb.getTextFontSize());
		float y = this.getHeight() / 2 + tb.getHeight() / 2;
		for (int i = tb.getNumLines() -1; i >= 0; i--) {
			float x = (this.getWidth() - tb.getWidth(i)) / 2;
			c.drawText(tb.getText(i), x, y-tb.getBottom(i), p);
			y -= tb.getHeight(i);
		}
	}
	
	/**
	 * Per-line text metrics at one chosen font size; the width, height and bottom arrays run
	 * parallel to mTxtByLine.
	 */
	protected class TextBounds {
		private float mTextSize = 0.f;
		private String mTxt = "";
		private String mTxtByLine[] = null;
		private float mWidth[] = null;
		private float mHeight[] = null;
		private float mBottom[] = null;

		public TextBounds(String txt, int w, int h, Paint paint) { 
			mTxt = txt;

			// String.split drops trailing empty strings, so "AB\n" gives one line, while an empty
			// label gives one empty line.
			mTxtByLine = mTxt.split("\n");
			
			mTextSize = 0;
			mWidth = new float[mTxtByLine.length];
			mHeight= new float[mTxtByLine.length];
			mBottom= new float[mTxtByLine.length];
			
			computeTextBounds(w, h, paint);
		}
		
		public String getText(int i) { 
			if (mTxtByLine != null && i >= 0 && i < mTxtByLine.length)
				return mTxtByLine[i]; 
			return "";
		}
		public String getText() { 
			return mTxt;
		}
		public int getNumLines() {
			return mTxtByLine.length;
		}
		public float getWidth(int i) {
			if (mWidth != null && i >= 0 && i < mWidth.length)
				return mWidth[i];
			return 0;
		}
		/**
		 * Width of the widest line.
		 */
		public float getWidth() {
			float w = 0;
			for (int i = 0; i<mWidth.length; i++) 
				if (mWidth[i] > w) 
					w = mWidth[i];
			
			return w;
		}
		public float getHeight(int i) {
			if (mHeight != null && i >= 0 && i < mHeight.length)
				return mHeight[i];
			return 0;
		}
		/**
		 * Total block height: the sum of line heights, including the 3-pixel gap added to every
		 * line after the first.
		 */
		public float getHeight() {
			float h = 0;
			for (int i = 0; i<mHeight.length; i++)
				h += mHeight[i];

			return h;
		}
		public float getBottom(int i) {
			if (mBottom != null && i >= 0 && i < mBottom.length)
				return mBottom[i];
			return 0;
		}
		public float getTextFontSize() {
			return mTextSize;
		}

		/**
		 * Measures with a copy of the paint, so the caller's paint keeps its size. The start size
		 * is h/2 for one line (integer division: h = 101 gives 50) or h/(1.3·n) for n lines (h =
		 * 120, 3 lines gives about 30.8).
		 */
		private void computeTextBounds(int w, int h, Paint textPaint) {
			Paint paint = new Paint(textPaint);
			mTextSize = h/2;
			
			if (getNumLines() > 1)
				mTextSize = h/(1.3f*getNumLines());
			
			Rect bounds = new Rect(0, 0, 0, 0);
			int i = 0;
			boolean looping = true;
			// shrink the font until every line fits in the button width
			while(looping && mTextSize > 10) { 
				looping = false;
				paint.setTextSize(mTextSize);
				for(i=0; i<getNumLines(); i++) { 
					String txt = getText(i);
					paint.getTextBounds(txt, 0, txt.length(), bounds);
					
					// Limit is the view width minus 10 density-scaled pixels; for w = 80 at
					// density 2 a line must measure under 60. Each miss shrinks the size by 10%
					// and re-checks every line. The loop stops at size 10 even if text still
					// overflows.
					if (bounds.width() >= (w - 10*DENSITY_MULTIPLIER)) { 
						mTextSize =(float) (mTextSize * 0.9);
						looping = true;
						break;
					}		
				}
			}

			// Final metrics at the settled size; bounds.bottom is the descent below the baseline,
			// and it is used to lift each line off the block's bottom edge.
			for(i = 0; i<getNumLines(); i++) { 
				String txt = getText(i);
				paint.getTextBounds(txt, 0, txt.length(), bounds);
				mWidth[i] = bounds.width();
				mHeight[i] = bounds.height() + ( i != 0 ? 3 : 0);
				mBottom[i] =  bounds.bottom;
			}
		}
	}
	
	/**
	 * Draws a box open on the right with a left-pointing arrow inside. size is a quarter of the
	 * view height (80 gives 20, stroke 4). The box is 2·size square and centered on the view.
	 */
	protected void drawBackspace(Canvas c, Paint p) {
		float size = getHeight()/4;
		
		p.setStrokeWidth(size/5.f);
		float l = getWidth()/2 - size;
		int cy = getHeight()/2;

		float t[] = new float[] { 
				l + size*2, cy + size,
				l, cy + size,
				l, cy + size, 
				l, cy - size,
				l, cy - size,
				l + size*2, cy - size,
				
				l + size / 2, cy,
				l + size*2, cy, 
				
				l + size*1.5f, cy+size/2, 
				l + size / 2, cy,

				l + size / 2, cy,
				l + size*1.5f, cy-size/2
		};
		
		// drawLines counts floats, so 12 values are the three box sides, 4 the arrow shaft and 8
		// the two head strokes meeting at the left tip.
		c.drawLines(t, 0, 12, p);
		c.drawLines(t, 12, 4, p);
		c.drawLines(t, 16, 8, p);
	}
	
	@SuppressWarnings("unused")
	protected void drawArrow(Canvas c, float x, float y, float size, Paint p) {
		float width = p.measureText("->");
		size/=2;
		p.setStrokeWidth(size/5.f);
		y-= size;
		float t[] = new float[] { 
				x, y,
				x + width, y,
				x + width/2, y + size/1.5f,
				x + width, y,
				x + width, y,
				x + width/2, y - size/1.5f,
		};
		
		c.drawLines(t, 0, 4, p);
		c.drawLines(t, 4, 8, p);
	}

	/**
	 * Always draws both "(" and ")", sized from "( )" so the two keys match. The flags give the
	 * chosen side the text color and the other side the disable color, replacing the enabled-state
	 * color set by the caller.
	 */
	protected void drawParenthesis(Canvas c, boolean o, boolean cl, Paint p) {
		TextBounds tb = new TextBounds("( )", getWidth(), getHeight(), p);
		p.setTextSize(tb.getTextFontSize());

		float x = (getWidth() - tb.getWidth()) / 2;
		// Baseline that centers a one-line block vertically, the same way the multi-line drawer
		// does.
		float y = this.getHeight() / 2 + tb.getHeight() / 2 - tb.getBottom(0);
		
		p.setColor(o ? getTextColor() : getTextDisableColor());
		c.drawText("( ", x, y, p);
		x += p.measureText("( ");
		p.setColor(cl ? getTextColor() : getTextDisableColor());
		c.drawText(")", x, y, p);
	}

	/**
	 * Draws AM, PM and X side by side, sized from "AM.PM". The active mode is shown big in the
	 * text color; the others are 70% size in the disable color. Any mode other than the three
	 * cases leaves all three small.
	 */
	protected void drawAMPM(Canvas c, USTimeMode mode, Paint p) {
		TextBounds tb = new TextBounds("AM.PM", getWidth(), getHeight(), p);
		float amWidth = 0.f, pmWidth = 0.f, xWidth = 0.f;
		
		Paint bigP = new Paint(p);
		bigP.setTextSize(tb.getTextFontSize());
		Paint smlP = new Paint(p);
		smlP.setTextSize(tb.getTextFontSize() * 0.7f);

		int amC = getTextDisableColor();
		int pmC = getTextDisableColor();
		int xC = getTextDisableColor();

		// the selected mode is drawn big, the others small
		Paint amP = smlP;
		Paint pmP = smlP;
		Paint xP = smlP;

		switch (mode) {
		case AM:
			amC = getTextColor();
			amP = bigP;
			break;
		case PM:
			pmC = getTextColor();
			pmP = bigP;
			break;
		case ABSOLUTE:
			xC = getTextColor();
			xP = bigP;
			break;
		default:
			break;
		}
		
		// Widths are measured with a trailing dot that is never drawn, so the dot's width becomes
		// the gap between labels.
		amWidth = amP.measureText("AM.");
		pmWidth = pmP.measureText("PM.");
		xWidth = xP.measureText("X");
		
		// Centers the combined row of three labels in the view.
		float x = (getWidth() - (amWidth + pmWidth + xWidth)) / 2;
		float y = this.getHeight() / 2 + tb.getHeight() / 2 - tb.getBottom(0);
		
		amP.setColor(amC);
		c.drawText("AM", x, y, amP);
		x += amWidth;
		pmP.setColor(pmC);
		c.drawText("PM", x, y, pmP);
		x += pmWidth;
		xP.setColor(xC);
		c.drawText("X", x, y, xP);
	}
}
