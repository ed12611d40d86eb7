/*
 * Discards any value as Unit; lists child names containing a substring, empty when listing fails.
 */
package common.extensions

import java.io.File

fun Any?.unit() {}


fun File.GetChildNames(filter: String) = list { dir, name -> name.contains(filter) } ?: emptyArray()
