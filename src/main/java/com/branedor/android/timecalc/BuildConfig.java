package com.branedor.android.TimeCalc;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
