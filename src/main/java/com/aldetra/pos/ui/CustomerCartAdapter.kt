/*
 * Shows cart lines in a RecyclerView as quantity, item name and a baht-formatted line total. Each
 * row is inflated from item_customer_cart_row. updateItems swaps the whole list and redraws every
 * row.
 */
package com.aldetra.pos.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.aldetra.pos.R
import com.aldetra.pos.data.model.CartItem
import com.aldetra.pos.util.MoneyUtil

class CustomerCartAdapter(
    private var items: List<CartItem> = emptyList()
) : RecyclerView.Adapter<CustomerCartAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * These lookups are non-null asserted, so a row layout missing any of the three ids fails
         * as soon as the holder is created.
         */
        val tvQty: TextView = view.findViewById(R.id.tvCustomerItemQty)!!
        val tvName: TextView = view.findViewById(R.id.tvCustomerItemName)!!
        val tvPrice: TextView = view.findViewById(R.id.tvCustomerItemPrice)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_customer_cart_row, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.tvQty.text = "${item.quantity}x"
        holder.tvName.text = item.menuItem.name
        holder.tvPrice.text = "฿${MoneyUtil.formatBaht(item.lineTotal)}"
    }

    override fun getItemCount(): Int = items.size

    fun updateItems(newItems: List<CartItem>) {
        // Copying the list keeps later changes to the caller's list out of the adapter until the
        // next update.
        items = newItems.toList()
        notifyDataSetChanged()
    }
}
