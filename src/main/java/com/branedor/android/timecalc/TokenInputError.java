/*
 * Represents a failed calculation result that reports itself as an error and never as valid, with
 * asError returning the same object. toString maps each Error kind to a string resource through
 * TimeCalcEngine.getString, passing "NAN" as the second argument.
 */
package com.branedor.android.timecalc;

public class TokenInputError extends TokenInputBasic {
    private Error mError;

    public TokenInputError(Error error) {
        mError = error;
    }

    public enum Error {
        DIVIDE_BY_0,
        OPERATION_NOT_SUPPORTED
    }

    @Override
    public String toString() {
        switch (mError) {
            case DIVIDE_BY_0:
                return TimeCalcEngine.getString(R.string.time_divide0, "NAN");
            case OPERATION_NOT_SUPPORTED:
                return TimeCalcEngine.getString(R.string.time_nan, "NAN");
            default:
                break;
        }
        return "NAN";
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public TokenInputError asError() {
        return this;
    }

    @Override
    public boolean isError() {
        return true;
    }
}
