/*
 * Represents the calculator's operators as shared instances, each holding one Operation. processOp
 * is the entry point: EQUAL evaluates the left operand, the conversion operators evaluate the left
 * operand and rewrap it as an hours, minutes, seconds, HMS or day-wrapped time, and the arithmetic
 * operators dispatch on whether each operand is a number or a time to one of four process
 * overloads. isSupported predicts whether an operator can follow the given operands by running
 * processOp on a fixed right operand of the same kind and checking that the result is valid. Time
 * results carry over the operands' HMS, in-day and single-unit flags by wrapping in the matching
 * time subclass, and some results depend on settings read from TimeCalcActivity.
 */
package com.branedor.android.timecalc;

public class TokenOperator extends Token {

    /**
     * The constructor is private, so these ten objects are the only operators that can exist.
     */
    public static TokenOperator OP_ADDITION = new TokenOperator(Operation.ADDITION);
    public static TokenOperator OP_SUBTRACTION = new TokenOperator(Operation.SUBTRACTION);
    public static TokenOperator OP_MULTIPLICATION = new TokenOperator(Operation.MULTIPLICATION);
    public static TokenOperator OP_DIVISION = new TokenOperator(Operation.DIVISION);
    public static TokenOperator OP_EQUAL = new TokenOperator(Operation.EQUAL);
    public static TokenOperator OP_TO_HOURS = new TokenOperator(Operation.TO_HOURS);
    public static TokenOperator OP_TO_MINUTES = new TokenOperator(Operation.TO_MINUTES);
    public static TokenOperator OP_TO_SECONDS = new TokenOperator(Operation.TO_SECONDS);
    public static TokenOperator OP_TO_HMS = new TokenOperator(Operation.TO_HMS);
    public static TokenOperator OP_MODULO_DAY = new TokenOperator(Operation.MODULO_DAY);

    /**
     * Set once by the constructor and read by every method that switches on the operation.
     */
    private Operation mOperation = null;

    private enum Operation{
        ADDITION,
        SUBTRACTION,
        MULTIPLICATION,
        DIVISION,
        EQUAL,
        TO_HOURS,
        TO_MINUTES,
        TO_SECONDS,
        TO_HMS,
        MODULO_DAY
    }

    private TokenOperator(Operation op){
        mOperation = op;
    }

    @Override
    public String toString(){
        // Maps each operation to its display character from Tags.
        switch (mOperation){
            case ADDITION:
                return Character.toString(Tags.CODE_OPERATOR_PLUS);
            case SUBTRACTION:
                return Character.toString(Tags.CODE_OPERATOR_MINUS);
            case MULTIPLICATION:
                return Character.toString(Tags.CODE_OPERATOR_MULTIPLY);
            case DIVISION:
                return Character.toString(Tags.CODE_OPERATOR_DIVIDE);
            case EQUAL:
                return Character.toString(Tags.CODE_OPERATOR_EQUAL);
            case TO_HOURS:
                return Character.toString(Tags.CODE_OPERATOR_TO_HOURS);
            case TO_MINUTES:
                return Character.toString(Tags.CODE_OPERATOR_TO_MINUTES);
            case TO_SECONDS:
                return Character.toString(Tags.CODE_OPERATOR_TO_SECONDS);
            case TO_HMS:
                return Character.toString(Tags.CODE_OPERATOR_TO_HMS);
            case MODULO_DAY:
                return Character.toString(Tags.CODE_OPERATOR_MODULO);
        }
        // Java requires a return after a switch on an enum even when every constant has a case.
        return "";
    }

    @Override
    public String toDebugString(){
        // Uses ASCII symbols for the four arithmetic operators and EQUAL, and the same Tags
        // characters as toString for the conversion operators.
        switch (mOperation){
            case ADDITION:
                return "+";
            case SUBTRACTION:
                return "-";
            case MULTIPLICATION:
                return "*";
            case DIVISION:
                return "/";
            case EQUAL:
                return "=";
            case TO_HOURS:
                return Character.toString(Tags.CODE_OPERATOR_TO_HOURS);
            case TO_MINUTES:
                return Character.toString(Tags.CODE_OPERATOR_TO_MINUTES);
            case TO_SECONDS:
                return Character.toString(Tags.CODE_OPERATOR_TO_SECONDS);
            case TO_HMS:
                return Character.toString(Tags.CODE_OPERATOR_TO_HMS);
            case MODULO_DAY:
                return Character.toString(Tags.CODE_OPERATOR_MODULO);
        }
        return "";
    }

