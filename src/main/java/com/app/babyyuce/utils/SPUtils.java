/*
 * Wraps one named private SharedPreferences file reached through App's static instance, so it
 * works only after App.onCreate; a missing key reads as an empty string, not null, and put writes
 * asynchronously through apply.
 */
package com.app.babyyuce.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.babyyuce.App;

public class SPUtils {
    private final SharedPreferences sp;

    private SPUtils(String spName) {
        sp = App.getInstance().getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    public static SPUtils getInstance(String spName) {
        return new SPUtils(spName);
    }

    public String getString(String key) {
        return sp.getString(key, "");
    }

    public void put(String key, String value) {
        sp.edit().putString(key, value).apply();
    }
}
