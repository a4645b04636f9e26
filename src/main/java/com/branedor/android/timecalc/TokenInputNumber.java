/*
 * Holds a plain numeric operand. asTime reads the value as seconds, so its in-day flag follows the
 * 0 to 86399 range. toString prints up to nine decimals with trailing zeros trimmed, for example
 * 2.5 rather than 2.500000000.
 */
package com.branedor.android.timecalc;

public class TokenInputNumber extends TokenInputBasic {
    private double mValue = 0.0;

    public TokenInputNumber() {
        mValue = 0.0;
    }

    public TokenInputNumber(double value) {
        mValue = value;
    }

    @Override
    public TokenInputTime asTime() {
        return new TokenInputTime(mValue);
    }

    @Override
    public String toString() {
        return TokenInputConverter.doubleToString(mValue, false, false);
    }

    public double toDouble() {
        return mValue;
    }

    @Override
    public TokenInputNumber asNumber() {
        return this;
    }

    @Override
    public boolean isNumber() {
        return true;
    }
}
