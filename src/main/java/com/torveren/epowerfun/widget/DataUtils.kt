package com.torveren.epowerfun.widget

import android.content.Context
import android.os.Parcelable

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore

import com.blankj.utilcode.util.Utils
import com.torveren.core.help.Common

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode

private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * The app's saved values, kept in one Preferences DataStore of the application. Serializable and
 * Parcelable values are stored as Base64 text, with the encoding of core's Common.
 */
object DataUtils {

    private val dataStore: DataStore<Preferences>
        get() = Utils.getApp().dataStore

    /**
     * Emits the object saved under key, or null while nothing (or nothing readable) is saved.
     */
    fun readDataSerializable(key: Preferences.Key<String>): Flow<Any?> =
        dataStore.data.map { prefs -> prefs[key]?.let { Common.deserializeObject(it) } }

    suspend fun saveDataSerializable(key: Preferences.Key<String>, value: Serializable) {
        dataStore.edit(SaveDataSerializableLambda(key, value))
    }

    suspend fun saveDataParcelable(key: Preferences.Key<String>, value: Parcelable) {
        dataStore.edit(SaveDataParcelableLambda(key, value))
    }

    fun readDataBool(key: Preferences.Key<Boolean>, default: Boolean): Flow<Boolean?> =
        dataStore.data.map { prefs -> prefs[key] ?: default }

    suspend fun saveDataBool(key: Preferences.Key<Boolean>, value: Boolean) {
        dataStore.edit { prefs -> prefs[key] = value }
    }

    fun serialize(s: Serializable): String = Common.serializeObject(s)

    fun marshall(p: Parcelable): ByteArray = Common.parcelableToBytes(p)

    /**
     * Rounds half up to one decimal, e.g. 15.25 gives 15.3.
     */
    fun toBigDec(f: Float): Float = BigDecimal(f.toString()).setScale(1, RoundingMode.HALF_UP).toFloat()
}
