/*
 * Keeps the single created Application object in a static field so that code without a Context can
 * reach it and its default preferences. getInstance returns null until onCreate has run, and
 * callers can check isReady first.
 */
package com.sybelia.sailwearlibrary;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Base application object of the library: the running instance, its settings and whether the app
 * is set up for analytics.
 */
public class SailwearApp extends Application {

    private static SailwearApp instance;

    public static SailwearApp getInstance() {

        return instance;
    }

    /** True once the application object has been created. */
    public static boolean isReady() {

        return instance != null;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        instance = this;
    }

    /** The default preferences, which the settings screen writes. */
    public SharedPreferences getPreferences() {

        return PreferenceManager.getDefaultSharedPreferences(this);
    }
}
