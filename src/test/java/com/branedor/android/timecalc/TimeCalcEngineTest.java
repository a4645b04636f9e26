/*
 * Drives a TimeCalcEngine straight through onKeyClicked with numeric key codes, then reads its
 * display, operation line, input with its a or p, and is...Enabled queries. Each test builds the
 * code sequence from a short string, most starting with C to clear, and checks how typed text is
 * padded, which keys the input allows, conversions, signs, backspace, AM/PM, history length and
 * copied text. start() sets 24-hour MM:SS format through the static flags, and some tests switch
 * format midway.
 */
package com.branedor.android.timecalc;

import static com.branedor.android.timecalc.CalcTestSupport.display;
import static com.branedor.android.timecalc.CalcTestSupport.operation;
import static com.branedor.android.timecalc.CalcTestSupport.setTimeFormat;
import static com.branedor.android.timecalc.CalcTestSupport.userInput;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The engine's rules for what a key types and which keys are enabled, driven by key codes as the activity sends them. */
@RunWith(RobolectricTestRunner.class)
public class TimeCalcEngineTest {
	private TimeCalcEngine engine;

	@Before
	public void start() {
		engine = new TimeCalcEngine(Robolectric.buildActivity(TimeCalcActivity.class).setup().get());
		// The flags are static, so each test sets them rather than inherit another test's choice.
		setTimeFormat(false, true);
	}

	/** Key codes by character: h m s units, a p x AM/PM/absolute, % modulo, n now, O I E " conversions, < back, C clear. */
	private void press(String keys) {
		String codes = "0123456789";
		for (char c : keys.toCharArray()) {
			int code;
			if (codes.indexOf(c) >= 0) {
				// A digit sends its own value as its code.
				code = c - '0';
			} else {
				String others = ".:(<C+-/*=%OIE\"hmsapxn";
				int[] values = {22, 154, 24, 21, 20, 101, 102, 103, 104, 106, 107, 108, 109, 110, 111,
						151, 152, 153, 155, 156, 157, 158};
				// values[i] is the code of others.charAt(i), so h is 155; a character in neither
				// string gives index -1 and throws.
				code = values[others.indexOf(c)];
			}
			engine.onKeyClicked(code);
		}
	}

	private String typed(String keys) {
		// C first, so each case starts from empty input.
		press("C" + keys);
		return display(engine);
	}

	@Test
	public void typedTextGetsLeadingAndPaddingZerosAndUpperCaseUnitsAfterADot() {
		assertEquals("0.", typed("."));
		assertEquals("0h", typed("h"));
		// 1hm: the minute field is padded to 00 once the next unit starts.
		assertEquals("1h00m", typed("1hm"));
		assertEquals("1m00s", typed("1ms"));
		assertEquals("1:00:", typed("1::"));
		// 00 collapses to one 0.
		assertEquals("0", typed("00"));
		// After a dot the unit letter is upper case, marking a decimal time.
		assertEquals("1.5H", typed("1.5h"));
		assertEquals("1.5M", typed("1.5m"));
	}

	@Test
	public void keysAreEnabledByWhatIsAlreadyTyped() {
		press("C1h");
		assertFalse(engine.isTimeHourEnabled());
		assertTrue(engine.isTimeMinuteEnabled());
		assertFalse(engine.isTimeSeparatorEnabled());
		assertFalse(engine.isNumberSeparatorEnabled());
		press("30m");
		assertFalse(engine.isTimeMinuteEnabled());
		assertTrue(engine.isTimeSecondEnabled());
		press("5s");
		assertFalse(engine.isNumEnabled());
		assertFalse(engine.isTimeSecondEnabled());

		press("C1.5");
		assertFalse(engine.isNumberSeparatorEnabled());
		assertFalse(engine.isTimeSeparatorEnabled());
		press("h");
		assertFalse(engine.isNumEnabled());
		assertFalse(engine.isTimeMinuteEnabled());

		// In MM:SS format 1:2: has used both separators; in HH:MM format 1: already has its only
		// one, and hours and Now are then off too.
		press("C1:2:");
		assertFalse(engine.isTimeSeparatorEnabled());
		setTimeFormat(false, false);
		press("C1:");
		assertFalse(engine.isTimeSeparatorEnabled());
		assertFalse(engine.isTimeHourEnabled());
		assertFalse(engine.isTimeNowEnabled());
	}

	@Test
	public void convertingIsOfferedForTheFirstOperandOrAResultNotAlreadyInThatUnit() {
		// 90s is already in seconds, so only other units are offered.
		press("C90s");
		assertFalse(engine.isConvertTimeToSecondsEnabled());
		assertTrue(engine.isConvertTimeToMinutesEnabled());
		press("C2h");
		assertFalse(engine.isConvertTimeToHoursEnabled());
		// After 2h converting to hours is off, but the 30 that follows makes it useful again.
		press("30");
		assertTrue(engine.isConvertTimeToHoursEnabled());
		press("C5m");
		assertFalse(engine.isConvertTimeToMinutesEnabled());
		// With a second operand typed, conversion and modulo are off; after =, the 6m result is
		// offered HMS and modulo but not minutes, its own unit.
		press("+1m");
		assertFalse(engine.isConvertTimeToMinutesEnabled());
		assertFalse(engine.isConvertTimeToHMSEnabled());
		assertFalse(engine.isTimeModuloEnabled());
		press("=");
		assertFalse(engine.isConvertTimeToMinutesEnabled());
		assertTrue(engine.isConvertTimeToHMSEnabled());
		assertTrue(engine.isTimeModuloEnabled());
		// Plain numbers never get modulo, not even a plain result.
		press("C5");
		assertFalse(engine.isTimeModuloEnabled());
		press("+5=");
		assertFalse(engine.isTimeModuloEnabled());
		assertFalse(engine.isConvertTimeToHoursEnabled());
	}

