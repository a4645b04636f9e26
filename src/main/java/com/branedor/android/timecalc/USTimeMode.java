/*
 * Enumerates three time modes: ABSOLUTE, AM and PM.
 */
package com.branedor.android.timecalc;

public enum USTimeMode {
    ABSOLUTE,
    AM,
    PM
}
