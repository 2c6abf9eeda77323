/*
 * Unchecked error raised when active writers fail to drain within the timeout.
 */
package com.aldetra.pos.data.backup

class BackupDrainTimeoutException(message: String) : RuntimeException(message)