	@Test
	public void plusOrMinusFirstIsASignThatAnotherOperatorReplaces() {
		press("C");
		// On empty input + (101) and - (102) start a signed number, while * (104) and = (106) are
		// off.
		assertTrue(engine.isOperatorEnabled(101));
		assertTrue(engine.isOperatorEnabled(102));
		assertFalse(engine.isOperatorEnabled(104));
		assertFalse(engine.isOperatorEnabled(106));
		press("-");
		assertFalse(engine.isOperatorEnabled(104));
		press("5=");
		assertEquals("-5", display(engine));
		// The operation line writes the sign minus as _.
		assertEquals("_5=-5", operation(engine));
		// The + replaces the - sign, so 5 stays positive.
		press("C-+5=");
		assertEquals("5", display(engine));
		press("7/0=");
		// After the division by zero neither operators nor = are on.
		assertFalse(engine.isOperatorEnabled(101));
		assertFalse(engine.isOperatorEnabled(106));
	}

	@Test
	public void backspaceTrimsTypedTextPopsASignAndClearsAnEmptyOperation() {
		// Backspace trims one character, and trimming the last one shows 0.
		assertEquals("1", typed("12<"));
		assertEquals("0", typed("1<"));
		// Backspace on a lone sign pops it and leaves the operation empty.
		press("C-<");
		assertEquals("0", display(engine));
		assertEquals("", operation(engine));
		press("C1+1=<");
		assertEquals("0", display(engine));
		assertEquals("", operation(engine));

		setTimeFormat(true, false);
		// In 12-hour HH:MM format backspace trims the 5 of 3:15a and keeps the a.
		press("C3:15a<");
		assertEquals("3:1a", userInput(engine));
		setTimeFormat(true, true);
		// In MM:SS format two backspaces trim both zeros of 3:15:00a and keep the a; a third takes
		// the separator and the a together.
		press("C3:15:00a<<");
		assertEquals("3:15:a", userInput(engine));
		press("<");
		assertEquals("3:15", userInput(engine));
	}

	@Test
	public void amPmModeCyclesAndNowTypesTheCurrentTime() {
		// a (155) and p (156) move the next offered mode from AM to PM to ABSOLUTE.
		assertEquals(USTimeMode.AM, engine.getNextUSMode());
		press("a");
		assertEquals(USTimeMode.PM, engine.getNextUSMode());
		press("p");
		assertEquals(USTimeMode.ABSOLUTE, engine.getNextUSMode());

		setTimeFormat(true, false);
		press("C3:15");
		assertTrue(engine.isUSModeEnabled());
		// 13:15 cannot be AM or PM, and neither can a decimal time.
		press("C13:15");
		assertFalse(engine.isUSModeEnabled());
		press("C3h15");
		assertTrue(engine.isUSModeEnabled());
		press("C1.5h");
		assertFalse(engine.isUSModeEnabled());

		// In HH:MM format Now types hours and minutes only, with a or p by the time of day; a
		// second n leaves the display as it was.
		press("Cn");
		String now = display(engine);
		assertTrue(now, now.matches("\\d{1,2}h\\d\\dm"));
		assertTrue(userInput(engine).equals(now + "a") || userInput(engine).equals(now + "p"));
		press("n");
		assertEquals(now, display(engine));
	}

	@Test
	public void historyKeepsFinishedOperationsUpToAThousand() {
		// 1+ then C still keeps the unfinished operation as one history row.
		press("C1+C");
		assertEquals(1, engine.getScreenData().getHistorySize());
		// This adds 1002 finished rows, 0 = 0 to 1001 = 1001; with the cap, 1+, 0 = 0 and 1 = 1
		// drop, leaving 2 to 1001 plus the current 1, which makes 1001 rows.
		for (int i = 0; i <= 1001; i++) {
			press(i + "=");
		}
		press("1");
		assertEquals(1001, engine.getScreenData().getHistorySize());
		engine.copyHistory();
		// Copied rows are joined with the platform line separator.
		assertTrue(engine.getClipboard(), engine.getClipboard().startsWith("2 = 2" + System.getProperty("line.separator") + "3 = 3"));
	}

	@Test
	public void copiedTextSpellsOutCodesUnitsAndAmPm() {
		press("C12");
		engine.copyOperation();
		assertEquals("12", engine.getClipboard());
		press("C25h%");
		engine.copyOperation();
		// Modulo is spelled Mod24h and the hours unit Hr.
		assertEquals("25Hr Mod24h = 1Hr", engine.getClipboard());
		press("C5-3=");
		engine.copyOperation();
		assertEquals("5-3 = 2", engine.getClipboard());
		// O (151) converts to hours: 1h30m is 1.5Hr.
		press("C1h30mO");
		engine.copyOperation();
		assertEquals("1h30m = 1.5Hr", engine.getClipboard());
		setTimeFormat(true, false);
		press("C3:15a-2=");
		engine.copyOperation();
		// In 12-hour HH:MM format the a is spelled am, and the bare 2 takes minutes: 3:15 less 2
		// minutes is 3:13.
		assertEquals("3:15am-2 = 3:13am", engine.getClipboard());
	}
}
