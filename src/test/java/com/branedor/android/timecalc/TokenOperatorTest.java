/*
 * Tests what each TokenOperator's processOp makes of numbers, times, nulls and error tokens, and
 * which operand pairs isSupported accepts. Times come from StringToTime, which reads two colon
 * fields by the activity's separator setting, and setTimeFormat changes that setting. Results are
 * checked as seconds, plain numbers, printed text, or the flags for unit and time of day. A
 * TimeCalcEngine is built over a Robolectric activity before each test, and the clock setting is
 * reset because some tests change it.
 */
package com.branedor.android.timecalc;

import static com.branedor.android.timecalc.CalcTestSupport.setTimeFormat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What each operator makes of numbers, times and errors. */
@RunWith(RobolectricTestRunner.class)
public class TokenOperatorTest {

	@Before
	public void start() {
		new TimeCalcEngine(Robolectric.buildActivity(TimeCalcActivity.class).create().get());
		setTimeFormat(false, true);
	}

	private static TokenInputTime time(String text) {
		// After setTimeFormat(false, false), "1:30" read here means 1 h 30 min.
		return TokenInputConverter.StringToTime(text, USTimeMode.ABSOLUTE, TimeCalcActivity.isTimeSeparatorMMSS());
	}

	private static TokenInputNumber number(double value) {
		return new TokenInputNumber(value);
	}

	private static double seconds(TokenInputBasic result) {
		return result.asTime().toSeconds();
	}

	@Test
	public void numbersAndErrors() {
		// Division by a zero number or a zero-length time gives an invalid token that prints
		// "Division by 0", and a null right operand gives "NAN". An error operand comes back
		// unchanged, and the left one is returned when both operands are errors.
		assertEquals(2.5, TokenOperator.OP_DIVISION.processOp(number(5), number(2)).asNumber().toDouble(), 0);
		TokenInputBasic divide0 = TokenOperator.OP_DIVISION.processOp(number(5), number(0));
		assertFalse(divide0.isValid());
		assertEquals("Division by 0", divide0.toString());
		TokenInputBasic unsupported = TokenOperator.OP_ADDITION.processOp(number(5), null);
		assertEquals("NAN", unsupported.toString());
		assertEquals(divide0, TokenOperator.OP_MULTIPLICATION.processOp(divide0, unsupported));
		assertEquals(unsupported, TokenOperator.OP_MULTIPLICATION.processOp(number(1), unsupported));
		assertFalse(TokenOperator.OP_DIVISION.processOp(time("1h"), number(0)).isValid());
		assertFalse(TokenOperator.OP_DIVISION.processOp(time("1h"), time("0s")).isValid());
		assertFalse(TokenOperator.OP_DIVISION.processOp(number(1), time("0s")).isValid());
	}

	@Test
	public void aBareNumberTakesTheUnitOfTheTimeBesideIt() {
		// A bare number takes the unit of the time beside it, and the hours-only flag survives.
		TokenInputBasic hours = TokenOperator.OP_ADDITION.processOp(time("2h"), number(1));
		assertEquals(3 * 3600, seconds(hours), 0);
		assertTrue(hours.asTime().isHoursOnlyTime());
		assertEquals(6 * 60, seconds(TokenOperator.OP_ADDITION.processOp(time("5m"), number(1))), 0);
		assertEquals(6, seconds(TokenOperator.OP_ADDITION.processOp(time("5s"), number(1))), 0);
		// The written form decides the unit: "1h30m" takes 2 as hours, "1h00m00s" and "1m30s" take
		// it as minutes, and "1m00s" takes it as seconds.
		assertEquals(5400 + 7200, seconds(TokenOperator.OP_ADDITION.processOp(time("1h30m"), number(2))), 0);
		assertEquals(3600 + 120, seconds(TokenOperator.OP_ADDITION.processOp(time("1h00m00s"), number(2))), 0);
		assertEquals(90 + 120, seconds(TokenOperator.OP_ADDITION.processOp(time("1m30s"), number(2))), 0);
		assertEquals(60 + 2, seconds(TokenOperator.OP_ADDITION.processOp(time("1m00s"), number(2))), 0);
		assertEquals(90 + 15, seconds(TokenOperator.OP_ADDITION.processOp(time("1:30"), number(15))), 0);
		// The number may stand on the left: 30 minutes less 90 s is 1710.
		assertEquals(1800 - 90, seconds(TokenOperator.OP_SUBTRACTION.processOp(number(30), time("1m30s"))), 0);
		setTimeFormat(false, false);
		// When "1:30" is read as hours:minutes, 15 counts as minutes, giving 5400 + 900.
		assertEquals(5400 + 900, seconds(TokenOperator.OP_ADDITION.processOp(time("1:30"), number(15))), 0);
	}

	@Test
	public void multiplyingAndDividingTimes() {
		// Two times give a plain number in their shared unit, so 2h/30m is 120/30, which is 4. In
		// 60/30m the 60 counts as minutes, giving 2.
		TokenInputBasic product = TokenOperator.OP_MULTIPLICATION.processOp(time("2h"), time("3h"));
		assertEquals(6, product.asNumber().toDouble(), 0);
		assertTrue(product.isNumber());
		assertEquals(60, TokenOperator.OP_MULTIPLICATION.processOp(time("30m"), time("2m")).asNumber().toDouble(), 0);
		assertEquals(20, TokenOperator.OP_MULTIPLICATION.processOp(time("2s"), time("10s")).asNumber().toDouble(), 0);
		assertEquals(4, TokenOperator.OP_DIVISION.processOp(time("2h"), time("30m")).asNumber().toDouble(), 0);
		assertEquals(2, TokenOperator.OP_DIVISION.processOp(number(60), time("30m")).asNumber().toDouble(), 0);
		// Scaling by a number keeps the time's unit, in either order.
		TokenInputBasic scaled = TokenOperator.OP_MULTIPLICATION.processOp(time("2h"), number(1.5));
		assertEquals(3 * 3600, seconds(scaled), 0);
		assertTrue(scaled.asTime().isHoursOnlyTime());
		assertEquals(3 * 3600, seconds(TokenOperator.OP_MULTIPLICATION.processOp(number(1.5), time("2h"))), 0);
		assertEquals(1800, seconds(TokenOperator.OP_DIVISION.processOp(time("1h"), number(2))), 0);
	}

