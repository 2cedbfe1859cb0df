/*
 * Stand-in for Samsung's framework class com.samsung.android.feature.FloatingFeature, which no
 * registry serves: only the members this app calls. A feature's value is read from the device's
 * system properties under the feature's name.
 */
package com.samsung.android.feature;

import android.os.SystemProperties;

public final class FloatingFeature {
    private static final FloatingFeature sInstance = new FloatingFeature();

    private FloatingFeature() {
    }

    public static FloatingFeature getInstance() {
        return sInstance;
    }

    public String getString(String tag) {
        return SystemProperties.get(tag);
    }
}
