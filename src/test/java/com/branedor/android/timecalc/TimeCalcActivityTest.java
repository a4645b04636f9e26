/*
 * Drives the whole activity under Robolectric with native graphics, the way a user would: keys are
 * found by id and clicked, hardware keys go through onKeyDown, and the overflow and context menus
 * are opened and chosen. The engine is read back by reflection through CalcTestSupport, so
 * assertions check the display text, the operation line, or the input with its a or p as the
 * screen shows them. Every test starts in 24-hour, MM:SS format, chosen in start() through the
 * menu. Some tests switch the default locale to Arabic (Egypt) to check that digits stay 0-9.
 */
package com.branedor.android.timecalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * One test a job of ../shared/JOBS.md, through the activity as the app joins it: real keys
 * clicked, keys typed through onKeyDown, real menus opened.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimeCalcActivityTest {
	/**
	 * Kept so that tests can pause, recreate or reconfigure this same activity, not just read it.
	 */
	private ActivityController<TimeCalcActivity> controller;
	private TimeCalcActivity activity;

	@Before
	public void start() {
		// setup() runs create, start and resume, so the views and menus exist before any test code
		// runs.
		controller = Robolectric.buildActivity(TimeCalcActivity.class).setup();
		activity = controller.get();
		// The format flags are static fields of the activity (CalcTestSupport writes them with a
		// null owner), so they outlive one test's activity and must be set again here.
		menu(R.id.timeformat24Item);
		menu(R.id.timeformatMMSS);
	}

	//=== helpers ===
	private static void idle() {
		// Runs everything queued on the main looper, so work a click or command hands to it has
		// finished before the next step reads the state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The key a character stands for: h m s are the Hours, Minutes, Seconds keys, % the Mod/Now key, < Back, C Clear. */
	private CalcButton key(char c) {
		int id;
		switch (c) {
		case '.': id = R.id.buttonDot; break;
		case ':': id = R.id.buttonSemicolumn; break;
		// One key both opens and closes blocks, so both parentheses map to it.
		case '(': case ')': id = R.id.buttonParenthesis; break;
		case '<': id = R.id.buttonBackspace; break;
		case 'C': id = R.id.buttonClear; break;
		case '/': id = R.id.buttonDivide; break;
		case '*': id = R.id.buttonMultiply; break;
		case '+': id = R.id.buttonPlus; break;
		case '-': id = R.id.buttonMinus; break;
		case '=': id = R.id.buttonEqual; break;
		case 'h': id = R.id.buttonHours; break;
		case 'm': id = R.id.buttonMinutes; break;
		case 's': id = R.id.buttonSeconds; break;
		case '%': id = R.id.buttonModulo; break;
		// Any other character is taken as a digit: c - '0' indexes the array, so '7' gives index
		// 7, while a character missing from this switch, such as 'x', is out of range and throws.
		default: id = new int[] {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
				R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9}[c - '0'];
		}
		return activity.findViewById(id);
	}

	/** Taps each key, as a user can: only an enabled one. */
	private void tap(String keys) {
		for (char c : keys.toCharArray()) {
			CalcButton button = key(c);
			// Fails instead of clicking a disabled key, so a sequence passes only if every key in
			// it was enabled when its turn came; the message carries the display at that moment.
			assertTrue("key " + c + " enabled before " + display(), button.isEnabled());
			button.performClick();
			idle();
		}
	}

	private void type(String keys) {
		// Goes through the same virtual-keyboard path as TimeCalcStart, so typed keys reach
		// onKeyDown just as on a device.
		TimeCalcStart.typeKeys(activity, keys);
		idle();
	}

	private String label(char c) {
		return key(c).getText().toString();
	}

	private TimeCalcEngine engine() {
		// Read again on every call, so after a recreation the new activity's engine is the one
		// checked.
		return (TimeCalcEngine) CalcTestSupport.field(TimeCalcActivity.class, "mTimeCalc", activity);
	}

	private String display() {
		return CalcTestSupport.display(engine());
	}

	private String operation() {
		return CalcTestSupport.operation(engine());
	}

	private String userInput() {
		return CalcTestSupport.userInput(engine());
	}

	private Toolbar toolbar() {
		return activity.findViewById(androidx.appcompat.R.id.action_bar);
	}

	/** Opens the overflow menu as a tap on it does, so the activity prepares it, and returns it. */
	private Menu openMenu() {
		// Showing the overflow makes the activity prepare its menu, so visibility and check marks
		// are current; the menu is hidden again before the same Menu object is returned.
		toolbar().showOverflowMenu();
		idle();
		Menu menu = toolbar().getMenu();
		toolbar().hideOverflowMenu();
		return menu;
	}

	private void menu(int itemId) {
		// Fails the test when the menu runs nothing for that id, such as for a missing or hidden
		// choice.
		assertTrue(openMenu().performIdentifierAction(itemId, 0));
		idle();
	}

	/** Long-presses the result view: the context menu's dialog, or null when it has no menu. */
	private AlertDialog longPressResult() {
		// Forgets the dialogs of earlier long presses, so the dialog returned below can only come
		// from this one.
		ShadowAlertDialog.reset();
		activity.findViewById(R.id.viewResult).performLongClick();
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private List<MenuItem> contextItems() {
		AlertDialog dialog = longPressResult();
		List<MenuItem> items = new ArrayList<>();
		// Each adapter entry of the context menu's dialog is the MenuItem itself, so ids and
		// enabled states can be read.
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
			items.add((MenuItem) dialog.getListView().getAdapter().getItem(i));
		}
		// Dismissed so that the next long press opens a fresh dialog.
		dialog.dismiss();
		return items;
	}

	private void chooseContextItem(int itemId) {
		ListView list = longPressResult().getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			MenuItem item = (MenuItem) list.getAdapter().getItem(i);
			if (item.getItemId() == itemId) {
				// A disabled item fails the test instead of being clicked.
				assertTrue(item.isEnabled());
				shadowOf(list).performItemClick(i);
				idle();
				return;
			}
		}
		// Reached only when the dialog lists no item with that id.
		throw new AssertionError("no context item " + itemId);
	}

	private String clipboard() {
		ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
		return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
	}

	private SlidingDrawer drawer() {
		return activity.findViewById(R.id.slidingKeyboard);
	}

	private int handleImage() {
		ImageView handle = activity.findViewById(R.id.slidingKeyboardHandle);
		// The resource id the handle's bitmap was made from tells the up arrow from the down
		// arrow.
		return shadowOf(((BitmapDrawable) handle.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	//=== jobs ===
	@Test
	public void startShowsEveryKeyLabelledAndEnabledForEmptyInput() {
		// With empty input only these keys may be enabled: / * = : and the h m s keys are off,
		// while + and - stay on and every other key here is on.
		String enabled = "0123456789.+-(C<%";
		// Keys whose label is the character itself; the others are checked against the constant
		// and string resources below.
		String labels = "0123456789.:(C/*+-=";
		for (char c : "0123456789.:(<C/*+-=hms%".toCharArray()) {
			assertNotNull("key " + c, key(c));
			assertEquals("key " + c + " enabled", enabled.indexOf(c) >= 0, key(c).isEnabled());
			if (labels.indexOf(c) >= 0) {
				assertEquals(String.valueOf(c), label(c));
			}
		}
		assertEquals(Tags.BTN_BACKSPACE, label('<'));
		assertEquals(activity.getString(R.string.btn_hours), label('h'));
		assertEquals(activity.getString(R.string.btn_minutes), label('m'));
		assertEquals(activity.getString(R.string.btn_seconds), label('s'));
		assertEquals(activity.getString(R.string.btn_now), label('%'));
		// The keypad drawer starts open and the display starts at 0.
		assertTrue(drawer().isOpened());
		assertEquals("0", display());
	}

	@Test
	public void numbersFollowOperatorPriorityAndDivideByZeroShowsTheError() {
		// 2+3*4 gives 14, not 20, so multiplication binds before addition; each = ends the
		// operation and the next tap starts a new one.
		tap("2+3*4=");
		assertEquals("14", display());
		tap("1.5*2=");
		assertEquals("3", display());
		tap("7/0=");
		// After dividing by zero the display holds the error message and + is off.
		assertEquals(activity.getString(R.string.time_divide0), display());
		assertFalse(key('+').isEnabled());

		// a device whose locale writes other digits types and reads back 0-9
		Locale.setDefault(new Locale("ar", "EG"));
		// C comes first so that the error from the division is cleared before typing.
		tap("C12.5+1=");
		assertEquals("13.5", display());
	}

	@Test
	public void timesAddAndTakeTheUnitOfABareNumberFromTheTime() {
		// 90 minutes plus 45 minutes is 135 minutes, shown as 2h15m.
		tap("1h30m+45m=");
		assertEquals("2h15m", display());
		// In MM:SS format 1:30 is 1 minute 30 seconds and the bare 15 takes the last field's unit,
		// seconds: 90 + 15 = 105 s, shown as 0:01:45.
		tap("1:30+15=");
		assertEquals("0:01:45", display());
		// In HH:MM format the same keys read as 1 hour 30 minutes plus 15 minutes, giving 1:45.
		menu(R.id.timeformatHHMM);
		tap("1:30+15=");
		assertEquals("1:45", display());
		assertEquals("1:30+15=1:45", operation());
		// A time divided by a time is a plain number: 60 minutes / 30 minutes = 2.
		tap("1h/30m=");
		assertEquals("2", display());
	}

	@Test
	public void timeKeysChangeRoleToConvertAndModuloDay() {
		tap("1h30m");
		// Once a time is complete the Hours key offers conversion to hours, and each later
		// conversion relabels the keys again.
		assertEquals(activity.getString(R.string.btn_to_hours), label('h'));
		// The chain traces one value: 1h30m is 1.5 hours, 90 minutes, 5400 seconds, then back to
		// 1h30m.
		tap("h");
		assertEquals("1.5H", display());
		assertEquals(activity.getString(R.string.btn_to_hms), label('h'));
		assertEquals(activity.getString(R.string.btn_to_minutes), label('m'));
		tap("m");
		assertEquals("90M", display());
		tap("s");
		assertEquals("5400S", display());
		assertEquals(activity.getString(R.string.btn_to_hms), label('s'));
		tap("s");
		assertEquals("1h30m", display());
		// A time of 25h turns the Now key into modulo-day, and 25 h mod 24 h leaves 1H.
		tap("25h");
		assertEquals(activity.getString(R.string.btn_moduloDay), label('%'));
		tap("%");
		assertEquals("1H", display());
	}

	@Test
	public void nowKeyEntersTheCurrentTime() {
		assertEquals(activity.getString(R.string.btn_now), label('%'));
		// Seconds since midnight in UTC, taken before the tap.
		long before = System.currentTimeMillis() / 1000 % 86400;
		tap("%");
		String now = display();
		// Now enters hours with one or two digits, then minutes and seconds with two digits each.
		assertTrue(now, now.matches("\\d{1,2}h\\d\\dm\\d\\ds"));
		String[] parts = now.split("[hms]");
		long seconds = Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
		long zone = java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
		// Shown local time, less the UTC start and the zone offset, should be the few seconds the
		// tap took; floorMod wraps across midnight. With offset +3600, start 82800 and a shown 2:
		// 2 - 82800 - 3600 = -86398, which wraps to 2.
		long diff = Math.floorMod(seconds - before - zone, 86400);
		// The window allows up to 4 seconds either way, so a clock tick just before the start (a
		// diff of 86399) also passes.
		assertTrue(now, diff < 5 || diff > 86395);

		Locale.setDefault(new Locale("ar", "EG"));
		// Java's \d matches only ASCII 0-9 unless UNICODE_CHARACTER_CLASS is set, so this also
		// checks that the digits were not localized.
		tap("C%");
		assertTrue(display(), display().matches("\\d{1,2}h\\d\\dm\\d\\ds"));
	}

	@Test
	public void twelveHourModeCyclesAmPmAbsoluteAndShowsResultsWithAOrP() {
		menu(R.id.timeformat12Item);
		menu(R.id.timeformatHHMM);
		tap("3:15");
		// After a complete HH:MM time the : key cycles the mode, labelled with the choice it will
		// set next: AM, then PM, then ABSOLUTE.
		assertEquals("AM", label(':'));
		tap(":");
		assertEquals("3:15a", userInput());
		assertEquals("PM", label(':'));
		tap(":");
		assertEquals("3:15p", userInput());
		assertEquals("ABSOLUTE", label(':'));
		tap(":");
		assertEquals("3:15", userInput());
		// After ABSOLUTE two more taps set a, then p, so 3:15p plus 2 (minutes, the last field in
		// HH:MM) gives 3:17p.
		tap("::+2=");
		assertEquals("3:17p", display());
		menu(R.id.timeformatMMSS);
		// In MM:SS format the cycle is offered only after a full h:m:s time.
		tap("3:15:00");
		assertEquals("AM", label(':'));
	}

	@Test
	public void parenthesisKeyOpensAndClosesBlocks() {
		assertEquals("(", label('('));
		// While a block is open the key shows ) and closes it; after the close it shows () and is
		// off.
		tap("(1h+30m");
		assertEquals(")", label(')'));
		tap(")");
		assertEquals("()", label('('));
		assertFalse(key('(').isEnabled());
		// The closed block is worked out first: (1h+30m)*2 = 1h30m*2 = 3h.
		tap("*2=");
		assertEquals("3h", display());
	}

	@Test
	public void backspacePopsOperandsAndReopensBlocksAndClearResets() {
		// The first backspace empties the 3; the second pops the + and gives 12 back as input,
		// with no operation left above it.
		tap("12+3");
		tap("<");
		assertEquals("", display());
		tap("<");
		assertEquals("12", display());
		assertEquals("", operation());
		// One backspace after the closing parenthesis reopens the block and gives back its last
		// operand, 2, for editing.
		tap("C(1+2)");
		tap("<");
		assertEquals("(1+", operation());
		assertEquals("2", display());
		tap("C");
		assertEquals("0", display());
		assertEquals("", operation());

		menu(R.id.timeformat12Item);
		menu(R.id.timeformatHHMM);
		// 3:15: sets AM; backspace then pops the +, and the 3:15a comes back whole, with the a in
		// the input though not in the display.
		tap("3:15:+<");
		assertEquals("3:15", display());
		assertEquals("3:15a", userInput());

		// a block is worked out again once a token is taken out of it or out of a block inside it
		tap("C(1h+2h)*2<<<<<=");
		// The operation line shows (1H)=1H, so the block's value was worked out again from what
		// was left instead of keeping its earlier 3H.
		assertEquals("(1H)=1H", operation());
		tap("C((1+2))*2<<<<5))=");
		// 26 is 1+25: the backspaces reach the 2 inside both blocks, the 5 extends it to 25, and
		// both reopened blocks are worked out again.
		assertEquals("26", display());

		Locale.setDefault(new Locale("ar", "EG"));
		// Under the Arabic locale too, popping the + gives 1h30m back unchanged.
		tap("C1h30m+<=");
		assertEquals("1h30m", display());
	}

	@Test
	public void historyKeepsFinishedOperationsAndShowsThemWithTheKeypadClosed() {
		// Two operations finished by = and a third still being typed; closing the keypad puts the
		// result view in its history layout, with all three rows, the unfinished one included.
		tap("1+1=2+2=3+4");
		drawer().close();
		idle();
		ViewResult view = activity.findViewById(R.id.viewResult);
		assertTrue(view.isHistoricView());
		assertEquals(3, engine().getScreenData().getHistorySize());
		engine().copyHistory();
		// The copy ends with the unfinished row, which has no result yet.
		assertEquals("1+1 = 2\n2+2 = 4\n3+4", clipboard());

		// the current row with no input draws the operation alone
		ViewResultData data = new ViewResultData();
		data.setCurrentOperation(new TokenInputBlock());
		data.setUserInput((TokenInput) null);
		// The null input must not break measuring, and a row with nothing to draw takes no height.
		assertEquals(0, data.measureHistory(0, 20), 0);
	}

	@Test
	public void contextMenuCopiesWithTheKeypadOpenAndHandlesHistoryWithItClosed() {
		tap("1h30m+15s");
		List<MenuItem> items = contextItems();
		// Before any result the keypad-open menu has two items, the first enabled and the second
		// off.
		assertEquals(2, items.size());
		assertTrue(items.get(0).isEnabled());
		assertFalse(items.get(1).isEnabled());
		chooseContextItem(R.id.copyOperationItem);
		assertEquals("1h30m+15s", clipboard());
		// = finishes the operation at 1h30m15s and m converts that to minutes: 90 + 15/60 = 90.25.
		tap("=m");
		chooseContextItem(R.id.copyResultItem);
		assertEquals("90.25Min", clipboard());
		chooseContextItem(R.id.copyOperationItem);
		// After the conversion the copied operation is the converted value and its result, with
		// the unit spelled Min.
		assertEquals("1h30m15s = 90.25Min", clipboard());

		drawer().close();
		idle();
		items = contextItems();
		// With the keypad closed the menu offers history instead, and copy history is its first
		// item.
		assertEquals(R.id.copyHistoryItem, items.get(0).getItemId());
		chooseContextItem(R.id.copyHistoryItem);
		// Each history row is copied as operation = result, with the typed seconds unit spelled
		// Sec.
		assertEquals("1h30m+15Sec = 1h30m15s\n1h30m15s = 90.25Min", clipboard());
		chooseContextItem(R.id.clearHistoryItem);
		// Clearing leaves only the current row, and copying history is then off.
		assertEquals(1, engine().getScreenData().getHistorySize());
		assertFalse(engine().isCopyHistoryEnabled());
	}

	@Test
	public void helpShowsTheHelpAssetAndBackOrTheMenuReturnsToTheKeypad() throws Exception {
		// The Calc item is hidden while the keypad shows; Help swaps the screen for a WebView
		// loading the help file from the app's assets, so the keypad buttons are gone.
		assertFalse(openMenu().findItem(R.id.calcItem).isVisible());
		menu(R.id.helpItem);
		WebView help = activity.findViewById(R.id.help_webView);
		String url = shadowOf(help).getLastLoadedUrl();
		assertEquals("file:///android_asset/" + activity.getString(R.string.help_filename), url);
		// open() throws IOException if the asset is missing, so this proves the loaded file
		// exists.
		activity.getAssets().open(activity.getString(R.string.help_filename)).close();
		assertNull(activity.findViewById(R.id.button1));

		// Back is consumed and brings the keypad back.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertNotNull(activity.findViewById(R.id.button1));

		menu(R.id.helpItem);
		// While help shows, the menu swaps Help for Calc, and Calc brings back a working keypad.
		Menu menu = openMenu();
		assertFalse(menu.findItem(R.id.helpItem).isVisible());
		assertTrue(menu.findItem(R.id.calcItem).isVisible());
		menu(R.id.calcItem);
		tap("1+1=");
		assertEquals("2", display());
	}

	@Test
	public void formatMenusShowTheirChoiceAndKeepItAcrossARestart() {
		// Robolectric's en-US locale makes 12-hour the default guess; the start chose 24-hour.
		menu(R.id.timeformatHHMM);
		Menu menu = openMenu();
		assertTrue(menu.findItem(R.id.timeformat24Item).isChecked());
		assertFalse(menu.findItem(R.id.timeformat12Item).isChecked());
		assertTrue(menu.findItem(R.id.timeformatHHMM).isChecked());
		assertFalse(menu.findItem(R.id.timeformatMMSS).isChecked());

		// After a full teardown and a new activity, the flags and the check marks still say
		// 24-hour HH:MM, and 1:30 is read as hours and minutes.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(TimeCalcActivity.class).setup();
		activity = controller.get();
		assertFalse(TimeCalcActivity.is12HoursTimeFormat());
		assertFalse(TimeCalcActivity.isTimeSeparatorMMSS());
		menu = openMenu();
		assertTrue(menu.findItem(R.id.timeformat24Item).isChecked());
		assertTrue(menu.findItem(R.id.timeformatHHMM).isChecked());
		tap("1:30=");
		assertEquals("1:30", display());

		menu(R.id.timeformat12Item);
		menu(R.id.timeformatMMSS);
		// Both flags follow the menu choices straight away.
		assertTrue(TimeCalcActivity.is12HoursTimeFormat());
		assertTrue(TimeCalcActivity.isTimeSeparatorMMSS());
	}

	@Test
	public void hardwareKeysGiveWhatTheSameTapsGive() {
		// Hardware keys give the same results as tapping the same keys.
		type("1h30m+45m=");
		assertEquals("2h15m", display());
		type("(2+3)*4=");
		assertEquals("20", display());
		// A second and third dot are ignored on a number that already has one.
		type("1.5..");
		assertEquals("1.5", display());
		// DEL trims one character, leaving 1 and the dot.
		activity.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertEquals("1.", display());
		activity.onKeyDown(KeyEvent.KEYCODE_CLEAR, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CLEAR));
		assertEquals("0", display());
		// % after 25h is modulo-day, as with the tap; after a plain 5 it changes nothing.
		type("25h%");
		assertEquals("1H", display());
		type("5%");
		assertEquals("5", display());
		// Enter finishes the operation as = does, giving 5=5.
		activity.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("5", display());
		assertEquals("5=5", operation());
	}

	@Test
	public void drawerFlipsTheHandleExpandsTheResultAndSurvivesRecreation() {
		ViewResult view = activity.findViewById(R.id.viewResult);
		assertFalse(view.isHistoricView());
		// With the keypad open the result view is compact and the handle points down; closing the
		// drawer flips both.
		assertEquals(R.drawable.btn_slider_down, handleImage());
		drawer().close();
		idle();
		assertTrue(view.isHistoricView());
		assertEquals(R.drawable.btn_slider_up, handleImage());

		// recreate() builds a new activity; the closed drawer, the history layout and the up arrow
		// carry over to it, and opening the drawer flips the arrow back.
		controller.recreate();
		activity = controller.get();
		idle();
		assertFalse(drawer().isOpened());
		assertTrue(((ViewResult) activity.findViewById(R.id.viewResult)).isHistoricView());
		assertEquals(R.drawable.btn_slider_up, handleImage());
		drawer().open();
		idle();
		assertEquals(R.drawable.btn_slider_down, handleImage());
	}

	@Test
	public void landscapeLaysTheScreenOutAgainWithWorkingKeys() {
		// Kept to prove that the keys were inflated again rather than the old views reused.
		View oldKey = key('1');
		RuntimeEnvironment.setQualifiers("+land");
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The qualifiers switch the resources to landscape, and configurationChange hands the new
		// configuration to the same activity, which assertSame confirms.
		controller.configurationChange(landscape);
		idle();
		// Moves the looper clock on 100 ms, so work queued with a delay of up to that runs before
		// the layout is measured.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		assertNotSame(oldKey, key('1'));
		assertSame(activity, controller.get());
		View main = activity.findViewById(R.id.mainLinearLayout);
		assertTrue(main.getWidth() > main.getHeight());
		// The drawer takes 80% of the main layout's height, cut to an int: a height of 401 gives
		// 320.
		assertEquals((int) (main.getHeight() * 0.8f), drawer().getLayoutParams().height);
		View result = activity.findViewById(R.id.viewResult);
		// The result view spans the full width of the main layout.
		assertEquals(main.getWidth(), result.getLayoutParams().width);
		tap("2*3=");
		assertEquals("6", display());
	}

	@Test
	public void replayRunsCommandsFromAnotherThreadAndLogsEachWithTheStateAfterIt() throws Exception {
		// The log goes to replay.log under the external storage directory, read back below.
		activity.setLogFile("replay.log");
		// The list holds a comment line and a malformed clickBtn(x) next to the valid commands.
		String[] lines = {"; a comment", "clickBtn(1, 1)", "clickBtn(x)", "clickBtn(101, +)", "clickBtn(2, 2)",
				"setLogMode(2)", "clickBtn(106, =)", "copyResult()", "copyOperation()", "setTimeFormat12()",
				"setTimeSeparatorHHMM()", "closeKeyboard()", "copyHistory()", "clearHistory()",
				"openKeyboard()", "setTimeFormat24()", "setTimeSeparatorMMSS()", "displayHelp()", "displayCalc()"};
		// The commands run off the main thread; the loop idles the main looper between 5 ms joins,
		// so work they hand to it runs while the thread waits.
		Thread replay = new Thread(() -> {
			for (String line : lines) {
				activity.executeCmd(line);
			}
		});
		replay.start();
		while (replay.isAlive()) {
			idle();
			replay.join(5);
		}
		idle();
		// After the whole replay the display is back at 0, the format is 24-hour and the keypad is
		// open.
		assertEquals("0", display());
		assertFalse(TimeCalcActivity.is12HoursTimeFormat());
		assertTrue(drawer().isOpened());

		String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "replay.log").toPath()), "UTF-8");
		// Each command is logged with an "i " prefix, comments included, and the state after it
		// with "o " prefixes.
		assertTrue(log, log.startsWith("i ; a comment\ni clickBtn(1, 1)\no Button status:\n"));
		assertTrue(log, log.contains("i clickBtn(101, +)\n"));
		// The malformed command does not reach the log.
		assertFalse(log, log.contains("clickBtn(x)"));
		// Log mode 2 dumps the state only after a final result.
		assertTrue(log, log.contains("i setLogMode(2)\ni clickBtn(106, =)\no Button status:\n"));
		// The state dump after = shows the display 3 and the operation 1+2=3, each indented by two
		// spaces.
		assertTrue(log, log.contains("o   display=3\no   mTopBlock=1+2=3\n"));
		// Copy commands are logged without parentheses, followed by what went to the clipboard.
		assertTrue(log, log.contains("i copyResult\no Clipboard:\no 3\ni copyOperation\no Clipboard:\no 1+2 = 3\n"));
		assertTrue(log, log.contains("i setTimeFormat12()\no Button status:\n"));
		// No state follows these commands, and an openKeyboard() line follows displayCalc() though
		// the list has none there.
		assertTrue(log, log.endsWith("i closeKeyboard()\ni copyHistory\no Clipboard:\no 1+2 = 3\ni clearHistory\ni openKeyboard()\n"
				+ "i setTimeFormat24()\ni setTimeSeparatorMMSS()\ni displayHelp()\ni displayCalc()\ni openKeyboard()\n"));
	}

	//=== result view ===
	@Test
	public void amPmOffsetFollowsTheTextSizeAfterAResize() {
		menu(R.id.timeformat12Item);
		// 12-hour format with the MM:SS from start(), so the final : marks the full time AM.
		tap("3:15:00:");
		ViewResult view = activity.findViewById(R.id.viewResult);
		for (int height : new int[] {200, 800}) {
			// Lays the view out at heights of 200 and 800, with height / 5 as the third argument
			// each time, and draws it for each.
			view.setLayoutSize(320, height, height / 5, false);
			final List<Float> ys = new ArrayList<>();
			final List<Float> sizes = new ArrayList<>();
			// A Canvas that records each drawText call's baseline and text size instead of
			// drawing.
			view.draw(new Canvas(android.graphics.Bitmap.createBitmap(400, 900, android.graphics.Bitmap.Config.ARGB_8888)) {
				@Override
				public void drawText(String text, float x, float y, Paint paint) {
					ys.add(y);
					sizes.add(paint.getTextSize());
				}
			});
			// the input "3:15:00" then its "a", raised by the digit height less the letter height
			float digitSize = sizes.get(0);
			Paint digits = new Paint();
			digits.setAntiAlias(true);
			digits.setTextSize(digitSize);
			Paint letters = new Paint(digits);
			letters.setTypeface(Typeface.DEFAULT_BOLD);
			// The letter paint is bold at 0.7 of the digit size.
			letters.setTextSize(digitSize * 0.7f);
			Rect rect = new Rect();
			digits.getTextBounds("0", 0, 1, rect);
			float expected = rect.height();
			letters.getTextBounds("a", 0, 1, rect);
			expected -= rect.height();
			// The expected raise comes from measured bounds of 0 and a at the size actually drawn,
			// so it holds for both layouts within 0.01.
			assertEquals(expected, ys.get(0) - ys.get(ys.size() - 1), 0.01f);
		}
	}
}
