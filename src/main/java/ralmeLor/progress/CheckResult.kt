/*
 * CheckResult holds the outcome of a check run, and Join folds many outcomes into one.
 */
package ralmeLor.progress

/**
 * Status of a check execution
 */
enum class CheckResult {
    Success,
    Error,
    Stopped;

    companion object {
        /**
         * Stopped outranks Error, and Error outranks Success. For example, [Success, Error,
         * Stopped] gives Stopped, while an empty collection gives Success.
         */
        fun Join(results: Collection<CheckResult>): CheckResult {
            return when {
                results.contains(Stopped) -> Stopped
                results.contains(Error) -> Error
                else -> Success
            }
        }

        /**
         * Gives the same result as the collection overload, for results passed inline.
         */
        fun Join(vararg results: CheckResult): CheckResult {
            return when {
                results.contains(Stopped) -> Stopped
                results.contains(Error) -> Error
                else -> Success
            }
        }
    }
}
