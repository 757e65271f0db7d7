/*
 * A suspend DataStore edit action that stores a Parcelable under a string preference key, as
 * Base64 text of the bytes DataUtils.marshall produces.
 */
package com.torveren.epowerfun.widget

import android.os.Parcelable
import android.util.Base64

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

class SaveDataParcelableLambda(private val key: Preferences.Key<String>, private val value: Parcelable) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[key] = Base64.encodeToString(DataUtils.marshall(value), Base64.DEFAULT)
    }
}
