/*
 * Describes one row of a parameter list for a multi-type adapter: getItemType picks the row
 * layout, and the fields hold itemNo, itemAddress, a label and a value range. Each constructor
 * fills only the fields its kind of row uses and leaves the rest at zero, so check the type before
 * relying on itemMinF or itemValuesId. Integer ranges use itemMin, itemMax and itemStep. Float
 * ranges use the F fields with itemOpv and a unit string. Choice rows point to an array resource.
 */
package com.torveren.epowerfun.adapter

import androidx.annotation.ArrayRes
import androidx.annotation.StringRes
import com.chad.library.adapter.base.entity.MultiItemEntity

class ParamsItem : MultiItemEntity {

    /**
     * Returns the type passed to the constructor; a multi-item adapter uses it to choose the row
     * layout.
     */
    override fun getItemType(): Int = type

    private var type: Int = 0
    var itemNo: Int = 0
    var itemAddress: Int = 0
    var itemNameId: Int = 0
 
    var itemMinF: Float = 0f
    var itemMaxF: Float = 0f
    var itemStepF: Float = 0f
    var itemOpv: Float = 0f

    var itemUnitId: Int = 0

    /**
     * Stays an Int even for float-range rows. Alongside itemNo, it is the only field the diff
     * callback compares, so changes to other fields go unseen by the diff.
     */
    var itemNow: Int = 0
    var itemMin: Int = 0
    var itemMax: Int = 0
    var itemStep: Int = 0
    var itemRealMax: Int = 0
    var isShow = true
    var itemBit: Int = 0
    var itemValuesId: Int = 0

    /**
     * The overloads differ mainly in how many Int arguments they take. This one takes seven Ints,
     * including the bit, while the values-only constructor below takes six, so one positional
     * argument too many or too few silently selects a different row kind.
     */
    constructor(
        type: Int,
        no: Int,
        address: Int,
        bit: Int,
        @StringRes nameId: Int,
        @ArrayRes values: Int,
        now: Int,
        isShow: Boolean = true,
    ) : super() {
        this.type = type
        itemNo = no
        itemAddress = address
        itemBit = bit
        itemNameId = nameId
        itemValuesId = values
        itemNow = now
        this.isShow = isShow
    }

    constructor(
        type: Int,
        no: Int,
        address: Int,
        @StringRes nameId: Int,
        min: Int,
        max: Int,
        step: Int,
        now: Int,
        isShow: Boolean = true,
    ) : super() {
        this.type = type
        itemNo = no
        itemAddress = address
        itemNameId = nameId
        itemMin = min
        itemMax = max
        itemStep = step
        itemNow = now
        this.isShow = isShow
    }

    /**
     * itemRealMax is stored apart from itemMax; nothing here ties the two together.
     */
    constructor(
        type: Int,
        no: Int,
        address: Int,
        @StringRes nameId: Int,
        min: Int,
        max: Int,
        step: Int,
        realMax: Int,
        now: Int,
        isShow: Boolean = true,
    ) : super() {
        this.type = type
        itemNo = no
        itemAddress = address
        itemNameId = nameId
        itemMin = min
        itemMax = max
        itemStep = step
        itemRealMax = realMax
        itemNow = now
        this.isShow = isShow
    }

    /**
     * The range, step, itemOpv and unit are Float or resource fields, while the current value
     * stays an Int in itemNow.
     */
    constructor(
        type: Int,
        no: Int,
        address: Int,
        @StringRes nameId: Int,
        min: Float,
        max: Float,
        step: Float,
        opv: Float,
        @StringRes unitId: Int,
        now: Int,
        isShow: Boolean = true,
    ) : super() {
        this.type = type
        itemNo = no
        itemAddress = address
        itemNameId = nameId
        itemMinF = min
        itemMaxF = max
        itemStepF = step
        itemOpv = opv
        itemUnitId = unitId
        itemNow = now
        this.isShow = isShow
    }

    constructor(
        type: Int,
        no: Int,
        address: Int,
        @StringRes nameId: Int,
        @ArrayRes values: Int,
        now: Int,
        isShow: Boolean = true,
    ) : super() {
        this.type = type
        itemNo = no
        itemAddress = address
        itemNameId = nameId
        itemValuesId = values
        itemNow = now
        this.isShow = isShow
    }

    /**
     * Label-only rows: the address and all range fields stay at zero.
     */
    constructor(type: Int, no: Int, @StringRes nameId: Int, isShow: Boolean = true) : super() {
        this.type = type
        itemNo = no
        itemNameId = nameId
        this.isShow = isShow
    }

    /**
     * Only the type, number and visibility are set; every other field keeps its default.
     */
    constructor(type: Int, no: Int, isShow: Boolean = true) : super() {
        this.type = type
        itemNo = no
        this.isShow = isShow
    }

    /**
     * Distinct values from 1 to 9 passed as the first constructor argument; the private type field
     * defaults to 0 but every constructor overwrites it.
     */
    companion object {
        const val SWITCH = 1
        const val CHECK = 2
        const val SEEKBAR = 3
        const val WHEEL1 = 4
        const val WHEEL2 = 5
        const val WHEEL3 = 6
        const val WHEEL4 = 7
        const val OTHER = 8
        const val EMPTY = 9
    }
}
