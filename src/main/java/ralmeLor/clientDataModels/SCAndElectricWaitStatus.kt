/*
 * Immutable wait state for the pause dialog.
 */
package ralmeLor.clientDataModels

data class SCAndElectricWaitStatus(
        val IsWaiting: Boolean = false,
        val StatusMessage: String = "") {

    companion object {
        /**
         * Not waiting; Resume restores this shared instance.
         */
        val default = SCAndElectricWaitStatus()
    }
}
