/*
 * One log entry holding a message, a type, and an HH:mm:ss time stamp taken at creation by
 * default.
 */
package ralmeLor.progress.log

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

public open class LogRow(public val Message: String,
                          public val Type: LogType,
                          public val Time: String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")))
{

}
