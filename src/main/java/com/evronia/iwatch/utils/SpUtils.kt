/*
 * Stores and reads single values in the iWatch_CONFIG preferences, picking the typed setter or
 * getter from the runtime type of the value or default.
 */
package com.evronia.iwatch.utils

import android.content.Context

/**
 * Values kept in the iWatch_CONFIG preferences.
 */
object SpUtils {
    const val DEVICE_MAC = "DEVICE_MAC"
    const val DEVICE_MODE = "DEVICE_MODE"
    const val USER_CODE = "USER_CODE"
    private const val FILE_NAME = "iWatch_CONFIG"

    fun put(context: Context, key: String, value: Any) {
        val editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
        // A value of any other type, a Double say, matches no branch, so nothing is stored even
        // though apply() still runs.
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
        }
        editor.apply()
    }

    /**
     * The stored value of key, read as the type of default, or default when none is stored.
     */
    operator fun get(context: Context, key: String, default: Any): Any {
        val sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        // Reading a key stored as another type throws ClassCastException, e.g. reading USER_CODE
        // with default 0 after a String was put.
        return when (default) {
            is String -> sp.getString(key, default)!!
            is Int -> sp.getInt(key, default)
            is Boolean -> sp.getBoolean(key, default)
            is Long -> sp.getLong(key, default)
            is Float -> sp.getFloat(key, default)
            else -> default
        }
    }
}
