/*
 * Unchecked, message-only exception; it propagates without any throws declaration needed.
 */
package com.aldetra.pos.data.backup

class CheckpointBusyException(message: String) : RuntimeException(message)