    /**
     * EQUAL is always accepted. With no right operand, the question becomes whether the operator
     * can act on left alone. An invalid right operand rejects the operator, and any right operand
     * that is neither a number nor a time also returns false.
     */
    public boolean isSupported(TokenInput left, TokenInput right){
        if (mOperation == Operation.EQUAL){
            return true;
        }
        if (right == null){
            return isSupportedIfRightIsNull(left);
        }

        if (!right.isValid()){
            return false;
        }

        if (right.isNumber()){
            return isSupportedIfRightIsNumber(left);
        } else if (right.isTime()){
            return isSupportedIfRightIsTime(left);
        }
        return false;
    }

    public boolean isSupportedIfRightIsNull(TokenInput left){
        TokenInputBasic result = processOp(left, null);
        return (result != null && result.isValid());
    }

    public boolean isSupportedIfRightIsNumber(TokenInput left){
        // Runs the real operation with the number 1.1 as right; only the validity of the result is
        // returned, not its value.
        TokenInputBasic result = processOp(left, new TokenInputNumber(1.1f));
        return (result != null && result.isValid());
    }

    public boolean isSupportedIfRightIsTime(TokenInput left){
        // Same check as above, but with a time built from 1.0 as the right operand.
        TokenInputBasic result = processOp(left, new TokenInputTime(1.0f));
        return (result != null && result.isValid());
    }

    /**
     * MODULO_DAY counts as a conversion, so it takes the single-operand path in processOp.
     */
    public boolean isTimeConversionOperator(){
        return (mOperation == Operation.TO_HOURS || mOperation == Operation.TO_MINUTES || mOperation == Operation.TO_SECONDS || mOperation == Operation.TO_HMS || mOperation == Operation.MODULO_DAY);
    }

    public boolean isAritmeticOperator(){
        return (mOperation == Operation.ADDITION || mOperation == Operation.SUBTRACTION || mOperation == Operation.DIVISION || mOperation == Operation.MULTIPLICATION);
    }

    public boolean isResultOperator(){
        // EQUAL plus every conversion operator: the operators that produce a result rather than
        // wait for a right operand.
        return (mOperation == Operation.EQUAL || mOperation == Operation.TO_HOURS || mOperation == Operation.TO_MINUTES || mOperation == Operation.TO_SECONDS || mOperation == Operation.TO_HMS || mOperation == Operation.MODULO_DAY);
    }

    /**
     * EQUAL and the conversion paths report errors as null, while the arithmetic path returns a
     * TokenInputError, so callers must handle both. Each of the ten constants belongs to one of
     * the three groups checked here.
     */
    public TokenInputBasic processOp(TokenInput left, TokenInput right){

        if (mOperation == Operation.EQUAL){
            if (left != null) {
                return left.evaluate();
            }
            return null; //Error
        }

        if (isTimeConversionOperator()){
            return processTimeConversion(left);
        }

        if (isAritmeticOperator()){
            return processAritmeticOp(left, right);
        }

        return null; //Error
    }

