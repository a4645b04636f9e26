/*
 * Holds a time value in seconds with two display flags: whether it is a time of day and whether it
 * was entered with unit tags. toString picks the tagged or forced-separator format from the HMS
 * flag and hands the formatting to TokenInputConverter.TimeToString. The three only-unit queries
 * return false here and are overridden by single-unit subclasses, which makes isRegularTime false
 * for those.
 */
package com.branedor.android.timecalc;

public class TokenInputTime extends TokenInputBasic {
    private double mValue = 0.0; // Value in seconds
    private boolean mIsTimeInDay = false;
    private boolean mIsHMS = false;
    /**
     * Seconds in a day, 86400; values from 0 to 86399 count as a time of day.
     */
    private static final int DAY = 24*60*60;

    /**
     * The default zero time counts as a time of day, which matches isTimeInDay(0).
     */
    public TokenInputTime() {
        mValue = 0.0;
        mIsTimeInDay = true;
        mIsHMS = false;
    }

    public TokenInputTime(double time) {
        mValue = time;
        mIsTimeInDay = isTimeInDay(time);
        mIsHMS = false;
    }

    /**
     * Takes the in-day flag as given rather than deriving it, so StringToTime can clear it under
     * 12-hour rules.
     */
    public TokenInputTime(double time, boolean isHMS, boolean isTimeInDay) {
        mValue = time;
        mIsTimeInDay = isTimeInDay;
        mIsHMS = isHMS;
    }

    public TokenInputTime(TokenInputTime tkTime) {
        mValue = tkTime.mValue;
        mIsTimeInDay = tkTime.mIsTimeInDay;
        mIsHMS = tkTime.mIsHMS;
    }

    @Override
    public TokenInputNumber asNumber() {
        return new TokenInputNumber(mValue);
    }

    public boolean isRegularTime() {
        return !isHoursOnlyTime() && !isMinutesOnlyTime() && !isSecondsOnlyTime();
    }

    @Override
    public String toString() {
        TimeFormat fmt = TimeFormat.SEMICOLUMN;
        if (mIsHMS) {
            fmt = TimeFormat.HR_MIN_SEC;
        } else {
            fmt = TimeFormat.FORCED_SEMICOLUMN;
        }
        return TokenInputConverter.TimeToString(this, fmt, TimeCalcActivity.isTimeSeparatorMMSS());
    }

    public double toSeconds() {
        return mValue;
    }

    public boolean isTimeInDay() {
        return mIsTimeInDay;
    }

    public boolean isHMS() {
        return mIsHMS;
    }

    public boolean isUSTimeCompatible() {
        return isUSTimeCompatible(toSeconds());
    }

    public static boolean isTimeInDay(double timeValue) {
        if ((timeValue < 0) || (timeValue >=  DAY)) return false;
        return true;
    }

    public static boolean isUSTimeCompatible(double timeValue) {
        // The upper bound is exclusive, so 46800 seconds, which is 13 hours, is rejected.
        if ((timeValue < 3600) || (timeValue >= 46800)) return false; // 1 hours to 12:59:59
        return true;
    }

    @Override
    public TokenInputTime asTime() {
        return this;
    }

    @Override
    public boolean isTime() {
        return true;
    }

    public boolean isHoursOnlyTime() {
        return false;
    }

    public boolean isMinutesOnlyTime() {
        return false;
    }

    public boolean isSecondsOnlyTime() {
        return false;
    }

}
