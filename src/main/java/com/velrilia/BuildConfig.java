package com.velrilia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
