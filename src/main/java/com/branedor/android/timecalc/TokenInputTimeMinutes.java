/*
 * Marks a time as entered in minutes only, so it displays as fractional minutes. The double
 * constructor takes minutes and stores seconds, so 2.5 becomes 150.
 */
package com.branedor.android.timecalc;

public class TokenInputTimeMinutes extends TokenInputTime {

    public TokenInputTimeMinutes(TokenInputTime time) {
        super(time);
    }

    public TokenInputTimeMinutes(double time) {
        super(time*60.0);
    }

    @Override
    public String toString() {
        return TokenInputConverter.TimeToString(this, TimeFormat.MINUTES, TimeCalcActivity.isTimeSeparatorMMSS());
    }

    @Override
    public boolean isMinutesOnlyTime() {
        return true;
    }


}
