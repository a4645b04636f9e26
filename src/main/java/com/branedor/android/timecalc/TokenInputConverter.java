/*
 * Converts between user text and calculator tokens. StringToBlock strips spaces and recursively
 * splits an expression into nested TokenInputBlock objects, operators and operands built by
 * TokenInput.createInput, while StringToTime and StringToNumber parse single operands. Time text
 * is read either as separator-delimited fields (parseSemicolumn) or as tagged hour, minute and
 * second parts (parseHrMinSec), and both pass through convertHMSToSeconds, which applies the sign
 * and AM/PM rules and returns seconds. TimeToString and doubleToString go the other way and format
 * values for display. StringToTime keeps one static flag, mPreviousIsHMS, between calls, so its
 * results depend on the order in which inputs are parsed.
 */
package com.branedor.android.timecalc;

import java.util.Locale;

public class TokenInputConverter {

    /**
     * Parses one time operand into seconds. Separator-delimited text takes priority over unit
     * tags, and text with neither is read as a plain number of seconds. Any parse failure gives 0
     * rather than an exception. For tagged input with a timeMode other than AM or PM, an
     * hours-only, minutes-only or seconds-only entry is returned as the matching wrapper type, so
     * it later displays in that unit.
     */
    public static TokenInputTime StringToTime(String s, USTimeMode timeMode, boolean isSecondsDsplayed) {
        // Replace comma by dot character
        s = updateDigitSeparator(s);
        // Parse Time input
        double newInputValue = 0;
        boolean isHms = false;
        boolean isHoursOnly = false;
        boolean isMinutesOnly = false;
        boolean isSecondsOnly = false;
        // Null or empty text skips parsing and leaves the value at 0 with isHms false, and 0 still
        // counts as a time in day.
        if ((s != null) && (!s.equals(""))) {
            try {
                if (s.contains(Character.toString(Tags.CODE_SEMICOLUMN))) {
                    newInputValue = parseSemicolumn(s, timeMode, isSecondsDsplayed);
                } else if (s.contains(Character.toString(Tags.CODE_H)) ||
                        s.contains(Character.toString(Tags.CODE_M)) ||
                        s.contains(Character.toString(Tags.CODE_S))||
                        s.contains(Character.toString(Tags.CODE_HOURS)) ||
                        s.contains(Character.toString(Tags.CODE_MINUTES)) ||
                        s.contains(Character.toString(Tags.CODE_SECONDS))) {
                    isHms = true;
                    newInputValue = parseHrMinSec(s, timeMode);
                    // A unit counts as "only" when its single-letter tag is the last character or
                    // its long-form tag appears anywhere. For example, text ending in CODE_M with
                    // no CODE_H is minutes-only.
                    isHoursOnly = ((s.indexOf(Character.toString(Tags.CODE_H)) == s.length()-1) || s.contains(Character.toString(Tags.CODE_HOURS)));
                    isMinutesOnly = ((!s.contains(Character.toString(Tags.CODE_H)) && (s.indexOf(Character.toString(Tags.CODE_M)) == s.length()-1)) || s.contains(Character.toString(Tags.CODE_MINUTES)));
                    // Since && binds before ||, the CODE_SECONDS test alone is enough to set
                    // isSecondsOnly.
                    isSecondsOnly = ((!s.contains(Character.toString(Tags.CODE_H))) && (!s.contains(Character.toString(Tags.CODE_M))) && (s.indexOf(Character.toString(Tags.CODE_S)) == s.length()-1) || s.contains(Character.toString(Tags.CODE_SECONDS)));
                } else {
                    // A bare number takes the HMS display style of the previous call, so after a
                    // tagged entry a following plain number keeps displaying with tags.
                    isHms = mPreviousIsHMS;
                    newInputValue = Double.valueOf(s);
                }
            } catch (Exception e) {
                // Any exception from the parse helpers, such as an unparsable field, turns the
                // value into 0.
                newInputValue = 0;
            }
        }
        // In 12 hour time format, only AM or PM times are kept as time in day
        boolean newIsTimeInDay = TokenInputTime.isTimeInDay(newInputValue);
        if (TimeCalcActivity.is12HoursTimeFormat() == true) { // If 12 hour time format
            // In 12-hour mode a value counts as a time of day only when it was entered as AM or
            // PM, so TimeToString adds no AM/PM suffix to it otherwise.
            if ((timeMode != USTimeMode.AM) && (timeMode != USTimeMode.PM)) { // If time is not 12 hour time USTimeMode compatible
                newIsTimeInDay = false;
            }
        }
        // This is updated on every call. A tagged parse that throws still records true, because
        // isHms is set before parsing starts.
        mPreviousIsHMS = isHms;
        TokenInputTime tkInputTime = new TokenInputTime(newInputValue, isHms, newIsTimeInDay);
        // AM/PM entries stay plain TokenInputTime, so they keep clock formatting instead of a
        // single-unit display.
        if ((timeMode != USTimeMode.AM) && (timeMode != USTimeMode.PM)) {
            if (isHoursOnly) return new TokenInputTimeHours(tkInputTime);
            if (isMinutesOnly) return new TokenInputTimeMinutes(tkInputTime);
            if (isSecondsOnly) return new TokenInputTimeSeconds(tkInputTime);
        }
        return tkInputTime;
    }

