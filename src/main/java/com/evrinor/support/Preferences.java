/*
 * Reads and writes single typed values in one private SharedPreferences file named after the
 * application's package. Each put call opens an editor, sets one key and commits; each get call
 * returns the stored value, or the caller's default when the key is absent.
 */
package com.evrinor.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Provides helper methods for storing or retrieving persistent values.
 */
@SuppressLint("CommitPrefEdits")
abstract public class Preferences
{
    protected static SharedPreferences getPreferences(final Context p_Context)
    {
        // Taking the package name from the application context means every Context from the same
        // app resolves to the same file.
        return p_Context.getSharedPreferences(p_Context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
    }

    public static void putString(final Context p_Context, final String p_Key, final String p_Value)
    {
        final SharedPreferences preferences = getPreferences(p_Context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(p_Key, p_Value);
        // commit() writes synchronously, so the caller blocks until the write finishes; its
        // boolean success result is ignored.
        editor.commit();
    }

    public static void putInt(final Context p_Context, final String p_Key, final int p_Value)
    {
        final SharedPreferences preferences = getPreferences(p_Context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(p_Key, p_Value);
        editor.commit();
    }

    public static void putLong(final Context p_Context, final String p_Key, final long p_Value)
    {
        final SharedPreferences preferences = getPreferences(p_Context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(p_Key, p_Value);
        editor.commit();
    }

    public static void putBoolean(final Context p_Context, final String p_Key, final boolean p_Value)
    {
        final SharedPreferences preferences = getPreferences(p_Context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(p_Key, p_Value);
        editor.commit();
    }

    public static String getString(final Context p_Context, final String p_Key, final String p_Default)
    {
        final SharedPreferences preferences = getPreferences(p_Context);
        // If the key holds a value of another type, SharedPreferences throws ClassCastException
        // instead of returning the default.
        return preferences.getString(p_Key, p_Default);
    }

    public static int getInt(final Context p_Context, final String p_Key, final int p_Default)
    {
        final SharedPreferences preferences = getPreferences(p_Context);
        return preferences.getInt(p_Key, p_Default);
    }

    public static long getLong(final Context p_Context, final String p_Key, final long p_Default)
    {
        final SharedPreferences preferences = getPreferences(p_Context);
        return preferences.getLong(p_Key, p_Default);
    }

    public static boolean getBoolean(final Context p_Context, final String p_Key, final boolean p_Default)
    {
        final SharedPreferences preferences = getPreferences(p_Context);
        return preferences.getBoolean(p_Key, p_Default);
    }

    /**
     * Replaces the boolean value found in shared preferences for the given key with the new value and returns the old value. If the key is not found
     * it will be created using the new value and the default value will be returned.
     */
    public static boolean replaceBoolean(final Context p_Context, final String p_Key, final boolean p_Value, final boolean p_Default)
    {
        final SharedPreferences preferences = getPreferences(p_Context);
        final SharedPreferences.Editor editor = preferences.edit();

        // The old value is read before the commit, so it reflects the stored state: with true
        // stored and p_Value false, this returns true and stores false; with the key absent and
        // p_Default false, it returns false and stores p_Value.
        boolean old_val = preferences.getBoolean(p_Key, p_Default);
        editor.putBoolean(p_Key, p_Value);
        editor.commit();

        return old_val;
    }
}