    private TokenInputBasic processTimeConversion(TokenInput left){
        TokenInputBasic leftSimplified = null;
        if (left == null){
            return null; //Error
        } else {
            // Evaluating first reduces a whole expression to a single number or time, so
            // conversions apply to its result.
            leftSimplified = left.evaluate();
            if (leftSimplified == null){
                return null; //Error
            }
            if (!leftSimplified.isTime() && !leftSimplified.isNumber()) {
                return null; //Error
            }
            switch (mOperation) {
                case TO_HOURS:
                    return new TokenInputTimeHours(leftSimplified.asTime());
                case TO_MINUTES:
                    return new TokenInputTimeMinutes(leftSimplified.asTime());
                case TO_SECONDS:
                    return new TokenInputTimeSeconds(leftSimplified.asTime());
                case TO_HMS:
                    // TO_HMS uses the plain time class, which carries no single-unit flag.
                    return new TokenInputTime(leftSimplified.asTime());
                case MODULO_DAY:
                    // These flags are read before the value is reduced so that the wrapped result
                    // keeps left's display form.
                    boolean hms = leftSimplified.asTime().isHMS();
                    boolean hourOnly = leftSimplified.asTime().isHoursOnlyTime();
                    boolean minutesOnly = leftSimplified.asTime().isMinutesOnlyTime();
                    boolean secondsOnly = leftSimplified.asTime().isSecondsOnlyTime();
                    // The cast drops fractional seconds, truncating toward zero: 59.9 becomes 59
                    // and -0.5 becomes 0.
                    long ts = (long)leftSimplified.asTime().toSeconds();
                    // For example, 90000 gives 3600, and -3600 gives (86400 - 3600) % 86400 =
                    // 82800.
                    if (ts>=0) {
                        ts = ts % 86400;
                    } else {
                        // keep the result in [0, 86400) also for exact negative multiples of a day
                        ts = (86400 - (-ts) % 86400) % 86400;
                    }
                    // A value reduced into a single day is always built with the in-day flag set,
                    // then rewrapped in left's single-unit class, with hours checked before
                    // minutes and seconds.
                    TokenInputTime output = new TokenInputTime(ts, hms, true);
                    if (hourOnly){
                        return new TokenInputTimeHours(output);
                    }
                    if (minutesOnly){
                        return new TokenInputTimeMinutes(output);
                    }
                    if (secondsOnly){
                        return new TokenInputTimeSeconds(output);
                    }
                    return output;
            }
            // The switch has no default, so Java needs this return even though each conversion
            // operator has a case above.
            return null;//Error
        }
    }

    private TokenInputBasic processAritmeticOp(TokenInput left, TokenInput right){
        TokenInputBasic result = null;

        // Unlike the other paths, a missing operand yields an error token rather than null.
        if (left == null || right == null){
            return new TokenInputError(TokenInputError.Error.OPERATION_NOT_SUPPORTED);
        } else {
            // An invalid operand is evaluated and returned, so its own error propagates instead of
            // a generic one.
            if (!left.isValid()){
                return left.evaluate();
            }
            if (!right.isValid()){
                return right.evaluate();
            }
            if (left.isNumber()) {
                if (right.isNumber()){
                    result = process(left.asNumber(), right.asNumber());
                } else if (right.isTime()) {
                    result = process(left.asNumber(), right.asTime());
                } else {
                    return new TokenInputError(TokenInputError.Error.OPERATION_NOT_SUPPORTED);
                }
            } else if (left.isTime()) {
                if (right.isNumber()) {
                    result = process(left.asTime(), right.asNumber());
                } else if (right.isTime()) {
                    result = process(left.asTime(), right.asTime());
                } else {
                    return new TokenInputError(TokenInputError.Error.OPERATION_NOT_SUPPORTED);
                }
            } else {
                return new TokenInputError(TokenInputError.Error.OPERATION_NOT_SUPPORTED);
            }
        }
        return result;
    }

    /**
     * EQUAL and the conversion operators never reach this overload, so resultNb is always set by
     * one of the four cases.
     */
    private TokenInputBasic process(TokenInputNumber left, TokenInputNumber right){
        double resultNb = 0;

        switch (mOperation){
            case ADDITION:
                resultNb = left.toDouble() + right.toDouble();
                break;
            case SUBTRACTION:
                resultNb = left.toDouble() - right.toDouble();
                break;
            case MULTIPLICATION:
                resultNb = left.toDouble() * right.toDouble();
                break;
            case DIVISION:
                // The float literal widens to 0.0, so only an exact zero divisor gives DIVIDE_BY_0
                // instead of an infinity or NaN.
                if (right.toDouble() != 0.0f){
                    resultNb = left.toDouble() / right.toDouble();
                } else {
                    return new TokenInputError(TokenInputError.Error.DIVIDE_BY_0);
                }
                break;
        }
        return new TokenInputNumber(resultNb);
    }