    /**
     * This static state is shared by all StringToTime calls and records whether the last parsed
     * time used unit tags.
     */
    private static boolean mPreviousIsHMS = false;

    /**
     * Accepts a comma as the decimal separator. Null, empty or unparsable text gives 0.0.
     */
    public static TokenInputNumber StringToNumber(String s) {
        double inputValue = 0.0;
        if ((s != null) && (!s.equals(""))) {
            try {
                inputValue = Double.valueOf(updateDigitSeparator(s));
            } catch (Exception e) {
                inputValue = 0.0;
            }
        }
        return new TokenInputNumber(inputValue);
    }

    /**
     * Builds the token tree for a whole input line. Spaces are removed first, so the parser sees
     * only operators, parentheses and operand characters. close() is called on the root only when
     * s is non-null.
     */
    public static TokenInputBlock StringToBlock(String s, USTimeMode timeMode) {
        TokenInputBlock tkInputBlock = new TokenInputBlock();
        if (s != null) {
            s = s.replace(" ", "");
            parseBlock(tkInputBlock, s, timeMode);
            tkInputBlock.close();
        }
        return tkInputBlock;
    }

    // Replace comma digit separator by point char
    public static String updateDigitSeparator(String s) {
        return s.replace(',', '.');
    }

    /**
     * Counts a character by searching again from one past each hit. For example, counting ':' in
     * "1:2:" returns 2, and an empty input returns 0.
     */
    public static int countStringInInput(String input, char search) {
        int lastIndex = 0;
        int result = 0;
        while (lastIndex != -1) {
            lastIndex = input.indexOf(search, lastIndex);
            if (lastIndex != -1) {
                result++;
                lastIndex++;
            }
        }
        return result;
    }

    /**
     * Reads hour, minute and second fields in that order, each being the text between the previous
     * tag and its own tag. A missing tag or an empty field counts as 0, and the long-form tag is
     * used only when the short one is absent. Tags out of order make substring throw, which
     * StringToTime turns into 0.
     */
    private static double parseHrMinSec(String s, USTimeMode timeMode) {
        int hrIndex = s.indexOf(Character.toString(Tags.CODE_H));
        if (hrIndex < 0) hrIndex = s.indexOf(Character.toString(Tags.CODE_HOURS));
        int minIndex = s.indexOf(Character.toString(Tags.CODE_M));
        if (minIndex < 0) minIndex = s.indexOf(Character.toString(Tags.CODE_MINUTES));
        int secIndex = s.indexOf(Character.toString(Tags.CODE_S));
        if (secIndex < 0) secIndex = s.indexOf(Character.toString(Tags.CODE_SECONDS));
        int subStringIndex = 0;
        double h = 0;
        if (hrIndex >= 0) {
            String sH = s.substring(subStringIndex, hrIndex);
            if (sH.length() > 0) {
                h = Double.parseDouble(sH);
            }
            subStringIndex = hrIndex+1;
        }
        double m = 0;
        if (minIndex >= 0) {
            String sM = s.substring(subStringIndex, minIndex);
            if (sM.length() > 0) {
                m = Double.parseDouble(sM);
            }
            subStringIndex = minIndex+1;
        }
        double sec = 0;
        if (secIndex >= 0) {
            String sSec = s.substring(subStringIndex, secIndex);
            if (sSec.length() > 0) {
                sec = Double.parseDouble(sSec);
            }
            subStringIndex = secIndex+1;
        }
        // An untagged tail goes to the next smaller unit: after an hour tag alone it is minutes,
        // and after a minute tag it is seconds. For example, 2, CODE_H, 30 gives h=2, m=30 and so
        // 9000 seconds before any AM/PM shift. With a seconds tag present, the tail is parsed but
        // ignored.
        if (subStringIndex < s.length()) {
            double remain = Double.parseDouble(s.substring(subStringIndex));
            if (hrIndex >= 0) {
                if ((minIndex < 0) && (secIndex < 0)) {
                    m = remain; // Minutes
                } else if ((minIndex >= 0) && (secIndex < 0)) {
                    sec = remain; // Second
                }
            } else {
                if ((minIndex >= 0) && (secIndex < 0)) {
                    sec = remain; // Second
                }
            }
        }
        return convertHMSToSeconds(h, m, sec, timeMode);
    }

