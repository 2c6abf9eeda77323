/*
 * Message-only RuntimeException, so it unwinds callers without checked-exception handling.
 */
package com.aldetra.pos.data.backup

class SnapshotIntegrityException(message: String) : RuntimeException(message)
