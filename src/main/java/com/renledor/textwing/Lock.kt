package com.renledor.textwing

import android.content.Context
import android.content.SharedPreferences

/** The entry lock: the server this build talks to and the invite key the person typed. */
class Lock private constructor(private val prefs: SharedPreferences) {

    /** The kept invite key, or "" when none was typed yet. */
    fun invite(): String = prefs.getString(INVITE, "") ?: ""

    /** Keep a typed invite key across starts; a blank one is refused. */
    fun keepInvite(code: String?): Boolean {
        val key = code?.trim().orEmpty()
        if (key.isEmpty()) return false
        return prefs.edit().putString(INVITE, key).commit()
    }

    companion object {
        private const val INVITE = "invite"

        fun serverFromBuild(): String = BuildConfig.TEXTWING_SERVER

        /** The app's lock; its state lives in the app's own preferences. */
        fun get(context: Context): Lock =
            Lock(context.applicationContext.getSharedPreferences("textwing-lock", Context.MODE_PRIVATE))
    }
}
