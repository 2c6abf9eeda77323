/*
 * Lets database writers run alongside a backup that needs a quiet moment. Writers go through
 * withWriterLock, which counts them in activeWriters and turns them away unless state is RUNNING.
 * executeCheckpointAndSnapshot runs one backup at a time under coordinatorMutex: it sets
 * QUIESCING, waits on drainWaiter until the count reaches zero, then sets CHECKPOINTING. It then
 * runs a TRUNCATE WAL checkpoint, copies and fsyncs the file, and hashes the copy. Its finally
 * block always returns state to RUNNING.
 */
package com.aldetra.pos.data.backup

import androidx.sqlite.db.SupportSQLiteDatabase
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BackupCoordinator {

    /**
     * Serializes whole backup runs so two calls never interleave their state changes; writers
     * never take it.
     */
    private val coordinatorMutex = Mutex()
    private val activeWriters = AtomicInteger(0)
    
    enum class State {
        RUNNING, QUIESCING, CHECKPOINTING
    }

    /**
     * Volatile so writers on other threads see state changes made by the backup without taking a
     * lock.
     */
    @Volatile
    var state: State = State.RUNNING
        private set

    /**
     * Non-null only during a backup, so writers that finish outside a backup complete nothing.
     */
    @Volatile
    private var drainWaiter: CompletableDeferred<Unit>? = null

    fun getCurrentActiveWriters(): Int = activeWriters.get()

    /**
     * Runs [block] as a tracked writer. Refuses admission while a backup is quiescing or checkpointing.
     * Call this around every transaction that writes to the DB.
     */
    suspend fun <T> withWriterLock(block: suspend () -> T): T {
        if (state != State.RUNNING) {
            throw BackupQuiescingException("Writer admission refused: Coordinator is in state $state")
        }
        
        activeWriters.incrementAndGet()
        try {
            // Checked again after counting: the backup may have read the count before this
            // increment and moved on, so the writer backs out instead of writing.
            if (state != State.RUNNING) {
                throw BackupQuiescingException("Writer admission refused: Coordinator entered state $state")
            }
            return block()
        } finally {
            // Runs even when block or the recheck throws, so the count is always restored.
            val remaining = activeWriters.decrementAndGet()
            if (remaining == 0) {
                // With two writers inside, only the second to leave (count 1 to 0) completes the
                // waiter.
                drainWaiter?.complete(Unit)
            }
        }
    }

    /**
     * Performs safe backup quiescing, WAL checkpointing, and physical POSIX file transfer.
     */
    suspend fun executeCheckpointAndSnapshot(
        db: SupportSQLiteDatabase,
        liveDbFile: File,
        stagingDir: File,
        drainTimeoutMs: Long = 5000L,
        simulateBusyForTesting: Boolean = false
    ): BackupSnapshotResult = withContext(Dispatchers.IO) {
        coordinatorMutex.withLock {
            state = State.QUIESCING
            // A fresh deferred for each run, so a completion left over from an earlier run cannot
            // release this wait.
            val deferred = CompletableDeferred<Unit>()
            drainWaiter = deferred

            try {
                // 1. BARRIER DRAIN WAIT
                if (activeWriters.get() > 0) {
                    val successFull = withTimeoutOrNull(drainTimeoutMs) {
                        deferred.await()
                    }
                    // A timeout alone is not fatal: if the last writer left just as the timer
                    // fired, the count is zero and the backup continues.
                    if (successFull == null && activeWriters.get() > 0) {
                        throw BackupDrainTimeoutException("Writer drain timeout exceeded (${drainTimeoutMs}ms). Active writers: ${activeWriters.get()}")
                    }
                }

                state = State.CHECKPOINTING

                // 2. BUSY CHECKPOINT PRAGMA
                var walBusy = 0
                var walLog = 0
                var walCheckpointed = 0

                // The test path supplies busy=1 and log=10, which step 3 then rejects.
                if (simulateBusyForTesting) {
                    walBusy = 1
                    walLog = 10
                    walCheckpointed = 0
                } else {
                    // SQLite answers with one row: a busy flag, the WAL frame count and the number
                    // of frames checkpointed.
                    val cursor = db.query("PRAGMA wal_checkpoint(TRUNCATE)")
                    cursor.use { cur ->
                        if (cur.moveToFirst()) {
                            walBusy = cur.getInt(0)
                            walLog = cur.getInt(1)
                            walCheckpointed = cur.getInt(2)
                        } else {
                            throw CheckpointBusyException("Checkpoint query returned empty cursor")
                        }
                    }
                }

                // 3. HARD REFUSE IF BUSY != 0
                if (walBusy != 0) {
                    throw CheckpointBusyException("Checkpoint returned BUSY (busy=$walBusy, log=$walLog, checkpointed=$walCheckpointed). Refusing unsafe sequential copy.")
                }

                // 4. FILE-ONLY SEQUENTIAL COPY WITH SYNC!
                if (!stagingDir.exists()) {
                    stagingDir.mkdirs()
                }
                // The copy keeps the live file's name, so an earlier copy in the same directory is
                // overwritten.
                val stagingDbFile = File(stagingDir, liveDbFile.name)
                copyFileWithSync(liveDbFile, stagingDbFile)

                // 5. CALCULATE SNAPSHOT SHA-256
                val hash = calculateFileSha256(stagingDbFile)

                return@withContext BackupSnapshotResult(
                    snapshotFile = stagingDbFile,
                    walTruncated = true,
                    busy = walBusy,
                    logFrames = walLog,
                    checkpointedFrames = walCheckpointed,
                    sha256 = hash
                )
            } finally {
                // Runs on success and after every throw, so writers are admitted again after a
                // timeout or a busy failure.
                drainWaiter = null
                state = State.RUNNING
            }
        }
    }

    private fun copyFileWithSync(src: File, dst: File) {
        FileInputStream(src).use { inputStream ->
            FileOutputStream(dst).use { outputStream ->
                val buffer = ByteArray(64 * 1024)
                var bytesRead: Int
                // read returns -1 at end of file; the short last chunk is written with its exact
                // length.
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                }
                outputStream.flush()
                // Forces the copied bytes onto storage before the copy is hashed and returned.
                outputStream.fd.sync() // STRICT POSIX FSYNC CALL!
            }
        }
    }

    private fun calculateFileSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { fis ->
            val buffer = ByteArray(64 * 1024)
            var bytesRead: Int
            while (fis.read(buffer).also { bytesRead = it } != -1) {
                digest.update(buffer, 0, bytesRead)
            }
        }
        val hashBytes = digest.digest()
        val sb = StringBuilder(2 * hashBytes.size)
        for (b in hashBytes) {
            // Each byte becomes two lowercase hex digits, with negative bytes shown unsigned: -1
            // gives "ff", so 32 digest bytes give 64 characters.
            sb.append(String.format("%02x", b))
        }
        return sb.toString()
    }
}
