package com.aldetra.pos.data.repository

import com.aldetra.pos.data.local.entity.OrderWithItems

internal class ActiveUnpaidOrderForTableLookup(
    private val table: String,
    private val repository: OrderRepository
) {
    suspend fun execute(): OrderWithItems? {
        // Look up by both the bare table name and the name as given
        val cleanTableName = table.removePrefix("โต๊ะ").trim()
        return repository.orderDao.getActiveUnpaidOrderForTable(cleanTableName, table)
    }
}
