/*
 * Holds an exit status, captured output bytes and an optional exception, with derived success and
 * blankness flags.
 */
package common

import java.io.ByteArrayInputStream

class SystemCommandResult(
    val Status: Int,
    val Bytes: ByteArray,
    val Exception: Throwable? = null,
)
{
    val Text: String by lazy {
        // Decodes as UTF-8 and rejoins lines with \n, dropping any trailing newline.
        ByteArrayInputStream(Bytes).bufferedReader().lineSequence().joinToString("\n")
    }
    val IsOk: Boolean = Status == 0 && Exception == null
    val IsNotOk: Boolean = IsOk.not()
    val IsBlank: Boolean = Text.isBlank()
    val IsNotOkOrBlank: Boolean = IsNotOk || IsBlank
}
