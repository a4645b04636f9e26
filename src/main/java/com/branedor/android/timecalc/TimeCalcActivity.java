/*
 * Runs a time calculator screen on Android: it builds the keypad and result view, forwards each
 * button press or hardware key to a TimeCalcEngine, then reads the engine's state back to enable,
 * relabel and retarget the buttons. Several buttons change role with engine state, so each
 * button's action is stored on the button itself and read at click time. Time-format and separator
 * choices live in static flags backed by shared preferences and exposed through static getters. An
 * optional replay mode logs each command and the resulting GUI and engine state through a Logger.
 * executeCmd parses those same command strings on a worker thread, posts each to the main thread
 * and waits for it to finish.
 */
package com.branedor.android.timecalc;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.util.Date;

/**
 * Works in two display modes, calculator and help, each set by replacing the content view; view
 * lookups are null-checked so the helpers can run whichever layout is current.
 */
public class TimeCalcActivity extends AppCompatActivity {

	//=======================================================================================
	// Activity attributes.
	//=======================================================================================
	private static final String PREFS_NAME = "TCalc";
	/**
	 * One engine per activity instance, built with the activity as its context; it holds the
	 * expression, history and clipboard work, and updateGui derives every button's enabled state
	 * from it.
	 */
	private TimeCalcEngine mTimeCalc = new TimeCalcEngine(this);
	/**
	 * Created on the thread that builds the activity, the main thread, so runnables posted here
	 * run on the UI thread; onConfigurationChanged and executeCmd rely on this.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Static so the static getter can serve code without an activity reference and so the value
	 * outlives a recreated activity in the same process; set from locale and preferences, then by
	 * the menu or replay defaults.
	 */
	private static boolean mTimeFormat12 = false;
	/**
	 * Static for the same reasons; true selects the MM:SS separator mode, false the HH:MM one, as
	 * chosen in the options menu.
	 */
	private static boolean mTimeSeparatorMMSS = true;
	
	//=======================================================================================
	// Replay attributes.
	//=======================================================================================
	private DisplayMode mDisplayMode = DisplayMode.DISPLAY_CALC;
	/**
	 * Whether the sliding keypad is open; updated by the drawer listeners, saved in
	 * onSaveInstanceState and reapplied each time registerSlidingDrawer runs.
	 */
	private boolean mShowCalcKeys = true;
	/**
	 * Bit flags combined in mLogMode: 0x01 asks getEngineState for a full dump, 0x02 writes state
	 * dumps only after a final result. A log mode of 3 sets both.
	 */
	private static final int LOG_MODE_DUMP_ENGINE_ALL = 0x01;
	private static final int LOG_MODE_DUMP_STATE_ONLY_IF_RESULT = 0x02;
	/**
	 * Zero sets neither flag, so every GUI update writes the button states and the partial engine
	 * state.
	 */
	private int mLogMode = 0;
	/**
	 * Null turns replay logging off; every log helper checks it first, so logging calls do nothing
	 * when no log file was set.
	 */
	private Logger mLogger = null;
	/**
	 * Handshake between executeCmd on a worker thread and the runnable it posts; volatile so the
	 * waiting thread sees the write made on the UI thread.
	 */
	volatile boolean mReplayCmdDone = false;

	//=======================================================================================
	// Desactivate some features and settings which do not have to be replayed.
	//=======================================================================================
	private void setDefaultSettingsForReplay() {
		// Set default display mode: 24H format, MM:SS and show calc key board.
		mTimeFormat12 = false;
		// These assignments change only the in-memory fields; the stored preferences keep their
		// values.
		mTimeSeparatorMMSS = true;
		
		mDisplayMode = DisplayMode.DISPLAY_CALC;
		mShowCalcKeys = true;
	}

	/**
	 * The two screens this activity swaps between with setContentView; onCreate, onKeyDown and the
	 * options menu branch on it.
	 */
	enum DisplayMode {
		DISPLAY_CALC,
		DISPLAY_HELP,
	}

	//=======================================================================================
	// Activity life cycle
	//=======================================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On recreation only the keypad state is restored; the engine is a fresh field in the new
		// instance. If the bundle lacks the key, getBoolean returns false and the keypad starts
		// closed.
		if (savedInstanceState != null) {
			mShowCalcKeys = savedInstanceState.getBoolean("mShowCalcKeys");
		}
		setContentView(R.layout.main);
		
		// In a new instance mDisplayMode still holds its initial DISPLAY_CALC here, so this
		// normally calls displayCalc(true), which inflates the main layout and wires every button.
		switch (mDisplayMode) {
		case DISPLAY_HELP :
			displayHelp();
			break;
		default :
			displayCalc(true);
			break;
		}
		
		if ((null == mLogger) && (null != mLogger)) {
			setDefaultSettingsForReplay();
		}