    /**
     * The number of fields decides the units, and isSecondsDsplayed shifts them down one step. One
     * field is seconds or minutes, two are M:S or H:M, three are always H:M:S, and four or more
     * give 0. For example, 1, separator, 30 is 90 seconds with seconds displayed and 5400 without.
     */
    private static double parseSemicolumn(String s, USTimeMode timeMode, boolean isSecondsDsplayed) {
        String[] sSplit = s.split(Character.toString(Tags.CODE_SEMICOLUMN));
        // String.split drops trailing empty fields, so the array is padded with empty strings up
        // to one more than the number of ':' characters. Each padded field then reads as 0.
        int nbMatches = countStringInInput(s, ':');
        if (nbMatches+1 > sSplit.length) {
            String[] mirrorTable = new String[nbMatches+1];
            // Copy already existing chars
            int i = 0;
            for (i = 0; i < sSplit.length; i++) {
                mirrorTable[i] = sSplit[i];
            }
            // Fill others with empty chars
            for (;i < mirrorTable.length; i++) {
                mirrorTable[i] = "";
            }
            sSplit = mirrorTable;
        }
        double h = 0;
        double m = 0;
        double sec = 0;
        switch (sSplit.length) {
            case 1: { // XX
                // Seconds ?
                if (isSecondsDsplayed) {
                    if ((sSplit[0] != null) && (!sSplit[0].equals(""))) {
                        sec = Double.parseDouble(sSplit[0]);
                    }
                } else { //Minutes ?
                    if ((sSplit[0] != null) && (!sSplit[0].equals(""))) {
                        m = Double.parseDouble(sSplit[0]);
                    }
                }
                break;
            }
            case 2: {
                if (isSecondsDsplayed)  { // M:S
                    if ((sSplit[0] != null) && (!sSplit[0].equals(""))) {
                        m = Double.parseDouble(sSplit[0]);
                    }
                    if ((sSplit[1] != null) && (!sSplit[1].equals(""))) {
                        sec = Double.parseDouble(sSplit[1]);
                    }
                } else {  // H:M
                    if ((sSplit[0] != null) && (!sSplit[0].equals(""))) {
                        h = Double.parseDouble(sSplit[0]);
                    }
                    if ((sSplit[1] != null) && (!sSplit[1].equals(""))) {
                        m = Double.parseDouble(sSplit[1]);
                    }
                }
                break;
            }
            case 3: { // H:M:S
                if ((sSplit[0] != null) && (!sSplit[0].equals(""))) {
                    h = Double.parseDouble(sSplit[0]);
                }
                if ((sSplit[1] != null) && (!sSplit[1].equals(""))) {
                    m = Double.parseDouble(sSplit[1]);
                }
                if ((sSplit[2] != null) && (!sSplit[2].equals(""))) {
                    sec = Double.parseDouble(sSplit[2]);
                }
            }
            break;
            default: // Nothing todo
                break;
        }
        return convertHMSToSeconds(h, m, sec, timeMode);
    }

