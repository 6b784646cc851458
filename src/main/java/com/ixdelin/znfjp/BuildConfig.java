package com.ixdelin.znfjp;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
