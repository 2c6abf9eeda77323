/*
 * Refuses a writer while a backup is quiescing or checkpointing.
 */
package com.aldetra.pos.data.backup

class BackupQuiescingException(message: String) : IllegalStateException(message)
