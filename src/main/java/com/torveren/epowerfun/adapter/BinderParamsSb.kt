/*
 * Binds a seek-bar row in a RecyclerView list from a ModelParamsSb item, which supplies a name, a
 * value with min and max, a unit flag, a connection flag and an onSeek callback. A full bind fills
 * the name and wires the touch and progress listeners, and initSeekbar sets the range and
 * progress. The payload bind reruns only the parts named by keys that Differ.getChangePayload put
 * in a Bundle. With isImperial set, min, max and now are multiplied by 0.61 and shown with the mph
 * string; otherwise they are used as given with km/h. The fields listener, isImperial and isWrite
 * sit on the binder, not on a row, so each bind overwrites them and every row's callbacks read
 * them.
 */
package com.torveren.epowerfun.adapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import com.chad.library.adapter.base.binder.QuickViewBindingItemBinder
import com.xw.repo.BubbleSeekBar
import com.torveren.epowerfun.R
import com.torveren.epowerfun.base.SeekListener
import com.torveren.epowerfun.databinding.ItemParamsSbBinding
import com.torveren.epowerfun.model.ModelParamsSb
import com.torveren.epowerfun.widget.DataUtils

class BinderParamsSb : QuickViewBindingItemBinder<ModelParamsSb, ItemParamsSbBinding>() {
    /**
     * Callback copied from the last bound item; getProgressOnActionUp reports the released value
     * through it.
     */
    private var listener: SeekListener? = null
    /**
     * Unit flag copied by convert and initSeekbar; onProgressChanged reads it to pick the suffix.
     */
    private var isImperial = false

