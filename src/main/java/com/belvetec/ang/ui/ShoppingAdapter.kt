/*
 * Binds a flat list that the shop screen builds, one display item per cell, and passes a tapped
 * cell's item back through onItemClick. updateData replaces the list and its column count together
 * and redraws every cell with no per-item diff, so both values must describe the same grid. The
 * click listener is set again on each bind, so a recycled cell always reports the item it
 * currently shows.
 */
package com.belvetec.ang.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.R
import com.belvetec.ang.databinding.CustomItemShoppingBinding
import com.belvetec.ang.ui.ShoppingActivity.PlanDisplayItem

/** The shop grid's cells: one plan at one duration each; a tap hands the item to onItemClick. */
class ShoppingAdapter(
    private var dataList: List<PlanDisplayItem>,
    columnCount: Int,
    private val onItemClick: (PlanDisplayItem) -> Unit
) : RecyclerView.Adapter<ShoppingAdapter.ViewHolder>() {

    /** The number of plans, i.e. of columns in the list handed over. */
    var columnCount = columnCount
        private set

    class ViewHolder(val binding: CustomItemShoppingBinding) : RecyclerView.ViewHolder(binding.root)

    fun updateData(list: List<PlanDisplayItem>, columnCount: Int) {
        dataList = list
        this.columnCount = columnCount
        notifyDataSetChanged()
    }

    override fun getItemCount() = dataList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(CustomItemShoppingBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = dataList[position]
        with(holder.binding) {
            tvVipText.text = item.planName
            tvTime.text = item.durationLabel
            tvUsd.text = item.priceLabel
            // Both branches set the visibility and the background, because a recycled cell keeps
            // whatever an earlier bind gave it; GONE, unlike INVISIBLE, also frees the group's
            // space.
            groupVipTitle.visibility = if (item.isVip) View.VISIBLE else View.GONE
            clLayout.setBackgroundResource(if (item.isVip) R.drawable.bg_item_vip else R.drawable.bg_item_normal)
            root.setOnClickListener { onItemClick(item) }
        }
    }
}
