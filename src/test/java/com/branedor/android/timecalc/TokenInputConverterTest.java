/*
 * Tests check how TokenInputConverter reads typed text into times and numbers and prints them
 * back, using worked inputs with the seconds or text each must give. StringToTime takes an AM, PM
 * or ABSOLUTE mode and a flag that reads two colon fields as minutes:seconds or as hours:minutes,
 * and TimeToString prints the other way. Some tests change the clock setting or the default locale
 * partway through, so each test starts from setTimeFormat(false, true) and the locale is put back
 * afterwards.
 */
package com.branedor.android.timecalc;

import static com.branedor.android.timecalc.CalcTestSupport.setTimeFormat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Parsing typed text into tokens and printing tokens back. */
@RunWith(RobolectricTestRunner.class)
public class TokenInputConverterTest {
	/**
	 * JUnit builds a new instance for each test, so this holds the default locale as it was before
	 * that test changed it.
	 */
	private final Locale locale = Locale.getDefault();

	@Before
	public void start() {
		setTimeFormat(false, true);
	}

	@After
	public void restoreLocale() {
		// timesPrintInEachFormat switches the default to France, and this keeps that change from
		// reaching later tests.
		Locale.setDefault(locale);
	}

	private static double seconds(String text, USTimeMode mode, boolean separatorMMSS) {
		return TokenInputConverter.StringToTime(text, mode, separatorMMSS).toSeconds();
	}

	private static double seconds(String text) {
		return seconds(text, USTimeMode.ABSOLUTE, true);
	}

	private static String print(double seconds, TimeFormat format, boolean separatorMMSS) {
		return TokenInputConverter.TimeToString(new TokenInputTime(seconds), format, separatorMMSS);
	}

	@Test
	public void colonFieldsAreReadByTheSeparatorMode() {
		// With the flag true "1:30" is 1 min 30 s, which is 90; with it false it is 1 h 30 min,
		// which is 5400. An empty last field counts as zero, so "5:" is 300, and four fields give
		// 0.
		assertEquals(90, seconds("1:30"), 0);
		assertEquals(5400, seconds("1:30", USTimeMode.ABSOLUTE, false), 0);
		assertEquals(5415, seconds("1:30:15"), 0);
		assertEquals(300, seconds("5:"), 0);
		assertEquals(0, seconds("1:2:3:4"), 0);
		assertEquals(-90, seconds("-1:30"), 0);
		assertEquals(-5415, seconds("-1:30:15"), 0);
		// A comma counts as a decimal point, so "1,5:0" is 1.5 minutes and 0 seconds, which is 90.
		assertEquals(90, seconds("1,5:0"), 0);
	}

	@Test
	public void unitLettersGiveTheValueAndTrailingNumbersTheNextUnit() {
		// A number after a unit letter takes the next smaller unit: "1h30" is 1 h 30 min, and
		// "2m15" is 2 min 15 s. Units out of order, as in "30m1h", give 0.
		assertEquals(5400, seconds("1h30m"), 0);
		assertEquals(5400, seconds("1h30"), 0);
		assertEquals(135, seconds("2m15"), 0);
		assertEquals(5415, seconds("1h30m15"), 0);
		assertEquals(0, seconds("30m1h"), 0);
		assertEquals(5400, seconds("1.5H"), 0);

		assertTrue(TokenInputConverter.StringToTime("2h", USTimeMode.ABSOLUTE, true).isHoursOnlyTime());
		assertTrue(TokenInputConverter.StringToTime("1.5H", USTimeMode.ABSOLUTE, true).isHoursOnlyTime());
		assertTrue(TokenInputConverter.StringToTime("5m", USTimeMode.ABSOLUTE, true).isMinutesOnlyTime());
		assertTrue(TokenInputConverter.StringToTime("90s", USTimeMode.ABSOLUTE, true).isSecondsOnlyTime());
		TokenInputTime regular = TokenInputConverter.StringToTime("2h30", USTimeMode.ABSOLUTE, true);
		assertTrue(regular.isRegularTime());
		assertTrue(regular.isHMS());
		assertFalse(TokenInputConverter.StringToTime("2:30", USTimeMode.ABSOLUTE, true).isHMS());
	}

	@Test
	public void amAndPmShiftOnlyAValidTwelveHourTimeAndMarkATimeOfDay() {
		// AM turns 12 into 0, so "12:30" is 1800. PM adds 12 hours to "3:15" but leaves 12 and
		// anything past 12 as they are, so "13:00" stays 13 hours.
		assertEquals(1800, seconds("12:30", USTimeMode.AM, false), 0);
		assertEquals(15 * 3600 + 900, seconds("3:15", USTimeMode.PM, false), 0);
		assertEquals(12 * 3600 + 1800, seconds("12:30", USTimeMode.PM, false), 0);
		assertEquals(13 * 3600, seconds("13:00", USTimeMode.PM, false), 0);

		// With the first setting true, a bare colon time is a duration, and an AM time is a time
		// of day that loses its hours-only flag.
		setTimeFormat(true, true);
		assertFalse(TokenInputConverter.StringToTime("3:15", USTimeMode.ABSOLUTE, false).isTimeInDay());
		TokenInputTime am = TokenInputConverter.StringToTime("3h", USTimeMode.AM, false);
		assertTrue(am.isTimeInDay());
		assertFalse(am.isHoursOnlyTime());
		setTimeFormat(false, true);
		assertTrue(TokenInputConverter.StringToTime("3:15", USTimeMode.ABSOLUTE, false).isTimeInDay());
	}