    /**
     * Combines the parts into signed seconds. A negative leading part makes the whole time
     * negative by negating the smaller parts: h=-1, m=30 gives (-60-30)*60 = -5400 rather than
     * -1800. With h=0, a negative minute value negates the seconds.
     */
    private static double convertHMSToSeconds(double h, double m, double sec, USTimeMode timeMode) {
        // Check for negativity and transform if necessary
        if (h < 0) {
            m = -m;
            sec = -sec;
        } else if (h == 0) {
            if (m < 0) {
                sec = -sec;
            }
        }
        // Detect 12 hour format and Transform H PM or AM if necessary
        if (isValidUSTimeFormat(h, m, sec)) {
            if (timeMode == USTimeMode.AM) {// If AM
                if (h == 12.0) {
                    h = 0.0;
                }
            } else if (timeMode == USTimeMode.PM) {// If PM
                if (h < 12.0) {
                    h += 12.0;
                }
            }

        }
        return ((h * 60.0) + m) * 60.0 + sec;
    }

    // Recursive parsing of the expression into nested blocks
    private static void parseBlock(TokenInputBlock tkBlock, String str, USTimeMode timeMode) {
        // Consumes the string from the front with one recursive call per operator, parenthesis or
        // operand, so stack depth grows with input length. Parsing continues in the block each
        // step selects: a new child for '(', the block returned by close() for ')', and the top
        // block for '='.
        if ((str == null) || (str.equals("")) || (tkBlock == null)) return;
        if (str.startsWith("(")) {
            parseBlock(new TokenInputBlock(tkBlock), str.substring(1), timeMode);
        } else if (str.startsWith(")")) {
            parseBlock(tkBlock.close(), str.substring(1), timeMode);
        } else if (str.startsWith("+") && (!tkBlock.isEmpty())) {
            tkBlock.add(TokenOperator.OP_ADDITION);
            parseBlock(tkBlock, str.substring(1), timeMode);
        } else if (str.startsWith("-") && (!tkBlock.isEmpty())) {
            tkBlock.add(TokenOperator.OP_SUBTRACTION);
            parseBlock(tkBlock, str.substring(1), timeMode);
        } else if (str.startsWith("*") && (!tkBlock.isEmpty())) {
            tkBlock.add(TokenOperator.OP_MULTIPLICATION);
            parseBlock(tkBlock, str.substring(1), timeMode);
        } else if (str.startsWith("/") && (!tkBlock.isEmpty())) {
            tkBlock.add(TokenOperator.OP_DIVISION);
            parseBlock(tkBlock, str.substring(1), timeMode);
        } else if (str.startsWith("%") && (!tkBlock.isEmpty())) {
            tkBlock.add(TokenOperator.OP_MODULO_DAY);
            parseBlock(tkBlock, str.substring(1), timeMode);
        } else if (str.startsWith("=") && (!tkBlock.isEmpty())) {
            // '=' is recorded on the outermost block, not on the current nested one.
            TokenInputBlock tkTop = tkBlock.getTopBlock();
            tkTop.add(TokenOperator.OP_EQUAL);
            parseBlock(tkTop, str.substring(1), timeMode);
        } else {
            // The operand runs up to the nearest operator or parenthesis, or to the end of the
            // string. For example, for "1:30+2" the operand is "1:30" and parsing resumes at "+2".
            int posOperand = getFirstOperatorIndex(str);
            int posParentheses = getFirstParenthesisIndex(str);
            int nextOperatorPos = str.length();
            if ((posOperand >= 0) && (posOperand < nextOperatorPos)) nextOperatorPos = posOperand;
            if ((posParentheses >= 0) && (posParentheses < nextOperatorPos)) nextOperatorPos = posParentheses;
            if (nextOperatorPos >= 1) {
                tkBlock.add(TokenInput.createInput(str.substring(0, nextOperatorPos), timeMode, TimeCalcActivity.isTimeSeparatorMMSS()));
                parseBlock(tkBlock, str.substring(nextOperatorPos), timeMode);
            } else {
                // A character at index 0 that reaches this branch, such as an operator on an empty
                // block, is dropped so that parsing keeps making progress.
                parseBlock(tkBlock, str.substring(1), timeMode);
            }
        }
    }

