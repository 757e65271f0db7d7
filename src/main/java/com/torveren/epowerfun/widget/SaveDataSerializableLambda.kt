/*
 * A suspend DataStore edit action that stores the string DataUtils.serialize returns for a
 * Serializable value under the given key.
 */
package com.torveren.epowerfun.widget

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

import java.io.Serializable

class SaveDataSerializableLambda(
    private val key: Preferences.Key<String>,
    private val value: Serializable
) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[key] = DataUtils.serialize(value)
    }
}
