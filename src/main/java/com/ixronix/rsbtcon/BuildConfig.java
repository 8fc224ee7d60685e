package com.ixronix.rsbtcon;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