    override fun convert(
        holder: BinderVBHolder<ItemParamsSbBinding>,
        data: ModelParamsSb
    ) {
        val ctx = holder.itemView.context
        isImperial = data.isImperial
        listener = data.onSeek
        // The extra name is appended after a space when addNameRes holds a resource; -1 means
        // there is none, and only nameRes is shown.
        if (data.addNameRes != -1) holder.viewBinding.sbItemName.text =
            ctx.getString(data.nameRes) + " " + ctx.getString(data.addNameRes) else holder.viewBinding.sbItemName.setText(
            data.nameRes
        )

        // Example: now = 50 passes 50 * 0.61 = 30.5 through DataUtils.toBigDec, and that value is
        // shown with mph and set as the progress.
        if (data.isImperial) {
            holder.viewBinding.sbItemValue.text =
                DataUtils.toBigDec(data.now * 0.61F).toString() + ctx.getString(R.string.mph)
            holder.viewBinding.mySeekbar.setProgress(DataUtils.toBigDec(data.now * 0.61F))
        } else {
            holder.viewBinding.sbItemValue.text =
                data.now.toString() + ctx.getString(R.string.km_h)
            holder.viewBinding.mySeekbar.setProgress(data.now.toFloat())


        }

        // Marks that the next release comes from the user's finger. Returning false leaves the
        // event to the seek bar, so dragging still works.
        holder.viewBinding.mySeekbar.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                isWrite = true
            }
            return@setOnTouchListener false

        }

        holder.viewBinding.mySeekbar.setOnProgressChangedListener(object :
            BubbleSeekBar.OnProgressChangedListener {
            override fun onProgressChanged(
                bubbleSeekBar: BubbleSeekBar?,
                progress: Int,
                progressFloat: Float,
                fromUser: Boolean
            ) {
                // The label follows the thumb live, showing its integer progress with the unit
                // chosen by the shared isImperial field.
                if (isImperial) {
                    holder.viewBinding.sbItemValue.text = "$progress" + ctx.getString(R.string.mph)
                } else {
                    holder.viewBinding.sbItemValue.text =
                        "$progress" + ctx.getString(R.string.km_h)
                }
            }

            override fun getProgressOnActionUp(
                bubbleSeekBar: BubbleSeekBar?,
                progress: Int,
                progressFloat: Float
            ) {
                // Only a drag that began with a touch reaches the callback, because progress set
                // from code leaves isWrite false. Resetting it means a later release without a new
                // touch is ignored.
                if (isWrite) {
                    listener?.onChanged(data, progress)
                    isWrite = false
                }
            }

            override fun getProgressOnFinally(
                bubbleSeekBar: BubbleSeekBar?,
                progress: Int,
                progressFloat: Float,
                fromUser: Boolean
            ) {
            }
        })




        // Runs after the listeners are attached and sets the range, the sections and the clamped
        // progress, replacing the progress set above now that the range is known.
        initSeekbar(holder, data)

        // A disconnected row still shows its value but takes no drags.
        holder.viewBinding.mySeekbar.setEnabled(data.isConnected)
        holder.itemView.isEnabled = data.isConnected
    }

    /**
     * Set by the touch listener on ACTION_DOWN and cleared on release in getProgressOnActionUp.
     */
    private var isWrite = false
    override fun convert(

        holder: BinderVBHolder<ItemParamsSbBinding>, data: ModelParamsSb, payloads: List<Any>
    ) {
        val ctx = holder.itemView.context
        // An empty payload list asks for a full rebind.
        if (payloads.isEmpty()) {
            convert(holder, data)
        } else {
            // Woos, there are payloads come.
            // We can update UI by payloads for item view's partially changes.
            // Diffs that come before a rebind each bring a bundle: the keys of all of them apply.
            for (key in payloads.flatMap { (it as Bundle).keySet() }.toSet()) {
                // The bundle values are empty strings, so only the key names select the work.
                when (key) {
                    "addName" -> {
                        if (data.addNameRes != -1) holder.viewBinding.sbItemName.text =
                            ctx.getString(data.nameRes) + " " + ctx.getString(data.addNameRes) else holder.viewBinding.sbItemName.setText(
                            data.nameRes
                        )
                        // Also reruns the range setup, which rewrites the progress and the value
                        // text.
                        initSeekbar(holder, data)

                    }

                    "now" -> {

                        if (data.isImperial) {
                            holder.viewBinding.mySeekbar.setProgress(
                                DataUtils.toBigDec(data.now * 0.61F)

                            )


                            holder.viewBinding.sbItemValue.text =
                                "${DataUtils.toBigDec(data.now * 0.61F)}${ctx.getString(R.string.mph)}"
                        } else {
                            holder.viewBinding.mySeekbar.setProgress(

                                data.now.toFloat()

                            )
                            holder.viewBinding.sbItemValue.text =
                                "${data.now}${ctx.getString(R.string.km_h)}"
                        }

                    }

                    "isConnected" -> {
                        holder.viewBinding.mySeekbar.setEnabled(data.isConnected)
                        holder.itemView.isEnabled = data.isConnected
                    }

                    "isImperial" -> {
                        // Range, progress and text all depend on the unit, so the whole seek bar
                        // is rebuilt while the name stays as it is.
                        initSeekbar(holder, data)
                    }
                }
            }
        }
    }

    override fun onCreateViewBinding(
        layoutInflater: LayoutInflater, parent: ViewGroup, viewType: Int
    ): ItemParamsSbBinding {
        // Return ViewBinding.
        return ItemParamsSbBinding.inflate(layoutInflater, parent, false)
    }


    /**
     * Sets range and sections from data.min and data.max, then sets progress clamped into that
     * range. Also updates isImperial for the callbacks.
     */
    private fun initSeekbar(
        holder: BinderVBHolder<ItemParamsSbBinding>,
        data: ModelParamsSb
    ) {
        val ctx = holder.itemView.context
        isImperial = data.isImperial

        if (data.isImperial) {
            val min = DataUtils.toBigDec(data.min * 0.61F)
            val max = DataUtils.toBigDec(data.max * 0.61F)
            val now = DataUtils.toBigDec(data.now * 0.61F)

            // Example: min 10 and max 60 give 50 sections with seekStepSection, one per unit of
            // the raw range. When max is not above min, one section keeps the count positive.
            holder.viewBinding.mySeekbar.configBuilder.min(min).max(max)
                .sectionCount(if (data.max - data.min > 0) data.max - data.min else 1).seekStepSection().build()
            // Example: now 70 with max 60 sets progress 60, and now 5 with min 10 sets 10. The
            // text below still shows the unclamped now.
            holder.viewBinding.mySeekbar.setProgress(
                when {
                    now < min -> min
                    now > max -> max
                    else -> now.toFloat()
                }
            )
            // toInt drops the fraction, so the label shows a whole number.
            holder.viewBinding.sbItemValue.text =
                now.toInt().toString() + ctx.getString(R.string.mph)
        } else {
            val min = data.min.toFloat()
            val max = data.max.toFloat()
            val now = data.now.toFloat()


            holder.viewBinding.mySeekbar.configBuilder.min(min).max(max)
                .sectionCount(if (data.max - data.min > 0) data.max - data.min else 1).seekStepSection().build()
            holder.viewBinding.mySeekbar.setProgress(
                when {
                    now < min -> min
                    now > max -> max
                    else -> now.toFloat()
                }
            )

            holder.viewBinding.sbItemValue.text =
                now.toInt().toString() + ctx.getString(R.string.km_h)
        }
    }

    /**
     * Rows are the same item when nameRes matches. A change in now, isImperial, addNameRes or
     * isConnected leads to a partial rebind.
     */
    class Differ : DiffUtil.ItemCallback<ModelParamsSb>() {

        override fun areItemsTheSame(
            oldItem: ModelParamsSb,
            newItem: ModelParamsSb
        ) = oldItem.nameRes == newItem.nameRes

        override fun areContentsTheSame(
            oldItem: ModelParamsSb,
            newItem: ModelParamsSb
        ) = oldItem.now == newItem.now
                && oldItem.isImperial == newItem.isImperial
                && oldItem.addNameRes == newItem.addNameRes
                && oldItem.isConnected == newItem.isConnected

        /**
         * DiffUtil calls this only for same items whose contents differ, so at least one of the
         * four keys is always put.
         */
        override fun getChangePayload(
            oldItem: ModelParamsSb,
            newItem: ModelParamsSb
        ): Any {
            val bundle = Bundle()
            if (oldItem.addNameRes != newItem.addNameRes) bundle.putString("addName", "")
            if (oldItem.now != newItem.now) bundle.putString("now", "")
            if (oldItem.isConnected != newItem.isConnected) bundle.putString("isConnected", "")
            if (oldItem.isImperial != newItem.isImperial) bundle.putString("isImperial", "")

            return bundle
        }
    }
}
