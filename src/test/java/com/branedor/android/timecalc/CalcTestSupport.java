package com.branedor.android.timecalc;

import java.lang.reflect.Field;

/** Reads what the engine displays, and sets the time format as the options menu does. */
final class CalcTestSupport {
	private CalcTestSupport() {
	}

	/** The typed input or the last result, as the display shows it. */
	static String display(TimeCalcEngine engine) {
		String state = engine.getEngineState(false);
		return state.substring(state.indexOf("display=") + 8, state.indexOf('\n'));
	}

	/** The operation shown above the input, in the engine's own codes (_ minus, M minutes...). */
	static String operation(TimeCalcEngine engine) {
		String state = engine.getEngineState(false);
		return state.substring(state.indexOf("mTopBlock=") + 10, state.lastIndexOf('\n'));
	}

	/** The input with its a or p, as the result view draws it. */
	static String userInput(TimeCalcEngine engine) {
		return (String) field(ViewResultData.class, "mUserInput", engine.getScreenData());
	}

	static void setTimeFormat(boolean timeFormat12, boolean separatorMMSS) {
		try {
			declared(TimeCalcActivity.class, "mTimeFormat12").set(null, timeFormat12);
			declared(TimeCalcActivity.class, "mTimeSeparatorMMSS").set(null, separatorMMSS);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Object field(Class<?> type, String name, Object owner) {
		try {
			return declared(type, name).get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Field declared(Class<?> type, String name) throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
