package com.km.life.babyboy;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
