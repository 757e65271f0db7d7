/*
 * Converts between the app language and an index from 0 to 9 that both getLocale overloads share,
 * and keeps a Bluetooth type number in private shared preferences. A lazily built shared instance
 * is held in the companion.
 */
package com.torveren.epowerfun.widget

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences

import com.hjq.language.MultiLanguages

import java.util.Locale

import kotlin.LazyThreadSafetyMode

/**
 * 语言管理类
 */
class LanguagesHelper {

    /**
     * Only language codes are compared, so every country variant maps to one index, except French:
     * fr-CA gives 4 and other French gives 3. Unlisted languages give 0, the same as English.
     */
    fun getLocale(ctx: Context): Int {
        val locale: Locale = MultiLanguages.getAppLanguage(ctx)
        if (locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) return 0
        if (locale.getLanguage().equals(Locale.CHINA.getLanguage())) return 1
        if (locale.getLanguage().equals(Locale.GERMANY.getLanguage())) return 2
        if (locale.getLanguage().equals(Locale.FRANCE.getLanguage())) {
            return if (locale.country.equals(Locale.CANADA_FRENCH.country)) {
                4
            } else {
                3
            }
        }
        if (locale.getLanguage().equals(Locale("ru","RU").language)) return 5

        if (locale.getLanguage().equals(Locale.KOREA.getLanguage())) return 6
        if (locale.getLanguage().equals(Locale.ITALY.getLanguage())) return 7
        if (locale.getLanguage().equals(Locale("nl","NL").getLanguage())) return 8
        if (locale.getLanguage().equals(Locale("es","ES").getLanguage())) return 9
        return 0
    }

    /**
     * Reverses getLocale(ctx) for 1 to 9, and any other position, including 0 and out-of-range
     * values, gives English.
     */
    fun getLocale(pos: Int): Locale {
        return when(pos){
            1 -> Locale.CHINA
            2 -> Locale.GERMANY
            3 -> Locale.FRANCE
            4 -> Locale.CANADA_FRENCH
            5->Locale("ru","RU")
            6 -> Locale.KOREA
            7 -> Locale.ITALY
            8 -> Locale("nl","NL")
            9-> Locale("es","ES")
            else -> Locale.ENGLISH
        }
    }

    /**
     * Saved asynchronously with apply. getBluetoothType reads the same file and key and returns 0
     * when nothing is stored.
     */
    fun setBluetoothType(type: Int, ctx: Context) {
        val sp: SharedPreferences = ctx.getSharedPreferences("NBC_ble_type", Activity.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sp.edit()
        editor.putInt("bluType", type)
        editor.apply()
    }

    fun getBluetoothType(ctx: Context): Int {
        val sp: SharedPreferences = ctx.getSharedPreferences("NBC_ble_type", Activity.MODE_PRIVATE)
        return sp.getInt("bluType", 0)
    }

    fun getLocale111(): Int = 1

    companion object {
        /**
         * Built on first access under a lock, so every caller gets the same object.
         */
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            LanguagesHelper()
        }
    }
}
