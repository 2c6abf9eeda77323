/*
 * Shows past orders in a RecyclerView, one row per order. Each row has the order number, a line
 * combining table, cashier, time and item count, the total, and colour-coded print and sync
 * badges. A tap on the reprint button is passed to the callback. submitList replaces the whole
 * list and refreshes every row.
 */
package com.aldetra.pos.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.aldetra.pos.data.model.Order
import com.aldetra.pos.databinding.ItemOrderHistoryBinding
import com.aldetra.pos.util.MoneyUtil
import com.aldetra.pos.util.PrintStatusMapper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class OrderHistoryAdapter(
    private val onReprint: (Order) -> Unit
) : RecyclerView.Adapter<OrderHistoryAdapter.HistoryViewHolder>() {

    private val orders = mutableListOf<Order>()
    /**
     * One formatter per adapter, using the device's default locale, is shared by every row it
     * binds.
     */
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())

    fun submitList(newOrders: List<Order>) {
        orders.clear()
        orders.addAll(newOrders)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val binding = ItemOrderHistoryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return HistoryViewHolder(binding)
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        holder.bind(orders[position])
    }

    override fun getItemCount(): Int = orders.size

    inner class HistoryViewHolder(private val binding: ItemOrderHistoryBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(order: Order) {
            val ctx = binding.root.context
            binding.tvHistoryOrderNumber.text = order.orderNumber

            val timeStr = dateFormat.format(Date(order.timestamp))
            // Counts units, not lines: two order lines with quantities 3 and 1 give 4.
            val totalItems = order.items.sumOf { it.quantity }

            // Takeaway orders get a fixed label; other values are shown as table names
            val tableDisplay = when {
                // A table value that already starts with the prefix is shown as is, so the prefix
                // is not doubled. Otherwise "5" becomes "โต๊ะ 5". This branch comes first, so a
                // prefixed value wins over the takeaway check.
                order.table.startsWith("โต๊ะ") -> order.table
                order.table.contains("กลับบ้าน") || order.table.equals("Takeaway", ignoreCase = true) -> "กลับบ้าน (Takeaway)"
                else -> "โต๊ะ ${order.table}"
            }

            // Append the cashier name when present
            val cashierDisplay = if (order.cashierName.isNotBlank()) " • 👤 ${order.cashierName}" else ""
            binding.tvHistoryTableDate.text = "$tableDisplay$cashierDisplay • $timeStr • $totalItems รายการ"

            binding.tvHistoryTotal.text = MoneyUtil.formatSatangWithCurrency(order.totalSatang)

            // Format & colorize Print Status badge
            val printInfo = PrintStatusMapper.mapPrintStatus(order.printStatus, order.printCount)
            binding.tvHistoryPrintBadge.text = printInfo.text
            binding.tvHistoryPrintBadge.setTextColor(ContextCompat.getColor(ctx, printInfo.colorResId))

            // Format & colorize Sync Status badge
            val syncInfo = PrintStatusMapper.mapSyncStatus(order.syncStatus)
            binding.tvHistorySyncBadge.text = syncInfo.text
            binding.tvHistorySyncBadge.setTextColor(ContextCompat.getColor(ctx, syncInfo.colorResId))

            // lastClickTime is captured by this listener alone, so the guard starts over each time
            // the row is rebound. Taps within 1500 ms of the last accepted tap are ignored.
            var lastClickTime = 0L
            binding.btnReprint.setOnClickListener {
                val currentTime = System.currentTimeMillis()
                if (currentTime - lastClickTime < 1500) return@setOnClickListener
                lastClickTime = currentTime
                onReprint(order)
            }
        }
    }
}
