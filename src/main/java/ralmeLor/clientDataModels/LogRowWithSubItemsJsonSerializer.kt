/*
 * Gson serializer that writes a LogRowWithSubItems through the context as a new LogRow built from
 * its message, type and time.
 */
package ralmeLor.clientDataModels

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import ralmeLor.progress.log.LogRow
import ralmeLor.progress.log.LogRowWithSubItems

class LogRowWithSubItemsJsonSerializer : JsonSerializer<LogRowWithSubItems> {

    // Serializes the row as a plain LogRow, leaving out its sub items
    override fun serialize(src: LogRowWithSubItems?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        var res = src?.let { logRow -> LogRow(logRow.Message, logRow.Type, logRow.Time).run { context?.serialize(this) } }
        // A null source or a null context gives an empty JSON object instead of null.
        if (res == null) {
            res = JsonObject()
        }
        return res
    }
}
