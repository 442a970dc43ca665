package com.garlavo.android.snlive;

// Fields from the variant selected by the user.
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
