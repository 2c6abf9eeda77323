/*
 * Immutable value pairing a snapshot file with checkpoint counters and sha256.
 */
package com.aldetra.pos.data.backup

import java.io.File

data class BackupSnapshotResult(
    val snapshotFile: File,
    val walTruncated: Boolean,
    val busy: Int,
    val logFrames: Int,
    val checkpointedFrames: Int,
    val sha256: String,
)
