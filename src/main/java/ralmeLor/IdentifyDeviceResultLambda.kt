/*
 * A file-private function object that always returns false when invoked.
 */
package ralmeLor

private object IdentifyDeviceResultLambda : () -> Boolean {
    override fun invoke(): Boolean = false
}