    /**
     * Reads a bare number in the unit suggested by the time operand. A single-unit operand gives
     * the number that unit. An HMS operand above 3600 seconds treats it as hours, above 60 as
     * minutes, otherwise as seconds: 2 next to 01:30:00 (5400 s) becomes 7200, and exactly 3600
     * counts as minutes. A non-HMS operand follows the separator setting: unchanged in MM:SS mode,
     * otherwise multiplied by 60.
     */
    TokenInputTime getTimeForNumber(TokenInputNumber number, TokenInputTime relativeTime){
        if (relativeTime.asTime().isHoursOnlyTime()){
            return new TokenInputTimeHours(number.toDouble());
        }
        if (relativeTime.asTime().isMinutesOnlyTime()){
            return new TokenInputTimeMinutes(number.toDouble());
        }
        if (relativeTime.asTime().isSecondsOnlyTime()){
            return new TokenInputTimeSeconds(number.toDouble());
        }
        if (relativeTime.isHMS()) {
            if (relativeTime.toSeconds() > 3600) {
                return new TokenInputTime(number.toDouble() * 3600);
            } else if (relativeTime.toSeconds() > 60) {
                return new TokenInputTime(number.toDouble() * 60);
            } else {
                return new TokenInputTime(number.toDouble());
            }
        }
        else {
            if (TimeCalcActivity.isTimeSeparatorMMSS()){
                return new TokenInputTime(number.toDouble());
            } else {
                return new TokenInputTime(number.toDouble() * 60.0f);
            }
        }
    }

    /**
     * Flags come from the time operand. Addition and subtraction first convert the number with
     * getTimeForNumber, so 2 + 01:30:00 gives 7200 + 5400 = 12600 seconds, while multiplication
     * scales the seconds by the raw number.
     */
    private TokenInputBasic process(TokenInputNumber left, TokenInputTime right){
        TokenInputTime result = null;
        double resultNb = 0;

        boolean hms = right.isHMS();
        boolean inDay = right.isTimeInDay();
        boolean hoursOnly = right.isHoursOnlyTime();
        boolean minutesOnly = right.isMinutesOnlyTime();
        boolean secondsOnly = right.isSecondsOnlyTime();

        switch (mOperation){
            case ADDITION:
                TokenInputTime leftAsTime = getTimeForNumber(left, right);
                resultNb = leftAsTime.toSeconds() + right.toSeconds();
                break;
            case SUBTRACTION:
                leftAsTime = getTimeForNumber(left, right);
                resultNb = leftAsTime.toSeconds() - right.toSeconds();
                break;
            case MULTIPLICATION:
                resultNb = left.toDouble() * right.toSeconds();
                break;
            // Number divided by time yields a plain number, a ratio of seconds, and returns early,
            // so this case needs no break.
            case DIVISION:
                leftAsTime = getTimeForNumber(left, right);
                if (right.toSeconds() != 0.0f){
                    resultNb = leftAsTime.toSeconds() / right.toSeconds();
                    return new TokenInputNumber(resultNb);
                } else {
                    return new TokenInputError(TokenInputError.Error.DIVIDE_BY_0);
                }
        }
        // The result stays in-day only if the operand was in-day and the new value still falls in
        // a day.
        inDay = inDay & TokenInputTime.isTimeInDay(resultNb);
        result = new TokenInputTime(resultNb, hms, inDay);
        if (hoursOnly){
            return new TokenInputTimeHours(result);
        }
        if (minutesOnly){
            return new TokenInputTimeMinutes(result);
        }
        if (secondsOnly){
            return new TokenInputTimeSeconds(result);
        }
        return result;
    }

    /**
     * Negative results are wrapped back into a day only for in-day times under the 12-hour
     * setting.
     */
    private boolean needConvertToShiftTime(TokenInputTime left){
        return left.isTimeInDay() && TimeCalcActivity.is12HoursTimeFormat();
    }

