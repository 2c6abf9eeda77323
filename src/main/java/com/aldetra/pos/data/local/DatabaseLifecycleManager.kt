package com.aldetra.pos.data.local

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Central lifecycle manager for the Room database.
 *
 * Owns the single [AldetraDatabase] instance and provides controlled
 * close/reopen for operations that must stop DB access first.
 */
class DatabaseLifecycleManager(private val context: Context) {

    private val lock = Any()

    /**
     * Volatile so the unlocked read in the getter sees a fully published instance after another
     * thread assigns it.
     */
    @Volatile
    private var databaseInstance: AldetraDatabase? = null

    /**
     * Returns the current database instance, creating it if necessary.
     * Thread-safe lazy initialization.
     */
    val database: AldetraDatabase
        get() {
            val current = databaseInstance
            if (current != null) return current
            synchronized(lock) {
                // Re-read under the lock because another thread may have created the database
                // after the fast-path check.
                val inner = databaseInstance
                if (inner != null) return inner
                val created = AldetraDatabase.getDatabase(context)
                databaseInstance = created
                return created
            }
        }

    /**
     * Closes the database if it is open and drops the held instance.
     * Always returns true.
     */
    suspend fun closeAndDrain(): Boolean = withContext(Dispatchers.IO) {
        // Holding the lock stops the getter from creating a new instance partway through close and
        // reset.
        synchronized(lock) {
            databaseInstance?.let { db ->
                if (db.isOpen) {
                    db.close()
                }
            }
            AldetraDatabase.resetInstanceForTesting()
            databaseInstance = null
            true
        }
    }

    /**
     * Whether the database is currently open.
     */
    fun isDatabaseOpen(): Boolean {
        synchronized(lock) {
            // A null instance, meaning closed or never opened, reports false.
            return databaseInstance?.isOpen == true
        }
    }

    /**
     * For testing only: reset the lifecycle manager state.
     */
    fun resetForTesting() {
        synchronized(lock) {
            databaseInstance?.let {
                if (it.isOpen) it.close()
            }
            AldetraDatabase.resetInstanceForTesting()
            databaseInstance = null
        }
    }
}
