/*
 * Suspends the caller until a hardware callback outcome arrives through the supplied deferred.
 */
package com.aldetra.pos.data.sync

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitHardwareOutcome(
    callbackDeferred: CompletableDeferred<QrKitchenPrintManager.HardwareCallbackOutcome>
): QrKitchenPrintManager.HardwareCallbackOutcome {
    // Cancellation or exceptional completion of the deferred is rethrown here.
    return callbackDeferred.await()
}
