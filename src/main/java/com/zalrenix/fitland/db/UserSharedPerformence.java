/*
 * Wraps one private SharedPreferences file, named by the caller, with methods to write and read
 * int and String values by key.
 */
package com.zalrenix.fitland.db;

import android.content.Context;
import android.content.SharedPreferences;

public class UserSharedPerformence {
    private Context mContext = null;
    private String mFileName = null;
    private SharedPreferences mSp = null;

    public UserSharedPerformence(Context context, String filename) {
        // The application context is kept instead of the caller's, so an instance does not hold
        // the passed context alive.
        mContext = context.getApplicationContext();
        mFileName = filename;
        mSp = mContext.getSharedPreferences(mFileName, Context.MODE_PRIVATE);
    }

    public boolean WriteKeyValue(String Key, int value) {
        boolean resault = true;

        try {
            SharedPreferences.Editor editor = mSp.edit();
            editor.putInt(Key, value);
            // commit writes synchronously, but its own boolean result is ignored, so the method
            // returns false only when an exception is thrown.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
            resault = false;
        }
        return resault;
    }

    public boolean WriteKeyValue(String key, String value) {
        boolean resault = true;

        try {
            SharedPreferences.Editor editor = mSp.edit();
            editor.putString(key, value);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
            resault = false;
        }
        return resault;
    }

    public int GetValue(String key, int defaultValue) {
        // Returns defaultValue when the key is absent; a key stored as a String makes getInt throw
        // ClassCastException.
        return mSp.getInt(key, defaultValue);
    }

    /**
     * Lowercase name, unlike GetValue for ints.
     */
    public String getValue(String key, String defaultValue) {
        return mSp.getString(key, defaultValue);
    }
}
