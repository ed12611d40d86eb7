/*
 * Awaits a run's result, records it as the latest on RalmeLor, then clears its current client.
 */
package ralmeLor

import kotlinx.coroutines.Deferred
import ralmeLor.clientDataModels.RalmeLorResult

internal suspend fun awaitRalmeLorResult(futureResult: Deferred<RalmeLorResult>, diagnose: RalmeLor) {
	val result = futureResult.await()
	diagnose.lastRalmeLorResult = result
	diagnose.currentDiagnosticClient = null
}
