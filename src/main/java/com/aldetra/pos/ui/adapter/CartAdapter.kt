/*
 * Renders cart rows in a RecyclerView, each showing name, unit price, quantity, line total and a
 * kitchen status label. The adapter keeps its own list, which submitList replaces wholesale. Plus,
 * minus and remove taps are forwarded to callbacks supplied by the caller; the adapter never
 * changes quantities itself.
 */
package com.aldetra.pos.ui.adapter

import android.graphics.Color
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.aldetra.pos.data.model.CartItem
import com.aldetra.pos.databinding.ItemCartRowBinding

class CartAdapter(
    private val onIncrease: (CartItem) -> Unit,
    private val onDecrease: (CartItem) -> Unit,
    private val onRemove: (CartItem) -> Unit
) : RecyclerView.Adapter<CartAdapter.CartViewHolder>() {

    /**
     * This is a separate list that submitList clears and refills, so later changes to the caller's
     * list do not show until submitList is called again.
     */
    private val cartItems = mutableListOf<CartItem>()

    fun submitList(items: List<CartItem>) {
        cartItems.clear()
        cartItems.addAll(items)
        // Redraws every row, since no diff is computed between the old and new lists.
        notifyDataSetChanged()
    }

    inner class CartViewHolder(private val binding: ItemCartRowBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(item: CartItem) {
            binding.tvCartItemName.text = item.menuItem.name
            binding.tvCartItemUnitPrice.text = "@ " + com.aldetra.pos.util.MoneyUtil.formatSatangWithCurrency(item.menuItem.priceSatang)
            binding.tvCartItemQty.text = item.quantity.toString()
            binding.tvCartLineTotal.text =
                com.aldetra.pos.util.MoneyUtil.formatSatangWithCurrency(item.lineTotalSatang)

            // Display kitchen status label
            if (item.kitchenStatus == "CANCELLED") {
                binding.tvCartItemStatus.text = "🚫 ยกเลิกรายการแล้ว"
                binding.tvCartItemStatus.setTextColor(Color.parseColor("#EF4444"))
                binding.tvCartItemStatus.visibility = View.VISIBLE
                binding.tvCartItemName.paintFlags = binding.tvCartItemName.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            } else if (item.isSentToKitchen) {
                binding.tvCartItemStatus.text = "✓ ส่งครัวแล้ว"
                binding.tvCartItemStatus.setTextColor(Color.parseColor("#10B981"))
                binding.tvCartItemStatus.visibility = View.VISIBLE
                // Clears only the strike-through bit. This is needed because a recycled view may
                // still carry it from a cancelled row it showed before.
                binding.tvCartItemName.paintFlags = binding.tvCartItemName.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            } else {
                binding.tvCartItemStatus.text = "⏳ รอส่งครัว (กดปุ่ม 'ส่งครัว' ด้านล่าง)"
                binding.tvCartItemStatus.setTextColor(Color.parseColor("#F59E0B"))
                binding.tvCartItemStatus.visibility = View.VISIBLE
                binding.tvCartItemName.paintFlags = binding.tvCartItemName.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            }

            // Listeners are reset on every bind, so a recycled view reports the item it now shows.
            binding.btnPlusQty.setOnClickListener { onIncrease(item) }
            binding.btnMinusQty.setOnClickListener { onDecrease(item) }
            binding.btnRemoveItem.setOnClickListener { onRemove(item) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CartViewHolder {
        val binding = ItemCartRowBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return CartViewHolder(binding)
    }

    override fun onBindViewHolder(holder: CartViewHolder, position: Int) {
        holder.bind(cartItems[position])
    }

    override fun getItemCount(): Int = cartItems.size
}