    /**
     * Returns the index of the first '(' or ')', or -1 if there is neither; the string length
     * serves as the not-found sentinel.
     */
    private static int getFirstParenthesisIndex(String s) {
        int minIndex = s.length();
        int index = s.indexOf("(");
        if ((index >= 0) && (index < minIndex)) minIndex = index;
        index = s.indexOf(")");
        if ((index >= 0) && (index < minIndex)) minIndex = index;
        if (minIndex >= s.length()) minIndex = -1;
        return minIndex;
    }

    /**
     * Same search for + - * / % =, with the minus position found through
     * TokenInput.indexOfFirstMinusOperator.
     */
    private static int getFirstOperatorIndex(String s) {
        int minIndex = s.length();
        int index = s.indexOf("+");
        if ((index >= 0) && (index < minIndex)) minIndex = index;
        index = TokenInput.indexOfFirstMinusOperator(s);
        if ((index >= 0) && (index < minIndex)) minIndex = index;
        index = s.indexOf("*");
        if ((index >= 0) && (index < minIndex)) minIndex = index;
        index = s.indexOf("/");
        if ((index >= 0) && (index < minIndex)) minIndex = index;
        index = s.indexOf("%");
        if ((index >= 0) && (index < minIndex)) minIndex = index;
        index = s.indexOf("=");
        if ((index >= 0) && (index < minIndex)) minIndex = index;
        if (minIndex >= s.length()) minIndex = -1;
        return minIndex;
    }

    /**
     * Clock formats truncate the absolute seconds to whole units, then prefix '-' and append the
     * AM/PM tag. For example, -3725.6 gives h=1, min=2, sec=5. The unit formats print the signed
     * value itself with up to three decimals.
     */
    public static String TimeToString(TokenInputTime tkTime, TimeFormat fmt, boolean isSecondsDisplayed) {
        // Convert Time value
        double hours = (tkTime.toSeconds() / (60.0*60.0));
        double minutes = (tkTime.toSeconds() / 60.0);
        double seconds = tkTime.toSeconds();
        boolean neg = (tkTime.toSeconds()< 0);
        long s0 = (long) Math.abs(seconds);
        long sec = s0 % 60;
        long min = (s0 / 60) % 60;
        long h = s0 / 3600;
        String strAMPM = "";
        // Only values flagged as time in day are converted to 12-hour form: hour 0 becomes 12 with
        // AM, and hours 13 to 23 lose 12 and get PM. For example, 15:30 shows as 3:30 with the PM
        // tag.
        if ((tkTime.isTimeInDay()) && (TimeCalcActivity.is12HoursTimeFormat() == true)) {
            // Get 24 hour format
            while (h < 0) h += 24;
            while (h >= 24) h -= 24;
            // AM or PM
            if (h < 12) strAMPM = Character.toString(Tags.CODE_AM);
            else strAMPM = Character.toString(Tags.CODE_PM);
            // 12 Hours
            if (h == 0) h = 12;
            else if ((h > 12) && (h < 24)) h -= 12;
        }
        String strResult = "";
        switch (fmt) {
            case SEMICOLUMN:
                // Leading zero units are omitted. With seconds shown, 75 seconds prints as 1,
                // separator, 15. Without seconds, minutes print alone, and under one minute the
                // text is empty apart from any sign or AM/PM tag.
                if (isSecondsDisplayed) {
                    if (h != 0) strResult = String.format(Locale.US, "%d%c%02d%c%02d", h, Tags.CODE_SEMICOLUMN, min, Tags.CODE_SEMICOLUMN, sec);
                    else {
                        if (min != 0) strResult = String.format(Locale.US, "%d%c%02d", min, Tags.CODE_SEMICOLUMN, sec);
                        else strResult = String.format(Locale.US, "%d", sec);
                    }
                } else {
                    if (h != 0) strResult = String.format(Locale.US, "%d%c%02d", h, Tags.CODE_SEMICOLUMN, min);
                    else {
                        if (min != 0) strResult = String.format(Locale.US, "%d", min);
                    }
                }
                if (neg == true) strResult = "-" + strResult;
                strResult += strAMPM;
                break;
            case HR_MIN_SEC:
                // Trailing zero units are dropped but inner ones are kept: 3600 gives 1 and
                // CODE_H, while 3605 gives 1, CODE_H, 00, CODE_M, 05, CODE_S.
                if (h != 0) {
                    if (sec != 0) strResult = String.format(Locale.US, "%d%c%02d%c%02d%c", h, Tags.CODE_H, min,Tags.CODE_M,sec,Tags.CODE_S);
                    else {
                        if (min != 0) strResult = String.format(Locale.US, "%d%c%02d%c", h, Tags.CODE_H, min,Tags.CODE_M);
                        else strResult = String.format(Locale.US, "%d%c", h, Tags.CODE_H);
                    }
                } else {
                    if (min != 0) {
                        if (sec != 0) strResult = String.format(Locale.US, "%d%c%02d%c", min,Tags.CODE_M,sec,Tags.CODE_S);
                        else strResult = String.format(Locale.US, "%d%c", min,Tags.CODE_M);
                    } else {
                        strResult = String.format(Locale.US, "%d%c",sec,Tags.CODE_S);
                    }
                }
                if (neg == true) strResult = "-" + strResult;
                strResult += strAMPM;
                break;
            case FORCED_SEMICOLUMN:
                // Always prints the hour field, even when it is 0, unlike SEMICOLUMN.
                if (isSecondsDisplayed) strResult = String.format(Locale.US, "%d%c%02d%c%02d", h, Tags.CODE_SEMICOLUMN, min, Tags.CODE_SEMICOLUMN, sec);
                else strResult = String.format(Locale.US, "%d%c%02d", h, Tags.CODE_SEMICOLUMN, min);
                if (neg == true) strResult = "-" + strResult;
                strResult += strAMPM;
                break;
            case SECONDS:
                // A whole value such as 90.0 takes the %.2f branch and is trimmed to 90. A
                // fractional value takes three decimals, so 5400 seconds shown in hours becomes
                // 1.5. The sign comes from the double itself.
                strResult = doubleToString(seconds, (seconds != (int)(seconds)), true) + String.format("%c",Tags.CODE_SECONDS);
                break;
            case MINUTES:
                strResult = doubleToString(minutes, (minutes != (int)(minutes)), true) + String.format("%c",Tags.CODE_MINUTES);
                break;
            case HOURS:
                strResult = doubleToString(hours, (hours != (int)(hours)), true) + String.format("%c",Tags.CODE_HOURS);
                break;
            default:
                break;
        }
        // String.format is given Locale.US, so the digits are 0-9 whatever the device's locale.
        return updateDigitSeparator(strResult); // Replace comma digit separator by point char
    }

