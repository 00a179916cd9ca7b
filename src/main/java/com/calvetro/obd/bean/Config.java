package com.calvetro.obd.bean;

import android.content.Context;

/**
 * Keeps the last device's file name in SharedPreferences. With none saved it is the emulator
 * file that MainActivity seeds on first run.
 */
public class Config {
    private static final String PREFERENCES = "config";
    private static final String LAST_DEVICE = "last_device";

    public static void setLastDevice(Context context, String link) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(LAST_DEVICE, link).apply();
    }

    public static String getLastDevice(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(LAST_DEVICE, "emulator.json");
    }
}