    /**
     * Mirrors the number-then-time overload with the flags taken from left, except that
     * multiplication and division scale left's seconds by the raw number.
     */
    private TokenInputBasic process(TokenInputTime left, TokenInputNumber right){
        TokenInputTime result = null;
        double resultNb = 0;

        boolean hms = left.isHMS();
        boolean inDay = left.isTimeInDay();
        boolean hoursOnly = left.isHoursOnlyTime();
        boolean minutesOnly = left.isMinutesOnlyTime();
        boolean secondsOnly = left.isSecondsOnlyTime();

        switch (mOperation){
            case ADDITION:
                TokenInputTime rightAsTime = getTimeForNumber(right, left);
                resultNb = left.toSeconds() + rightAsTime.toSeconds();
                break;
            case SUBTRACTION:
                rightAsTime = getTimeForNumber(right, left);
                resultNb = left.toSeconds() - rightAsTime.toSeconds();
                if (needConvertToShiftTime(left)) {
                    // Each pass adds one day: with the setting on, an HMS in-day 00:00:30 minus 40
                    // gives -10 and then 86390, and -90000 needs two passes to reach 82800.
                    while (resultNb < 0) {
                        resultNb += 86400;
                    }
                }
                break;
            case MULTIPLICATION:
                resultNb = left.toSeconds() * right.toDouble();
                break;
            case DIVISION:
                if (right.toDouble() != 0.0f){
                    resultNb = left.toSeconds() / right.toDouble();
                } else {
                    return new TokenInputError(TokenInputError.Error.DIVIDE_BY_0);
                }
        }
        inDay = inDay & TokenInputTime.isTimeInDay(resultNb);
        result = new TokenInputTime(resultNb, hms, inDay);
        if (hoursOnly){
            return new TokenInputTimeHours(result);
        }
        if (minutesOnly){
            return new TokenInputTimeMinutes(result);
        }
        if (secondsOnly){
            return new TokenInputTimeSeconds(result);
        }
        return result;
    }

    private TokenInputBasic process(TokenInputTime left, TokenInputTime right) {
        double resultNb = 0;

        // The result is HMS if either side is, but keeps a single-unit class only when both sides
        // share that unit.
        boolean hms = left.isHMS() || right.isHMS();
        boolean inDay = false;
        boolean hoursOnly = left.isHoursOnlyTime() && right.isHoursOnlyTime();
        boolean minutesOnly = left.isMinutesOnlyTime() && right.isMinutesOnlyTime();
        boolean secondsOnly = left.isSecondsOnlyTime() && right.isSecondsOnlyTime();

        switch (mOperation) {
            case ADDITION:
                resultNb = left.toSeconds() + right.toSeconds();
                // The result is in-day when exactly one operand is in-day; two in-day times or two
                // plain times give a plain time.
                if ((left.isTimeInDay() && !right.isTimeInDay()) || (!left.isTimeInDay() && right.isTimeInDay())){
                    inDay = true;
                }
                break;
            case SUBTRACTION:
                resultNb = left.toSeconds() - right.toSeconds();
                // Only an in-day time minus a non-in-day time stays in-day.
                if (left.isTimeInDay() && !right.isTimeInDay()) {
                    inDay = true;
                }
                if (needConvertToShiftTime(left)) {
                        while (resultNb < 0) {
                            resultNb += 86400;
                        }
                }
                break;
            case MULTIPLICATION:
                // The product is a plain number in the shared unit: 2 h times 3 h gives (7200 /
                // 3600) * (10800 / 3600) = 6, while mixed units multiply raw seconds.
                double timeUnitLeftValue = left.toSeconds();
                double timeUnitRightValue = right.toSeconds();
                if (hoursOnly) {
                    timeUnitLeftValue = left.toSeconds() / 3600.0f;
                    timeUnitRightValue = right.toSeconds() / 3600.0f;
                } else if (minutesOnly) {
                    timeUnitLeftValue = left.toSeconds() / 60.0f;
                    timeUnitRightValue = right.toSeconds() / 60.0f;
                }
                resultNb = timeUnitLeftValue * timeUnitRightValue;
                return new TokenInputNumber(resultNb);
            case DIVISION:
                if (right.toSeconds() != 0.0f) {
                    // Time divided by time gives a unitless ratio of their seconds.
                    resultNb = left.toSeconds() / right.toSeconds();
                } else {
                    return new TokenInputError(TokenInputError.Error.DIVIDE_BY_0);
                }
                return new TokenInputNumber(resultNb);
        }
        // Here inDay comes only from the operand flags; unlike the other overloads, the result
        // value is not checked against a day.
        TokenInputTime result = new TokenInputTime(resultNb, hms, inDay);
        if (hoursOnly){
            return new TokenInputTimeHours(result);
        }
        if (minutesOnly){
            return new TokenInputTimeMinutes(result);
        }
        if (secondsOnly){
            return new TokenInputTimeSeconds(result);
        }
        return result;
    }

    @Override
    public TokenOperator asOperator(){
        return this;
    }

    @Override
    public boolean isOperator(){
        return true;
    }
}
