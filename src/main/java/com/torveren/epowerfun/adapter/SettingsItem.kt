/*
 * Holds the data for one row of a multi-type settings list. `itemType` is one of the companion
 * constants, and the list adapter uses it to pick the row kind through `MultiItemEntity`. Each
 * constructor fills a different subset of the fields. Any field a constructor does not set keeps
 * its default: 0 for numbers and true for `itemEnabled` and `isShow`. `itemAddress`, `itemBit`,
 * `itemRealMax`, `itemUnitId` and `itemEnabled` are set by no constructor, so callers must assign
 * them after construction.
 */
package com.torveren.epowerfun.adapter

import androidx.annotation.ArrayRes
import androidx.annotation.StringRes

import com.chad.library.adapter.base.entity.MultiItemEntity

class SettingsItem : MultiItemEntity {
    /**
     * Fixed at construction and never changes, so a row cannot switch kind later; build a new item
     * instead.
     */
    override val itemType: Int
    var itemNo = 0
    var itemNameId = 0
    var itemEnabled: Boolean = true
    var itemAddress = 0
    var itemBit = 0
    var itemMin = 0
    var itemRealMax = 0
    var itemMax = 0
    var itemStep = 0
    var itemUnitId = 0
    var itemNow = 0
    var itemInfoId = 0
    var itemValuesId = 0
    var isShow = true

    /**
     * Sets only the type, so every other field stays at its default.
     */
    constructor(type: Int) {
        itemType = type
    }

    constructor(
        type: Int,
        no: Int,
        @StringRes nameId: Int,
        @StringRes infoId: Int,
        @ArrayRes valuesId: Int,
        now: Int,
        isShow: Boolean = true
    ) {
        itemType = type
        itemNo = no
        itemNameId = nameId
        itemInfoId = infoId
        itemValuesId = valuesId
        itemNow = now
        this.isShow = isShow
    }

    /**
     * Same as the previous constructor without an info text, so `itemInfoId` stays 0.
     */
    constructor(
        type: Int,
        no: Int,
        @StringRes nameId: Int,
        @ArrayRes valuesId: Int,
        now: Int,
        isShow: Boolean = true
    ) {
        itemType = type
        itemNo = no
        itemNameId = nameId
        itemValuesId = valuesId
        itemNow = now
        this.isShow = isShow
    }

    constructor(
        type: Int,
        no: Int,
        @StringRes nameId: Int,
        now: Int,
        isShow: Boolean = true
    ) {
        itemType = type
        itemNo = no
        itemNameId = nameId
        itemNow = now
        this.isShow = isShow
    }

    /**
     * Range constructor: `min`, `max` and `step` go to the bounds fields, while `itemRealMax`
     * keeps 0.
     */
    constructor(
        type: Int,
        no: Int,
        @StringRes nameId: Int,
        min: Int,
        max: Int,
        step: Int,
        now: Int,
        isShow: Boolean = true
    ) {
        itemType = type
        itemNo = no
        itemNameId = nameId
        itemMin = min
        itemMax = max
        itemStep = step
        itemNow = now
        this.isShow = isShow
    }

    constructor(
        type: Int,
        no: Int,
        @StringRes nameId: Int,
        isShow: Boolean = true
    ) {
        itemType = type
        itemNo = no
        itemNameId = nameId
        this.isShow = isShow
    }

    /**
     * Values passed as `type` to each constructor; there is no value between 6 and 19.
     */
    companion object {
        const val SWITCH = 1
        const val SWITCH_INFO = 2
        const val SEEKBAR1 = 3
        const val SEEKBAR2 = 4
        const val CHOICE = 5
        const val SELECT = 6
        const val OTHER = 19
        const val EMPTY = 20
    }
}
