/*
 * Enumerates the ten states a rebind state machine can be in.
 */
package com.aldetra.pos.data.sync

enum class RebindFsmState {
    NOT_STARTED,
    IN_FLIGHT,
    UNKNOWN_OUTCOME,
    COMMITTED_PENDING_LOCAL_SAVE,
    COMMITTED_PENDING_ACK,
    COMPLETED,
    DEFINITIVE_FAILURE,
    EXPIRED,
    SUPERSEDED,
    BLOCKED_AWAITING_ADMIN
}
