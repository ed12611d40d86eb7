/*
 * Loads a resource bundle for one language and returns its strings, filling in any arguments with
 * String.format after numbers are given comma grouping. If a key is missing or the pattern needs
 * more arguments than given, the error is logged and the key itself is returned, so callers still
 * get some text.
 */
package common

import Common.AtolaLogger
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.MissingFormatArgumentException
import java.util.MissingResourceException
import java.util.ResourceBundle

class Resources (val bundleName: String, val classLoader: ClassLoader, val language: String = "en") {
    private val __Bundle = ResourceBundle.getBundle(bundleName, Locale(language), classLoader)

    private val __DecimalFormatter: DecimalFormat
    private fun ToUFString(number: Number): String {
        return __DecimalFormatter.format(number)
    }

    /**
     * Keys are trimmed for lookup, but the untrimmed key is what comes back on failure. Without
     * parameters the pattern is returned unformatted, so escapes like %% stay literal.
     */
    fun GetString(key: String, vararg parameters: Any?): String {
        try {
            val baseFormat = __Bundle.getString(key.trim())
            return if (parameters.isNotEmpty()) {
                // Every argument becomes a string: 1234567.891 gives "1,234,567.891", and null
                // gives "null".
                val preparedParameters = parameters.map { anyObject ->
                    (anyObject as? Number)
                        ?.let(::ToUFString)
                        ?: anyObject.toString()
                }
                String.format(baseFormat, *preparedParameters.toTypedArray())
            } else {
                baseFormat
            }
        } catch (e: MissingResourceException) {
            AtolaLogger.Write("Missing string: $key")
            AtolaLogger.Write(e)
        } catch (e: MissingFormatArgumentException) {
            AtolaLogger.Write("Wrong format on string: $key")
            AtolaLogger.Write(e)
        }
        return key
    }

    init {
        // Only the grouping separator is fixed here; the decimal separator still comes from the
        // default locale.
        val separator = DecimalFormatSymbols()
        separator.groupingSeparator = ','

        __DecimalFormatter = DecimalFormat("###,###,###,###,###,###,###.###", separator)
    }
}
