package com.zalrano.mani;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