		init12or24HoursFormat();
		initTimeSeparator();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Test if the current display is the calc display:
		ViewResult viewResult = (ViewResult) findViewById(R.id.viewResult);
		// The result view serves as the test that the calculator layout is shown; when help is
		// shown nothing is saved, and the restored instance reads false.
		if (viewResult != null) {
			if (outState != null) {
				outState.putBoolean("mShowCalcKeys", mShowCalcKeys);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only portrait and landscape changes rebuild the layout. The rebuild is posted, so it
		// runs on a later main-loop pass rather than inside this callback, and it always shows the
		// calculator screen, even when help was displayed.
		if ((newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) || (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					displayCalc(true);
				}
			});
		}
	}

	//=======================================================================================
	// Time format and separator menu.
	//=======================================================================================
	public static boolean is12HoursTimeFormat() {
		// Reflects the last value set by the locale check, the preferences, the menu or the replay
		// defaults.
		return mTimeFormat12;
	}

	private void init12or24HoursFormat() {
		// Any exception is swallowed, which leaves mTimeFormat12 at whatever it held when the
		// failure happened.
		try {
			// Guesses the locale's clock by formatting the current time in the short style and
			// looking for an a, A, p or P letter. For example "3:45 PM" contains 'P' and gives
			// 12-hour mode, while "15:45" gives 24-hour mode.
			DateFormat dformat = DateFormat.getTimeInstance(DateFormat.SHORT);
			String dateStr = dformat.format(new Date());
			mTimeFormat12 = dateStr.contains("a") || dateStr.contains("A") || dateStr.contains("p") || dateStr.contains("P");

			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			// A stored menu choice overrides the locale guess; the guess is only the default
			// passed to getBoolean.
			mTimeFormat12 = settings.getBoolean("TimeFormat12", mTimeFormat12);
		}
		catch (Exception e) {
		}
	}

	private void setTimeFormat12(boolean enable12h) {
		if (enable12h) {
			// The logged name matches a command executeCmd recognises, so replaying the log
			// repeats this choice.
			logCommand("setTimeFormat12()");
		}
		else {
			logCommand("setTimeFormat24()");
		}
		mTimeFormat12 = enable12h;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("TimeFormat12", mTimeFormat12);
		// commit writes synchronously, so the value is stored before the GUI refresh and before
		// any replay handshake completes.
		editor.commit();
		// Refreshing recomputes the semicolon button, whose AM/PM role depends on the 12-hour
		// flag.
		updateGui();
	}

	public static boolean isTimeSeparatorMMSS() {
		return mTimeSeparatorMMSS;
	}

	private void initTimeSeparator() {
		try {
			// Starting from true makes MM:SS the default when no preference is stored or the read
			// fails.
			mTimeSeparatorMMSS = true;
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			mTimeSeparatorMMSS = settings.getBoolean("TimeSeparatorMMSS", mTimeSeparatorMMSS);
		}
		catch (Exception e) {
		}
	}

	private void setTimeSeparatorMMSS(boolean enableMMSS) {
		if (enableMMSS) {
			logCommand("setTimeSeparatorMMSS()");
		}
		else {
			// Logged under the name executeCmd parses, so a replay restores the same separator
			// mode.
			logCommand("setTimeSeparatorHHMM()");
		}
		mTimeSeparatorMMSS = enableMMSS;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("TimeSeparatorMMSS", mTimeSeparatorMMSS);
		editor.commit();
		updateGui();
	}

	//=======================================================================================
	// Activity views.
	//=======================================================================================
	private void displayHelp() {
		// Logged so replay logs record screen switches as well as key presses.
		logCommand("displayHelp()");
		mDisplayMode = DisplayMode.DISPLAY_HELP;
		// Replacing the content view drops the calculator views and the listeners attached to
		// them.
		setContentView(R.layout.help);
		WebView webView = (WebView) findViewById(R.id.help_webView);
		if (webView != null) {
			// The page is an asset file whose name comes from a string resource, so each locale
			// can supply its own page.
			webView.loadUrl("file:///android_asset/" + getString(R.string.help_filename));
		}
	}

	/**
	 * Rebuilds the calculator screen from scratch and logs the switch; the engine state is
	 * reapplied to the new views through updateGui.
	 */
	private void displayCalc(boolean restoreSlidingKeyBoard) {
		logCommand("displayCalc()");
		mDisplayMode = DisplayMode.DISPLAY_CALC;

		// Each call inflates new views, so the old buttons, drawer and listeners are discarded and
		// everything below is wired again.
		setContentView(R.layout.main);
		// Each button gets its default engine action; updateGui may later change the action of the
		// semicolon, hours, minutes, seconds and modulo buttons.
		registerButton((CalcButton) findViewById(R.id.button0), TimeCalcEngine.TCE_0);
		registerButton((CalcButton) findViewById(R.id.button1), TimeCalcEngine.TCE_1);
		registerButton((CalcButton) findViewById(R.id.button2), TimeCalcEngine.TCE_2);
		registerButton((CalcButton) findViewById(R.id.button3), TimeCalcEngine.TCE_3);
		registerButton((CalcButton) findViewById(R.id.button4), TimeCalcEngine.TCE_4);
		registerButton((CalcButton) findViewById(R.id.button5), TimeCalcEngine.TCE_5);
		registerButton((CalcButton) findViewById(R.id.button6), TimeCalcEngine.TCE_6);
		registerButton((CalcButton) findViewById(R.id.button7), TimeCalcEngine.TCE_7);
		registerButton((CalcButton) findViewById(R.id.button8), TimeCalcEngine.TCE_8);
		registerButton((CalcButton) findViewById(R.id.button9), TimeCalcEngine.TCE_9);
		registerButton((CalcButton) findViewById(R.id.buttonParenthesis), TimeCalcEngine.TCE_PARENTHESIS);
		registerButton((CalcButton) findViewById(R.id.buttonBackspace), TimeCalcEngine.TCE_BACKSPACE);
		registerButton((CalcButton) findViewById(R.id.buttonClear), TimeCalcEngine.TCE_CLEAR);
		registerButton((CalcButton) findViewById(R.id.buttonDot), TimeCalcEngine.TCE_NUMBER_SEPARATOR);
		registerButton((CalcButton) findViewById(R.id.buttonSemicolumn), TimeCalcEngine.TCE_TIME_SEPARATOR);

		registerButton((CalcButton) findViewById(R.id.buttonDivide), TimeCalcEngine.TCE_OP_DIVIDE);
		registerButton((CalcButton) findViewById(R.id.buttonMultiply), TimeCalcEngine.TCE_OP_MULTIPLY);
		registerButton((CalcButton) findViewById(R.id.buttonPlus), TimeCalcEngine.TCE_OP_PLUS);
		registerButton((CalcButton) findViewById(R.id.buttonMinus), TimeCalcEngine.TCE_OP_MINUS);
		registerButton((CalcButton) findViewById(R.id.buttonEqual), TimeCalcEngine.TCE_OP_EQUAL);

		registerButton((CalcButton) findViewById(R.id.buttonHours), TimeCalcEngine.TCE_TIME_HOURS);
		registerButton((CalcButton) findViewById(R.id.buttonMinutes), TimeCalcEngine.TCE_TIME_MINUTES);
		registerButton((CalcButton) findViewById(R.id.buttonSeconds), TimeCalcEngine.TCE_TIME_SECONDS);
		registerButton((CalcButton) findViewById(R.id.buttonModulo), TimeCalcEngine.TCE_OP_MODULO_DAY);

		// Attaches the open/close listeners to the new drawer and reapplies mShowCalcKeys to it.
		registerSlidingDrawer((SlidingDrawer) findViewById(R.id.slidingKeyboard));

		ViewResult viewResult = (ViewResult) findViewById(R.id.viewResult);
		if (viewResult != null) {
			// A long press on the result view opens the menu that onCreateContextMenu builds.
			registerForContextMenu(viewResult);
		}
		// updateGui sets labels and enabled states from the engine; updateWidgetsSize then sizes
		// the result view and drawer once the layout has real dimensions.
		updateGui();
		updateWidgetsSize();
	}

	private void registerSlidingDrawer(SlidingDrawer sliding) {
		// Closing the keypad swaps the handle icon, expands the result view into the freed space,
		// keeps the newest content visible and records the state for onSaveInstanceState.
		sliding.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				logCommand("closeKeyboard()");
				ImageView btnSlidingKeyboard = (ImageView) findViewById(R.id.slidingKeyboardHandle);
				if (btnSlidingKeyboard != null) {
					btnSlidingKeyboard.setImageResource(R.drawable.btn_slider_up);
				}

				ViewResult viewResult = (ViewResult) findViewById(R.id.viewResult);
				if (viewResult != null) {
					viewResult.setExpanded();
					scrollToBottomRight();
				}
				mShowCalcKeys = false;
			}
		});

		// Opening does the reverse: down-arrow handle, minimized result view, and mShowCalcKeys
		// set to true.
		sliding.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				logCommand("openKeyboard()");
				ImageView btnSlidingKeyboard = (ImageView) findViewById(R.id.slidingKeyboardHandle);
				if (btnSlidingKeyboard != null) {
					btnSlidingKeyboard.setImageResource(R.drawable.btn_slider_down);
				}

				ViewResult viewResult = (ViewResult) findViewById(R.id.viewResult);
				if (viewResult != null) {
					viewResult.setMinimized();
					scrollToBottomRight();
				}
				mShowCalcKeys = true;
			}
		});

		// Applies the remembered state to the freshly inflated drawer.
		if (mShowCalcKeys) {
			sliding.open();
		}
		else {
			sliding.close();
		}
	}

	private void resizeResultView(int width, int height) {
		ViewResult viewResult = (ViewResult) findViewById(R.id.viewResult);
		if (viewResult != null) {
			// The result view gets the full size, a minimized height of 20% of the height and a
			// landscape flag. Example: 1080x1920 gives a minimized height of 384 and landscape
			// false.
			viewResult.setLayoutSize(width, height, (int) (height * 0.2f), width > height);
			scrollToBottomRight();
		}

		SlidingDrawer sliding = (SlidingDrawer) findViewById(R.id.slidingKeyboard);
		if (sliding != null) {
			ViewGroup.LayoutParams params = sliding.getLayoutParams();
			// The drawer takes the other 80%: for a height of 1920 that is 1536 pixels, so the
			// minimized result view and the open keypad share the screen.
			params.height = (int) (height * 0.8f);
			sliding.setLayoutParams(params);
		}
	}

	/**
	 * Attaches a size listener to the root layout and also posts one initial sizing pass.
	 */
	private void updateWidgetsSize() {
		final RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainLinearLayout);
		if (mainLayout != null) {
			// Called each time the layout changes, including the first time it is drawn.
			mainLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					int width = right - left;
					int height = bottom - top;

					int oldWidth = oldRight - oldLeft;
					int oldHeight = oldBottom - oldTop;

					// Only real size changes, such as a rotation, reach resizeResultView; layout
					// passes at the same size are ignored, including the ones caused by the
					// setLayoutParams call made there.
					boolean resized = ((width != oldWidth) || (height != oldHeight));
					if (!resized) {
						// Display has not been resized: ignore this event.
						return;
					}

					resizeResultView(width, height);
				}
			});

			// Display initial child layout.
			mainLayout.post(new Runnable() {
				@Override
				public void run() {
					// Posted so it runs after the first layout pass, when getWidth and getHeight
					// return real sizes instead of 0.
					resizeResultView(mainLayout.getWidth(), mainLayout.getHeight());
				}
			});
		}
	}

	//=======================================================================================
	// Activity controllers.
	//=======================================================================================
	private void clickBtn(int buttonAction) {
		// The log line has the form clickBtn(action, name), which executeCmd parses back; only the
		// number before the comma is used on replay.
		logCommand("clickBtn(" + buttonAction + ", " + mTimeCalc.getBtnName(buttonAction) + ")");
		// The engine handles the key first, then every button and the result view are refreshed
		// from its new state.
		mTimeCalc.onKeyClicked(buttonAction);
		updateGui();
	}

	private void registerButton(CalcButton btn, int buttonAction) {
		if (btn != null) {
			// The action is stored on the button and read back at click time, so updateGui can
			// retarget a button with setBtnAction without registering a new listener.
			btn.setBtnAction(buttonAction);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CalcButton btn = (CalcButton) v;
					btn.vibrate();
					clickBtn(btn.getBtnAction());
				}
			});
		}
	}

	private void enableButton(int id, boolean enable) {
		// A missing button is ignored, so this works against whichever layout is current.
		Button btn = (Button) findViewById(id);
		if (btn != null) {
			btn.setEnabled(enable);
		}
	}

	//=======================================================================================
	// Activity GUI.
	//=======================================================================================
	private void updateGui() {

		//------------------------------------------------------------------------------
		// Display numbers state 
		//------------------------------------------------------------------------------
		enableButton(R.id.button0, mTimeCalc.isNumEnabled());
		// All ten digits share one engine flag.
		enableButton(R.id.button1, mTimeCalc.isNumEnabled());
		enableButton(R.id.button2, mTimeCalc.isNumEnabled());
		enableButton(R.id.button3, mTimeCalc.isNumEnabled());
		enableButton(R.id.button4, mTimeCalc.isNumEnabled());
		enableButton(R.id.button5, mTimeCalc.isNumEnabled());
		enableButton(R.id.button6, mTimeCalc.isNumEnabled());
		enableButton(R.id.button7, mTimeCalc.isNumEnabled());
		enableButton(R.id.button8, mTimeCalc.isNumEnabled());
		enableButton(R.id.button9, mTimeCalc.isNumEnabled());

		//------------------------------------------------------------------------------
		// Editing buttons
		//------------------------------------------------------------------------------
		enableButton(R.id.buttonClear, mTimeCalc.isClearEnabled());
		enableButton(R.id.buttonBackspace, mTimeCalc.isBackspaceEnabled());
		enableButton(R.id.buttonDot, mTimeCalc.isNumberSeparatorEnabled());
		enableButton(R.id.buttonSemicolumn, mTimeCalc.isTimeSeparatorEnabled());

		//------------------------------------------------------------------------------
		// Semicolon button 
		//------------------------------------------------------------------------------
		CalcButton btnColumn = (CalcButton) findViewById(R.id.buttonSemicolumn);
		// This button has three roles. It types ':' while a time is being entered, toggles
		// AM/PM/absolute in 12-hour mode, and otherwise shows a disabled ':'.
		if (btnColumn != null) {
			// Order of checks: a time being typed wins, then 12-hour mode with US mode available,
			// otherwise a disabled ':'. The action is reset together with the label, so a click
			// never sends an AM/PM action left over from an earlier state.
			if (mTimeCalc.isTimeSeparatorEnabled()) {
				// Time is in progress, enable semicolon and put it in action mode.
				btnColumn.setEnabled(true);
				btnColumn.setText(":");
				btnColumn.setBtnAction(TimeCalcEngine.TCE_TIME_SEPARATOR);
			}
			else if (is12HoursTimeFormat() && mTimeCalc.isUSModeEnabled()) {
				btnColumn.setEnabled(true);
				// The label and action show the mode the next press selects, as returned by
				// getNextUSMode; any other value leaves the previous label and action with the
				// button enabled.
				switch (mTimeCalc.getNextUSMode()) {
					case ABSOLUTE :
						btnColumn.setText("ABSOLUTE");
						btnColumn.setBtnAction(TimeCalcEngine.TCE_TIME_ABSOLUTE);
						break;
					case AM :
						btnColumn.setText("AM");
						btnColumn.setBtnAction(TimeCalcEngine.TCE_TIME_AM);
						break;
					case PM :
						btnColumn.setText("PM");
						btnColumn.setBtnAction(TimeCalcEngine.TCE_TIME_PM);
						break;
					default :
						break;
				}
			}
			else {
				// Other cases, diseable semicolon button.
				btnColumn.setEnabled(false);
				btnColumn.setText(":");
				btnColumn.setBtnAction(TimeCalcEngine.TCE_TIME_SEPARATOR);
			}
		}

		//------------------------------------------------------------------------------
		// Parenthesis button state 
		//------------------------------------------------------------------------------
		Button btnParenthesis = (Button) findViewById(R.id.buttonParenthesis);
		if (btnParenthesis != null) {
			// The engine supplies the label, so this one button opens or closes a parenthesis
			// depending on the expression state.
			btnParenthesis.setEnabled(mTimeCalc.isParenthesisEnabled());
			btnParenthesis.setText(mTimeCalc.getParenthesisString());
		}

		//------------------------------------------------------------------------------
		// Operator buttons state 
		//------------------------------------------------------------------------------
		enableButton(R.id.buttonDivide, mTimeCalc.isOperatorEnabled(TimeCalcEngine.TCE_OP_DIVIDE));
		enableButton(R.id.buttonMultiply, mTimeCalc.isOperatorEnabled(TimeCalcEngine.TCE_OP_MULTIPLY));
		enableButton(R.id.buttonPlus, mTimeCalc.isOperatorEnabled(TimeCalcEngine.TCE_OP_PLUS));
		enableButton(R.id.buttonMinus, mTimeCalc.isOperatorEnabled(TimeCalcEngine.TCE_OP_MINUS));
		enableButton(R.id.buttonEqual, mTimeCalc.isOperatorEnabled(TimeCalcEngine.TCE_OP_EQUAL));

		//------------------------------------------------------------------------------
		// Modulo / "Now" button
		//------------------------------------------------------------------------------
		CalcButton btnNow = (CalcButton) findViewById(R.id.buttonModulo);
		// The same button means modulo-day or now. When both are unavailable it shows
		// "now" disabled, so its action stays well defined.
		if (btnNow != null) {
			// Modulo-day takes priority over now when both are enabled.
			if (mTimeCalc.isTimeModuloEnabled()) {
				btnNow.setEnabled(true);
				btnNow.setText(R.string.btn_moduloDay);
				btnNow.setBtnAction(TimeCalcEngine.TCE_OP_MODULO_DAY);
			}
			else if (mTimeCalc.isTimeNowEnabled()) {
				btnNow.setEnabled(true);
				btnNow.setText(R.string.btn_now);
				btnNow.setBtnAction(TimeCalcEngine.TCE_TIME_NOW);
			}
			else {
				btnNow.setEnabled(false);
				btnNow.setText(R.string.btn_now);
				btnNow.setBtnAction(TimeCalcEngine.TCE_TIME_NOW);
			}
		}

		//------------------------------------------------------------------------------
		// Hours / "Convert to Hours" button
		//------------------------------------------------------------------------------
		boolean timeSeparatorUsed = false;
		// timeSeparatorUsed puts the btn_to_hms role on at most one of the hours, minutes and
		// seconds buttons: the first one that reaches that branch takes it. For example, if hours
		// offers neither hour entry nor to-hours but H:M:S conversion is possible, hours shows
		// to-H:M:S and the other two do not.
		CalcButton btnHours = (CalcButton) findViewById(R.id.buttonHours);
		if (btnHours != null) {
			// Each unit button tries, in order, entering its unit, converting to its unit and
			// converting to H:M:S, and otherwise falls back to its disabled unit label and action.
			if (mTimeCalc.isTimeHourEnabled()) {
				btnHours.setEnabled(true);
				btnHours.setText(R.string.btn_hours);
				btnHours.setBtnAction(TimeCalcEngine.TCE_TIME_HOURS);
			}
			else if (mTimeCalc.isConvertTimeToHoursEnabled()) {
				btnHours.setEnabled(true);
				btnHours.setText(R.string.btn_to_hours);
				btnHours.setBtnAction(TimeCalcEngine.TCE_OP_TO_HOURS);
			}
			else if (mTimeCalc.isConvertTimeToHMSEnabled()) {
				btnHours.setEnabled(true);
				btnHours.setText(R.string.btn_to_hms);
				btnHours.setBtnAction(TimeCalcEngine.TCE_OP_TO_HMS);
				timeSeparatorUsed = true;
			}
			else {
				btnHours.setEnabled(false);
				btnHours.setText(R.string.btn_hours);
				btnHours.setBtnAction(TimeCalcEngine.TCE_TIME_HOURS);
			}
		}
		//------------------------------------------------------------------------------
		// Minutes / "Convert to Minutes" button
		//------------------------------------------------------------------------------
		CalcButton btnMinutes = (CalcButton) findViewById(R.id.buttonMinutes);
		if (btnMinutes != null) {
			if (mTimeCalc.isTimeMinuteEnabled()) {
				btnMinutes.setEnabled(true);
				btnMinutes.setText(R.string.btn_minutes);
				btnMinutes.setBtnAction(TimeCalcEngine.TCE_TIME_MINUTES);
			}
			else if (mTimeCalc.isConvertTimeToMinutesEnabled()) {
				btnMinutes.setEnabled(true);
				btnMinutes.setText(R.string.btn_to_minutes);
				btnMinutes.setBtnAction(TimeCalcEngine.TCE_OP_TO_MINUTES);
			}
			else if ((timeSeparatorUsed == false) && mTimeCalc.isConvertTimeToHMSEnabled()) {
				btnMinutes.setEnabled(true);
				btnMinutes.setText(R.string.btn_to_hms);
				btnMinutes.setBtnAction(TimeCalcEngine.TCE_OP_TO_HMS);
				timeSeparatorUsed = true;
			}
			else {
				btnMinutes.setEnabled(false);
				btnMinutes.setText(R.string.btn_minutes);
				btnMinutes.setBtnAction(TimeCalcEngine.TCE_TIME_MINUTES);
			}
		}

		//------------------------------------------------------------------------------
		// Seconds / "Convert to Seconds" button
		//------------------------------------------------------------------------------
		CalcButton btnSeconds = (CalcButton) findViewById(R.id.buttonSeconds);
		if (btnSeconds != null) {
			if (mTimeCalc.isTimeSecondEnabled()) {
				btnSeconds.setEnabled(true);
				btnSeconds.setText(R.string.btn_seconds);
				btnSeconds.setBtnAction(TimeCalcEngine.TCE_TIME_SECONDS);
			}
			else if (mTimeCalc.isConvertTimeToSecondsEnabled()) {
				btnSeconds.setEnabled(true);
				btnSeconds.setText(R.string.btn_to_seconds);
				btnSeconds.setBtnAction(TimeCalcEngine.TCE_OP_TO_SECONDS);
			}
			else if ((timeSeparatorUsed == false) && mTimeCalc.isConvertTimeToHMSEnabled()) {
				btnSeconds.setEnabled(true);
				btnSeconds.setText(R.string.btn_to_hms);
				btnSeconds.setBtnAction(TimeCalcEngine.TCE_OP_TO_HMS);
			}
			else {
				btnSeconds.setEnabled(false);
				btnSeconds.setText(R.string.btn_seconds);
				btnSeconds.setBtnAction(TimeCalcEngine.TCE_TIME_SECONDS);
			}
		}

		//------------------------------------------------------------------------------
		// update result display
		//------------------------------------------------------------------------------
		final ViewResult view = (ViewResult) findViewById(R.id.viewResult);
		if (view != null) {
			// Posted, so the engine is handed to the view and the scroll happens on a later
			// main-loop pass, after the label and state changes above have been applied.
			view.post(new Runnable() {
				@Override
				public void run() {
					view.setTimeCalc(mTimeCalc);
					scrollToBottomRight();
				}
			});
		}

		// The log reads the buttons just after they were set above; mTimeCalc.dump() is called on
		// every update, whether or not a log is open.
		logGuiUpdated();
		mTimeCalc.dump();
	}

	private void scrollToBottomRight() {
		// Both scrolls are posted so they run after the views have measured their new content;
		// fullScroll uses the current content size.
		ScrollView vScrollView = (ScrollView) findViewById(R.id.vScrollView);
		if (vScrollView != null) {
			vScrollView.post(new Runnable() {
				@Override
				public void run() {
					vScrollView.fullScroll(View.FOCUS_DOWN);
				}
			});
		}

		HorizontalScrollView hScrollView = (HorizontalScrollView) findViewById(R.id.hScrollView);
		if (hScrollView != null) {
			hScrollView.post(new Runnable() {
				@Override
				public void run() {
					hScrollView.fullScroll(View.FOCUS_RIGHT);
					// Fading edge and scrollbar are turned off on every scroll, so the result text
					// is drawn without them.
					hScrollView.setHorizontalFadingEdgeEnabled(false);
					hScrollView.setHorizontalScrollBarEnabled(false);
				}
			});
		}
	}

	//=======================================================================================
	// Keyboard events management.
	//=======================================================================================
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only key presses are handled here; any other action goes to the default handling.
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			return super.onKeyDown(keyCode, event);
		}

		//------------------------------------------------------------------------------
		// Help Activity Mode
		//------------------------------------------------------------------------------
		if (mDisplayMode == DisplayMode.DISPLAY_HELP) {
			// In help, Back returns to the calculator instead of leaving the activity; other keys
			// go to the default handling.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				displayCalc(false);
				return true;
			}
		}

		//------------------------------------------------------------------------------
		// Calculator Activity Mode
		//------------------------------------------------------------------------------
		else if (mDisplayMode == DisplayMode.DISPLAY_CALC) {

			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// The back key is left to the default handling.
			}
			else if (keyCode == KeyEvent.KEYCODE_CLEAR) {
				// Each check mirrors the enabled state of the matching on-screen button, so a key
				// whose button is disabled is passed on instead of being sent to the engine.
				if (mTimeCalc.isClearEnabled()) {
					clickBtn(TimeCalcEngine.TCE_CLEAR);
					return true;
				}
			}
			else if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_EQUALS)) {
				if (mTimeCalc.isOperatorEnabled(TimeCalcEngine.TCE_OP_EQUAL)) {
					clickBtn(TimeCalcEngine.TCE_OP_EQUAL);
					return true;
				}
			}
			else if (keyCode == KeyEvent.KEYCODE_DEL) {
				if (mTimeCalc.isBackspaceEnabled()) {
					clickBtn(TimeCalcEngine.TCE_BACKSPACE);
					return true;
				}
			}

			// Printable keys are matched by the character they produce, not by key code, so any
			// keyboard layout that types the character works.
			switch (event.getUnicodeChar()) {

			//------------------------------------------------------------------------------
			// Digits
			//------------------------------------------------------------------------------
			case '0' :
				if (mTimeCalc.isNumEnabled()) {
					clickBtn(TimeCalcEngine.TCE_0);
					return true;
				}
				break;
			case '1' :
				if (mTimeCalc.isNumEnabled()) {
					clickBtn(TimeCalcEngine.TCE_1);
					return true;
				}
				break;
			case '2' :
				if (mTimeCalc.isNumEnabled()) {
					clickBtn(TimeCalcEngine.TCE_2);
					return true;
				}
				break;
			case '3' :
				if (mTimeCalc.isNumEnabled()) {
					clickBtn(TimeCalcEngine.TCE_3);
					return true;
				}
				break;
			case '4' :
				if (mTimeCalc.isNumEnabled()) {
					clickBtn(TimeCalcEngine.TCE_4);
					return true;
				}
				break;
			case '5' :
				if (mTimeCalc.isNumEnabled()) {
					clickBtn(TimeCalcEngine.TCE_5);
					return true;
				}
				break;
			case '6' :
				if (mTimeCalc.isNumEnabled()) {
					clickBtn(TimeCalcEngine.TCE_6);
					return true;
				}
				break;
			case '7' :
				if (mTimeCalc.isNumEnabled()) {
					clickBtn(TimeCalcEngine.TCE_7);
					return true;
				}
				break;
			case '8' :
				if (mTimeCalc.isNumEnabled()) {
					clickBtn(TimeCalcEngine.TCE_8);
					return true;
				}
				break;
			case '9' :
				if (mTimeCalc.isNumEnabled()) {
					clickBtn(TimeCalcEngine.TCE_9);
					return true;
				}
				break;

			//------------------------------------------------------------------------------
			// Operators
			//------------------------------------------------------------------------------
			case '/' :
				if (mTimeCalc.isOperatorEnabled(TimeCalcEngine.TCE_OP_DIVIDE)) {
					clickBtn(TimeCalcEngine.TCE_OP_DIVIDE);
					return true;
				}
				break;
			case '*' :
				if (mTimeCalc.isOperatorEnabled(TimeCalcEngine.TCE_OP_MULTIPLY)) {
					clickBtn(TimeCalcEngine.TCE_OP_MULTIPLY);
					return true;
				}
				break;
			case '+' :
				if (mTimeCalc.isOperatorEnabled(TimeCalcEngine.TCE_OP_PLUS)) {
					clickBtn(TimeCalcEngine.TCE_OP_PLUS);
					return true;
				}
				break;
			case '-' :
				if (mTimeCalc.isOperatorEnabled(TimeCalcEngine.TCE_OP_MINUS)) {
					clickBtn(TimeCalcEngine.TCE_OP_MINUS);
					return true;
				}
				break;
			case '=' :
				if (mTimeCalc.isOperatorEnabled(TimeCalcEngine.TCE_OP_EQUAL)) {
					clickBtn(TimeCalcEngine.TCE_OP_EQUAL);
					return true;
				}
				break;

			//------------------------------------------------------------------------------
			// Dot / comma [un]enabled
			//------------------------------------------------------------------------------
			case '.' :
				if (mTimeCalc.isNumberSeparatorEnabled()) {
					clickBtn(TimeCalcEngine.TCE_NUMBER_SEPARATOR);
					return true;
				}
				break;
			// A comma is accepted as the decimal key too, for keyboards that type a comma.
			case ',' :
				if (mTimeCalc.isNumberSeparatorEnabled()) {
					clickBtn(TimeCalcEngine.TCE_NUMBER_SEPARATOR);
					return true;
				}
				break;

			//------------------------------------------------------------------------------
			// Parenthesis [un]enabled
			//------------------------------------------------------------------------------
			case '(' :
			// Both parentheses send the single parenthesis action; the engine decides whether it
			// opens or closes.
			case ')' :
				if (mTimeCalc.isParenthesisEnabled()) {
					clickBtn(TimeCalcEngine.TCE_PARENTHESIS);
					return true;
				}
				break;

			//------------------------------------------------------------------------------
			// Time editing: Module / "Now"
			//------------------------------------------------------------------------------
			case '%' :
				// Same priority as the on-screen button: modulo-day before now.
				if (mTimeCalc.isTimeModuloEnabled()) {
					clickBtn(TimeCalcEngine.TCE_OP_MODULO_DAY);
					return true;
				}
				else if (mTimeCalc.isTimeNowEnabled()) {
					clickBtn(TimeCalcEngine.TCE_TIME_NOW);
					return true;
				}
				break;

			//------------------------------------------------------------------------------
			// Time editing: Hours / Convert to hours
			//------------------------------------------------------------------------------
			case 'h' :
			case 'H' :
				// Mirrors the hours button: unit entry first, then conversion to hours.
				if (mTimeCalc.isTimeHourEnabled()) {
					clickBtn(TimeCalcEngine.TCE_TIME_HOURS);
					return true;
				}
				else if (mTimeCalc.isConvertTimeToHoursEnabled()) {
					clickBtn(TimeCalcEngine.TCE_OP_TO_HOURS);
					return true;
				}
				break;

			//------------------------------------------------------------------------------
			// Time editing: Minues / Convert to minutes
			//------------------------------------------------------------------------------
			case 'm' :
			case 'M' :
				if (mTimeCalc.isTimeMinuteEnabled()) {
					clickBtn(TimeCalcEngine.TCE_TIME_MINUTES);
					return true;
				}
				else if (mTimeCalc.isConvertTimeToMinutesEnabled()) {
					clickBtn(TimeCalcEngine.TCE_OP_TO_MINUTES);
					return true;
				}
				break;

			//------------------------------------------------------------------------------
			// Time editing: Seconds / Convert to seconds
			//------------------------------------------------------------------------------
			case 's' :
			case 'S' :
				if (mTimeCalc.isTimeSecondEnabled()) {
					clickBtn(TimeCalcEngine.TCE_TIME_SECONDS);
					return true;
				}
				else if (mTimeCalc.isConvertTimeToSecondsEnabled()) {
					clickBtn(TimeCalcEngine.TCE_OP_TO_SECONDS);
					return true;
				}
				break;

			//------------------------------------------------------------------------------
			// Time editing: Semicolon / Convert to HMS
			//------------------------------------------------------------------------------
			case ':' :
				// While a time is being entered ':' types the separator; otherwise it converts to
				// H:M:S, as the semicolon and unit buttons do.
				if (mTimeCalc.isTimeSeparatorEnabled()) {
					clickBtn(TimeCalcEngine.TCE_TIME_SEPARATOR);
					return true;
				}
				else if (mTimeCalc.isConvertTimeToHMSEnabled()) {
					clickBtn(TimeCalcEngine.TCE_OP_TO_HMS);
					return true;
				}
				break;

			//------------------------------------------------------------------------------
			// US time editing: AM, PM, ABSOLUTE
			//------------------------------------------------------------------------------
			case 'a' :
			case 'A' :
				// AM, PM and absolute are gated on hour entry being enabled; the 12-hour setting
				// is not checked here.
				if (mTimeCalc.isTimeHourEnabled()) {
					clickBtn(TimeCalcEngine.TCE_TIME_AM);
					return true;
				}
				break;
			case 'p' :
			case 'P' :
				if (mTimeCalc.isTimeHourEnabled()) {
					clickBtn(TimeCalcEngine.TCE_TIME_PM);
					return true;
				}
				break;
			case 'x' :
			case 'X' :
				if (mTimeCalc.isTimeHourEnabled()) {
					clickBtn(TimeCalcEngine.TCE_TIME_ABSOLUTE);
					return true;
				}
				break;
			}
		}
		// Anything not consumed above, including keys whose action is disabled, goes to the
		// default handler, as Back does in calculator mode.
		return super.onKeyDown(keyCode, event);
	}

	//=======================================================================================
	// Create option menu.
	//=======================================================================================
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item;

		// If this activity is not already opened.
		item = menu.findItem(R.id.helpItem);
		if (item != null) {
			// The help and calculator items swap: each is hidden while its own screen is shown.
			item.setVisible((mDisplayMode != DisplayMode.DISPLAY_HELP));
		}

		item = menu.findItem(R.id.calcItem);
		if (item != null) {
			item.setVisible((mDisplayMode != DisplayMode.DISPLAY_CALC));
		}

		// Set menu items as checked or not according to time format.
		if (mTimeFormat12) {
			item = menu.findItem(R.id.timeformat12Item);
		}
		else {
			item = menu.findItem(R.id.timeformat24Item);
		}
		if (item != null) {
			item.setChecked(true);
		}

		// Set menu items as checked or not according to time separator format: : or h/m/s
		if (mTimeSeparatorMMSS) {
			item = menu.findItem(R.id.timeformatMMSS);
		}
		else {
			item = menu.findItem(R.id.timeformatHHMM);
		}
		if (item != null) {
			item.setChecked(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True for handled items; unknown ids return false so the framework can dispatch them
		// elsewhere.
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.calcItem : {
			// Close help activity and display calc activity.
			displayCalc(false);
			break;
		}
		case R.id.helpItem : {
			// Display calc help activity.
			displayHelp();
			break;
		}
		case R.id.timeformat12Item : {
			// Set time format in 12 hours format.
			setTimeFormat12(true);
			break;
		}
		case R.id.timeformat24Item : {
			// Set time format in 24 hours format.
			setTimeFormat12(false);
			break;
		}
		case R.id.timeformatHHMM : {
			// Set time separator in HH:MM format.
			setTimeSeparatorMMSS(false);
			break;
		}
		case R.id.timeformatMMSS : {
			// Set time separator in MM:SS format.
			setTimeSeparatorMMSS(true);
			break;
		}
		default :
			ret = false;
			break;
		}
		return ret;
	}

	//=======================================================================================
	// Context menu.
	//=======================================================================================
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Inflate menu.
		MenuInflater menuInflater = getMenuInflater();
		MenuItem menuItem;

		// Test if the context menu is in result view.
		ViewResult viewResult = (ViewResult) findViewById(R.id.viewResult);
		// Only the result view gets a menu: the history menu while it shows history, otherwise the
		// copy menu when at least one copy is possible; in all other cases nothing is inflated.
		if (v == viewResult) {
			if (viewResult.isHistoricView()) {
				menuInflater.inflate(R.menu.menu_history, menu);
				menu.setHeaderTitle(getString(R.string.menu_history));
			}
			else if (mTimeCalc.isCopyOperationEnabled() || mTimeCalc.isCopyResultEnabled()) {
				menuInflater.inflate(R.menu.menu_copy, menu);
				menu.setHeaderTitle(getString(R.string.menu_copy));

				menuItem = menu.findItem(R.id.copyOperationItem);
				if (menuItem != null) {
					// When only one kind of copy is possible, the other item stays listed but
					// disabled.
					menuItem.setEnabled(mTimeCalc.isCopyOperationEnabled());
				}

				menuItem = menu.findItem(R.id.copyResultItem);
				if (menuItem != null) {
					menuItem.setEnabled(mTimeCalc.isCopyResultEnabled());
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.copyOperationItem : {
			copyOperation();
			break;
		}
		case R.id.copyResultItem : {
			copyResult();
			break;
		}
		case R.id.copyHistoryItem : {
			copyHistory();
			break;
		}
		case R.id.clearHistoryItem : {
			clearHistory();
			break;
		}
		default :
			ret = false;
			break;
		}
		return ret;
	}

	//=======================================================================================
	// Contextual menu commands.
	//=======================================================================================
	private void copyHistory() {
		logCommand("copyHistory");
		mTimeCalc.copyHistory();
		// The clipboard text is logged after the copy so a replay log records what was copied;
		// copying changes nothing on screen, so no updateGui is needed.
		logClipboard();
	}

	private void clearHistory() {
		logCommand("clearHistory");
		mTimeCalc.clearHistory();
		// Clearing changes the displayed history, so the GUI is refreshed and, with logging on,
		// its state is dumped.
		updateGui();
	}

	private void copyOperation() {
		logCommand("copyOperation");
		mTimeCalc.copyOperation();
		logClipboard();
	}

	private void copyResult() {
		logCommand("copyResult");
		mTimeCalc.copyResult();
		logClipboard();
	}

	//=======================================================================================
	// Replay mode: Logging
	//=======================================================================================
	public void setLogFile(String logFile) {
		// A non-empty name opens a Logger and resets the format and display settings for a
		// repeatable replay; null or an empty name turns logging off.
		if ((null != logFile) && (logFile.length() > 0)) {
			mLogger = new Logger(logFile);
			setDefaultSettingsForReplay();
		}
		else {
			mLogger = null;
		}
	}

	private void setLogMode(int logMode) {
		if (null != mLogger) {
			// The change is itself logged in the form executeCmd parses, e.g. setLogMode(2), so
			// replaying the log applies it again.
			mLogger.writeInput("setLogMode(" + logMode + ")");
		}
		mLogMode = logMode;
	}

	private void logCommand(String command) {
		if (null != mLogger) {
			mLogger.writeInput(command);
		}
	}

	private void logComment(String comment) {
		if (null != mLogger) {
			// Log comments start with ';', and one is prepended when missing. Example: "start"
			// becomes ";start" and an empty string becomes ";".
			if ((0 == comment.length()) || (';' != comment.charAt(0))) {
				comment = ";" + comment;
			}
			mLogger.writeInput(comment);
		}
	}

	private void logGuiUpdated() {
		if (null != mLogger) {
			// With the 0x02 flag, updates after which isFinalResult() is false write nothing. With
			// mode 2, a digit press in the middle of an expression leaves no dump, while a press
			// that yields a final result writes one.
			if (0 != (mLogMode & LOG_MODE_DUMP_STATE_ONLY_IF_RESULT)) {
				if (!mTimeCalc.isFinalResult()) {
					return;
				}
			}

			// Leaving sizes out keeps this output the same across screen sizes.
			logButtonsState(false); // Log buttons without size.
			logTimeCalcEngineState();
			// An empty output line closes the block for this update.
			mLogger.writeOutput("");
		}
	}

	private String buttonStateToString(int resId, boolean includeSize) {
		// The format is the quoted label and E or D, plus W= and H= in pixels when asked, e.g. '7'
		// E W=120 H=96. A missing button gives an empty string.
		String ret = "";
		Button button = (Button) findViewById(resId);
		if (button != null) {
			ret = "'" + button.getText() + "'";
			ret += " " + (button.isEnabled() ? "E" : "D");
			if (includeSize) {
				ret += " W=" + button.getWidth();
				ret += " H=" + button.getHeight();
			}
		}
		// Multi-line labels are flattened, so each button stays on its log line.
		ret = ret.replace("\n", " ");
		return ret;
	}

	private void logButtonsState(boolean includeSize) {
		if (null != mLogger) {
			mLogger.writeOutput("Button status:");
			// Four lines in a fixed order: digits, operators, editing keys, then the hours,
			// minutes, seconds and modulo buttons.
			String line = "  " + buttonStateToString(R.id.button0, includeSize) + ", ";
			line += buttonStateToString(R.id.button1, includeSize) + ", ";
			line += buttonStateToString(R.id.button2, includeSize) + ", ";
			line += buttonStateToString(R.id.button3, includeSize) + ", ";
			line += buttonStateToString(R.id.button4, includeSize) + ", ";
			line += buttonStateToString(R.id.button5, includeSize) + ", ";
			line += buttonStateToString(R.id.button6, includeSize) + ", ";
			line += buttonStateToString(R.id.button7, includeSize) + ", ";
			line += buttonStateToString(R.id.button8, includeSize) + ", ";
			line += buttonStateToString(R.id.button9, includeSize);
			mLogger.writeOutput(line);

			line = "  " + buttonStateToString(R.id.buttonDivide, includeSize) + ", ";
			line += buttonStateToString(R.id.buttonMultiply, includeSize) + ", ";
			line += buttonStateToString(R.id.buttonPlus, includeSize) + ", ";
			line += buttonStateToString(R.id.buttonMinus, includeSize) + ", ";
			line += buttonStateToString(R.id.buttonEqual, includeSize);
			mLogger.writeOutput(line);

			line = "  " + buttonStateToString(R.id.buttonDot, includeSize) + ", ";
			line += buttonStateToString(R.id.buttonSemicolumn, includeSize) + ", ";
			line += buttonStateToString(R.id.buttonClear, includeSize) + ", ";
			line += buttonStateToString(R.id.buttonBackspace, includeSize) + ", ";
			line += buttonStateToString(R.id.buttonParenthesis, includeSize);
			mLogger.writeOutput(line);

			line = "  " + buttonStateToString(R.id.buttonHours, includeSize) + ", ";
			line += buttonStateToString(R.id.buttonMinutes, includeSize) + ", ";
			line += buttonStateToString(R.id.buttonSeconds, includeSize) + ", ";
			line += buttonStateToString(R.id.buttonModulo, includeSize);
			mLogger.writeOutput(line);
		}
	}

	private void logTimeCalcEngineState() {
		if (null != mLogger) {
			mLogger.writeOutput("TimeCalcEngine:");
			// Bit 0x01 of the log mode selects the full engine state instead of the partial one.
			mLogger.writeOutput(mTimeCalc.getEngineState((0 != (mLogMode & LOG_MODE_DUMP_ENGINE_ALL))));
		}
	}

	private void logClipboard() {
		if (null != mLogger) {
			mLogger.writeOutput("Clipboard:");
			mLogger.writeOutput(mTimeCalc.getClipboard());
		}
	}

	//=======================================================================================
	// Replay mode: execute command.
	//=======================================================================================
	public void executeCmd(final String cmd) {
		try {
			// An empty command is ignored; a null one throws and lands in the catch below.
			if (cmd.length() <= 0) {
				return;
			}

			// Commets are handles as if they were commands to have them included in simulation history
			if (';' == cmd.charAt(0)) {
				// A comment is logged and then still goes through parsing; because its first token
				// starts with ';', it matches no command and nothing else happens.
				logComment(cmd);
			}

			// Handle commands like cmd(param0, param1,...)
			String[] tokens = cmd.split("\\(");
			final int btnNum;
			if (tokens.length < 1) {
				return;
			}

			if (tokens[0].equals("clickBtn")) {
				// Command is "clickBtn(btnNum)", parse params and make button click sync.
				if (tokens.length < 2) {
					return;
				}
				// The number is taken up to the first comma, as in the logged form clickBtn(5,
				// name). Without a comma the ')' stays on the number, parseInt throws, and the
				// catch reports it.
				tokens = tokens[1].split(",");
				if (tokens.length < 1) {
					return;
				}

				btnNum = Integer.parseInt(tokens[0]);
				// Cleared before posting, so a true left over from the previous command cannot end
				// the wait early.
				mReplayCmdDone = false;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						clickBtn(btnNum);
						mReplayCmdDone = true;
					}
				});
				// Polls every 10 ms until the main thread has run the click. executeCmd must run
				// on another thread: on the main thread the posted runnable could never run.
				while (!mReplayCmdDone) {
					Thread.sleep(10);
				}
			}
			else if (tokens[0].equals("setLogMode")) {
				// Command is "setLogMode(mode)", parse params and set log mode.
				if (tokens.length < 2) {
					return;
				}

				// Strips the closing parenthesis: "3)" splits to "3", giving log mode 3.
				tokens = tokens[1].split("\\)");
				if (tokens.length < 1) {
					return;
				}

				int logMode = Integer.parseInt(tokens[0]);
				setLogMode(logMode);
			}
			else if (tokens[0].equals("setTimeFormat12")) {
				// GUI commands, handle as synch commands to keep GUI stable.
				mReplayCmdDone = false;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						setTimeFormat12(true);
						mReplayCmdDone = true;
					}
				});
				while (!mReplayCmdDone) {
					Thread.sleep(10);
				}
			}
			else if (tokens[0].equals("setTimeFormat24")) {
				// GUI commands, handle as synch commands to keep GUI stable.
				mReplayCmdDone = false;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						setTimeFormat12(false);
						mReplayCmdDone = true;
					}
				});
				while (!mReplayCmdDone) {
					Thread.sleep(10);
				}
			}
			else if (tokens[0].equals("setTimeSeparatorMMSS")) {
				// GUI commands, handle as synch commands to keep GUI stable.
				mReplayCmdDone = false;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						setTimeSeparatorMMSS(true);
						mReplayCmdDone = true;
					}
				});
				while (!mReplayCmdDone) {
					Thread.sleep(10);
				}
			}
			else if (tokens[0].equals("setTimeSeparatorHHMM")) {
				// GUI commands, handle as synch commands to keep GUI stable.
				mReplayCmdDone = false;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						setTimeSeparatorMMSS(false);
						mReplayCmdDone = true;
					}
				});
				while (!mReplayCmdDone) {
					Thread.sleep(10);
				}
			}
			else if (tokens[0].equals("displayHelp")) {
				// GUI commands, handle as synch commands to keep GUI stable.
				mReplayCmdDone = false;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						displayHelp();
						mReplayCmdDone = true;
					}
				});
				while (!mReplayCmdDone) {
					Thread.sleep(10);
				}
			}
			else if (tokens[0].equals("copyHistory")) {
				// GUI commands, handle as synch commands to keep GUI stable.
				mReplayCmdDone = false;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						copyHistory();
						mReplayCmdDone = true;
					}
				});
				while (!mReplayCmdDone) {
					Thread.sleep(10);
				}
			}
			else if (tokens[0].equals("clearHistory")) {
				// GUI commands, handle as synch commands to keep GUI stable.
				mReplayCmdDone = false;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						clearHistory();
						mReplayCmdDone = true;
					}
				});
				while (!mReplayCmdDone) {
					Thread.sleep(10);
				}
			}
			else if (tokens[0].equals("copyOperation")) {
				// GUI commands, handle as synch commands to keep GUI stable.
				mReplayCmdDone = false;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						copyOperation();
						mReplayCmdDone = true;
					}
				});
				while (!mReplayCmdDone) {
					Thread.sleep(10);
				}
			}
			else if (tokens[0].equals("copyResult")) {
				// GUI commands, handle as synch commands to keep GUI stable.
				mReplayCmdDone = false;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						copyResult();
						mReplayCmdDone = true;
					}
				});
				while (!mReplayCmdDone) {
					Thread.sleep(10);
				}
			}
			else if (tokens[0].equals("displayCalc")) {
				// GUI commands, handle as synch commands to keep GUI stable.
				mReplayCmdDone = false;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						displayCalc(false);
						mReplayCmdDone = true;
					}
				});
				while (!mReplayCmdDone) {
					Thread.sleep(10);
				}
			}
			else if (tokens[0].equals("closeKeyboard")) {
				// GUI commands, handle as synch commands to keep GUI stable.
				mReplayCmdDone = false;
				// The drawer is looked up from the calling thread; when none exists, the command
				// is skipped without waiting.
				final SlidingDrawer sliding = (SlidingDrawer) findViewById(R.id.slidingKeyboard);
				if (sliding != null) {
					sliding.post(new Runnable() {
						@Override
						public void run() {
							sliding.close();
							mReplayCmdDone = true;
						}
					});
					while (!mReplayCmdDone) {
						Thread.sleep(10);
					}
				}
			}
			else if (tokens[0].equals("openKeyboard")) {
				// GUI commands, handle as synch commands to keep GUI stable.
				mReplayCmdDone = false;
				final SlidingDrawer sliding = (SlidingDrawer) findViewById(R.id.slidingKeyboard);
				if (sliding != null) {
					sliding.post(new Runnable() {
						@Override
						public void run() {
							sliding.open();
							mReplayCmdDone = true;
						}
					});
					while (!mReplayCmdDone) {
						Thread.sleep(10);
					}
				}
			}
		}
		catch (Exception e) {
			// Any parse or interrupt failure only prints the stack trace; the command is dropped
			// and the caller can go on with the next one.
			e.printStackTrace();
		}
	}
}
