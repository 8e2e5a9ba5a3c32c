package com.quavolia.zineway;

/** Read by reflection in HybridJSInterface.getApplicationVersion; matches the manifest's version. */
public final class BuildConfig {
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
