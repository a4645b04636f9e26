/*
 * Marks a time as entered in hours only, so it displays as fractional hours. The double
 * constructor takes hours and stores seconds, so 1.5 becomes 5400.
 */
package com.branedor.android.timecalc;

public class TokenInputTimeHours extends TokenInputTime {

    public TokenInputTimeHours(TokenInputTime time) {
        super(time);
    }

    public TokenInputTimeHours(double time) {
        super(time*3600.0);
    }

    @Override
    public String toString() {
        return TokenInputConverter.TimeToString(this, TimeFormat.HOURS, TimeCalcActivity.isTimeSeparatorMMSS());
    }

    @Override
    public boolean isHoursOnlyTime() {
        return true;
    }

}