	@Test
	public void aTimeOfDayStaysOneWithADurationAndWrapsOnTheTwelveHourClock() {
		// Under the start setting, a three-field time under a day is a time of day, and 30 hours
		// is not.
		TokenInputTime nine = time("9:00:00");
		TokenInputTime duration = time("30:00:00");
		assertFalse(duration.isTimeInDay());
		assertTrue(nine.isTimeInDay());
		// A time of day plus or minus a duration stays a time of day. Two times of day, or two
		// durations, give a duration, which may be negative.
		assertTrue(TokenOperator.OP_ADDITION.processOp(nine, time("26:00:00")).asTime().isTimeInDay());
		assertFalse(TokenOperator.OP_ADDITION.processOp(nine, nine).asTime().isTimeInDay());
		assertFalse(TokenOperator.OP_ADDITION.processOp(duration, duration).asTime().isTimeInDay());
		assertTrue(TokenOperator.OP_SUBTRACTION.processOp(time("10:00:00"), time("25:00:00")).asTime().isTimeInDay());
		assertFalse(TokenOperator.OP_SUBTRACTION.processOp(nine, time("8:00:00")).asTime().isTimeInDay());
		assertEquals(-3600, seconds(TokenOperator.OP_SUBTRACTION.processOp(time("1:00:00"), time("2:00:00"))), 0);

		setTimeFormat(true, true);
		// On the 12-hour clock an AM time wraps, so 1 AM minus 2 hours is 23:00, and here a bare
		// 7200 counts as seconds. A time without AM or PM still goes negative.
		TokenInputTime oneAm = TokenInputConverter.StringToTime("1:00:00", USTimeMode.AM, true);
		assertEquals(23 * 3600, seconds(TokenOperator.OP_SUBTRACTION.processOp(oneAm, time("2h"))), 0);
		assertEquals(23 * 3600, seconds(TokenOperator.OP_SUBTRACTION.processOp(oneAm, number(7200))), 0);
		assertEquals(-3600, seconds(TokenOperator.OP_SUBTRACTION.processOp(time("1:00:00"), time("2:00:00"))), 0);
	}

	@Test
	public void moduloDayFoldsIntoOneDayAndKeepsTheUnit() {
		// The result is folded into one day: 25 h gives 1 h, -1 h gives 82800 and -24 h gives 0.
		// It becomes a time of day and keeps its unit flag.
		TokenInputBasic hours = TokenOperator.OP_MODULO_DAY.processOp(time("25h"), null);
		assertEquals(3600, seconds(hours), 0);
		assertTrue(hours.asTime().isHoursOnlyTime());
		assertTrue(hours.asTime().isTimeInDay());
		assertEquals(82800, seconds(TokenOperator.OP_MODULO_DAY.processOp(time("-1:00:00"), null)), 0);
		assertEquals(0, seconds(TokenOperator.OP_MODULO_DAY.processOp(time("-24:00:00"), null)), 0);
		// A number counts as seconds and loses its fraction: 86459.9 minus 86400 gives 59.
		assertEquals(59, seconds(TokenOperator.OP_MODULO_DAY.processOp(number(86459.9), null)), 0);
		assertTrue(TokenOperator.OP_MODULO_DAY.processOp(time("90m"), null).asTime().isMinutesOnlyTime());
	}

	@Test
	public void conversionsAndWhatEachOperatorSupports() {
		// A number converts as seconds, so 5400 becomes 1.5 hours. A null or error input gives
		// null instead of an error token.
		assertEquals("1.5H", TokenOperator.OP_TO_HOURS.processOp(number(5400), null).toString());
		assertEquals("90M", TokenOperator.OP_TO_MINUTES.processOp(time("1h30m"), null).toString());
		assertEquals("5400S", TokenOperator.OP_TO_SECONDS.processOp(time("1h30m"), null).toString());
		assertEquals("1h30m", TokenOperator.OP_TO_HMS.processOp(time("1.5H"), null).toString());
		assertNull(TokenOperator.OP_TO_HOURS.processOp(null, null));
		assertNull(TokenOperator.OP_EQUAL.processOp(null, null));
		TokenInputBasic error = TokenOperator.OP_DIVISION.processOp(number(1), number(0));
		assertNull(TokenOperator.OP_TO_HOURS.processOp(error, null));

		// Unary operators and OP_EQUAL accept a null right operand, binary ones do not, and an
		// error on either side makes division unsupported.
		assertTrue(TokenOperator.OP_EQUAL.isSupported(null, null));
		assertTrue(TokenOperator.OP_TO_HOURS.isSupported(time("1h"), null));
		assertFalse(TokenOperator.OP_ADDITION.isSupported(time("1h"), null));
		assertFalse(TokenOperator.OP_DIVISION.isSupported(number(1), error));
		assertTrue(TokenOperator.OP_DIVISION.isSupported(time("1h"), time("1m")));
		assertTrue(TokenOperator.OP_MULTIPLICATION.isSupported(number(2), number(3)));
		assertFalse(TokenOperator.OP_DIVISION.isSupported(error, number(3)));
	}
}
