/*
 * Extends MutableLiveData with safeObserve, which records each lifecycle owner in a map keyed by
 * its hash code string, then registers the observer normally.
 */
package com.torveren.epowerfun.base

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class SafeMutableLiveData<T> : MutableLiveData<T>() {
    // Owners seen so far, keyed by their hash code
    private val owners: MutableMap<String, LifecycleOwner> = LinkedHashMap()
    fun safeObserve(owner: LifecycleOwner, observer: Observer<T>) {
        // Both branches call observe; the map only keeps the first owner per hash code, and
        // nothing here removes entries.
        if (!owners.containsKey(owner.hashCode().toString() + "")) {
            owners[owner.hashCode().toString() + ""] = owner
            super.observe(owner, observer)
        } else {
            super.observe(owner, observer)
        }
    }
}
