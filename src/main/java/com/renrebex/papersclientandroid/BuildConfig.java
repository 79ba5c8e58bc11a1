package com.renrebex.papersclientandroid;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
