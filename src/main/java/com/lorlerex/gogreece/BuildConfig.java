package com.lorlerex.gogreece;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