    /**
     * Picks one of four patterns. fixedDigits with strictDiscardFloat gives three decimals,
     * fixedDigits alone gives nine, strictDiscardFloat alone gives two, and neither gives nine.
     * When the text contains Tags.CODE_DOT, trailing zeros and then a bare '.' are cut, so
     * 2.500000000 becomes 2.5 and 3.000000000 becomes 3; rounding happens in String.format first.
     */
    public static String doubleToString(double value, boolean fixedDigits, boolean strictDiscardFloat) {
        String strResult = (fixedDigits) ? (strictDiscardFloat) ? String.format(Locale.US, "%02.3f", value) : String.format(Locale.US, "%02.9f", value) : (strictDiscardFloat) ? String.format(Locale.US, "%.2f", value) : String.format(Locale.US, "%.9f", value);
        strResult = updateDigitSeparator(strResult);
        if (strResult.contains(Character.toString(Tags.CODE_DOT))) {
            int i = strResult.length() - 1;
            while ((i >= 0) && (strResult.charAt(i) == '0')) {
                i--;
            }
            if ((i >= 0) && (strResult.charAt(i) == '.')) {
                i--;
            }
            strResult = strResult.substring(0, i+1);
        }
        return strResult ;
    }

    /**
     * True only when 0 < h < 13 and min and sec lie in [0, 59]. Fractional values inside these
     * bounds also pass.
     */
    public static boolean isValidUSTimeFormat(double h, double min, double sec) {
        if (h <= 0 || h >= 13) return false;
        if (min < 0 || min > 59) return false;
        if (sec < 0 || sec > 59) return false;
        return true;
    }
}
