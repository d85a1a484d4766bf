package edu.zalnefen.cnse.android.util;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class  BuildConfig{
    public final static boolean DEBUG = true;
}