	@Test
	public void timesPrintInEachFormat() {
		// SEMICOLUMN leaves out leading zero fields. With the flag false it drops seconds, so 3725
		// prints as "1:02" and 125 as "2". FORCED_SEMICOLUMN keeps all three fields and drops the
		// fraction of -5400.7.
		assertEquals("1:02:05", print(3725, TimeFormat.SEMICOLUMN, true));
		assertEquals("2:05", print(125, TimeFormat.SEMICOLUMN, true));
		assertEquals("5", print(5, TimeFormat.SEMICOLUMN, true));
		assertEquals("1:02", print(3725, TimeFormat.SEMICOLUMN, false));
		assertEquals("2", print(125, TimeFormat.SEMICOLUMN, false));
		assertEquals("0:00:05", print(5, TimeFormat.FORCED_SEMICOLUMN, true));
		assertEquals("-1:30:00", print(-5400.7, TimeFormat.FORCED_SEMICOLUMN, true));
		// HR_MIN_SEC drops trailing zero fields but keeps inner ones, as in "1h00m05s".
		assertEquals("1h", print(3600, TimeFormat.HR_MIN_SEC, true));
		assertEquals("1h01m", print(3660, TimeFormat.HR_MIN_SEC, true));
		assertEquals("1h00m05s", print(3605, TimeFormat.HR_MIN_SEC, true));
		assertEquals("1m05s", print(65, TimeFormat.HR_MIN_SEC, true));
		assertEquals("-5s", print(-5, TimeFormat.HR_MIN_SEC, true));
		assertEquals("1.5H", print(5400, TimeFormat.HOURS, true));
		assertEquals("1.5M", print(90, TimeFormat.MINUTES, true));
		assertEquals("90S", print(90, TimeFormat.SECONDS, true));

		// The decimal mark stays a dot even under a comma locale.
		Locale.setDefault(Locale.FRANCE);
		assertEquals("1.5H", print(5400, TimeFormat.HOURS, true));
	}

	@Test
	public void aTimeOfDayPrintsOnTheTwelveHourClockWithAOrP() {
		setTimeFormat(true, true);
		// Times under a day print with a or p, and hour 0 prints as 12. 25 hours is longer than a
		// day and prints as a plain duration.
		assertEquals("12:20a", print(20 * 60, TimeFormat.FORCED_SEMICOLUMN, false));
		assertEquals("1:05p", print(13 * 3600 + 300, TimeFormat.FORCED_SEMICOLUMN, false));
		assertEquals("12h30mp", print(12 * 3600 + 1800, TimeFormat.HR_MIN_SEC, false));
		assertEquals("25:00", print(25 * 3600, TimeFormat.FORCED_SEMICOLUMN, false));
	}

	@Test
	public void numbersPrintWithoutTrailingZeros() {
		// Trailing zeros are cut. With both flags false 1/3 keeps nine decimals, and with both
		// true it keeps three.
		assertEquals("2", TokenInputConverter.doubleToString(2.0, false, false));
		assertEquals("1.5", TokenInputConverter.doubleToString(1.5, false, false));
		assertEquals("0.333333333", TokenInputConverter.doubleToString(1.0 / 3, false, false));
		assertEquals("0.333", TokenInputConverter.doubleToString(1.0 / 3, true, true));
		assertEquals("100", TokenInputConverter.doubleToString(100, false, false));
		// Text that is not a number gives 0.
		assertEquals("0", TokenInputConverter.StringToNumber("abc").toString());
		assertEquals("1.5", TokenInputConverter.StringToNumber("1,5").toString());
	}

	@Test
	public void inputTextBecomesABlockATimeOrANumber() {
		assertEquals(9, TokenInput.createInput("(1+2)*3", USTimeMode.ABSOLUTE, true).evaluate().asNumber().toDouble(), 0);
		assertEquals(14, TokenInput.createInput("2+3*4", USTimeMode.ABSOLUTE, true).evaluate().asNumber().toDouble(), 0);
		assertEquals(1, TokenInput.createInput("3-2", USTimeMode.ABSOLUTE, true).evaluate().asNumber().toDouble(), 0);
		// The leading minus is read as a sign, so this is -5 + 1.
		assertEquals(-4, TokenInput.createInput("- 5 + 1", USTimeMode.ABSOLUTE, true).evaluate().asNumber().toDouble(), 0);
		assertEquals(120, TokenInput.createInput("1:00+1:00", USTimeMode.ABSOLUTE, true).evaluate().asTime().toSeconds(), 0);
		assertTrue(TokenInput.createInput("-5", USTimeMode.ABSOLUTE, true).isNumber());
		// A colon makes the input a time, even when a minus follows it.
		assertTrue(TokenInput.createInput("1:-5", USTimeMode.ABSOLUTE, true).isTime());
		assertTrue(TokenInput.createInput("12", USTimeMode.ABSOLUTE, true).isNumber());
		// A minus at the start or right after an opening bracket is a sign, which makes index 2
		// the first operator in "-3-2".
		assertEquals(2, TokenInput.indexOfFirstMinusOperator("-3-2"));
		assertEquals(-1, TokenInput.indexOfFirstMinusOperator("(-3"));

		TokenInputBlock block = TokenInputConverter.StringToBlock("(1+2)*3=", USTimeMode.ABSOLUTE);
		assertTrue(block.containsEqualOperator());
		// The block keeps the "=" and its text ends with the evaluated result.
		assertEquals("(1+2)*3=9", block.toString());
	}
}
