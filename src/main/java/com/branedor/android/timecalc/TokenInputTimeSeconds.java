/*
 * A time token built from another time or a number that reports itself as seconds-only and formats
 * itself in seconds, following the app-wide MM:SS separator setting.
 */
package com.branedor.android.timecalc;

public class TokenInputTimeSeconds extends TokenInputTime {

    public TokenInputTimeSeconds(TokenInputTime time) {
        super(time);
    }

    public TokenInputTimeSeconds(double time) {
        super(time);
    }

    @Override
    public String toString(){
        return TokenInputConverter.TimeToString(this, TimeFormat.SECONDS, TimeCalcActivity.isTimeSeparatorMMSS());
    }

    @Override
    public boolean isSecondsOnlyTime(){
        return true;
    }
}
