/*
 * Lets Gson write any NameId as a plain JSON string through toString and read it back through
 * NameId.fromString.
 */
package ralmeLor.common

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class NameIdJsonAdapter : JsonSerializer<NameId>, JsonDeserializer<NameId> {
    override fun serialize(
        src: NameId?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        // A null source is written as an empty string rather than as JSON null.
        return JsonPrimitive(src?.toString() ?: "")
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): NameId {
        // A null element or null string falls back to UNKNOWN_DEVICE_NAME_ID, while any non-null
        // string goes straight to NameId.fromString with no fallback.
        return json?.asString?.let { NameId.fromString(it) } ?: NameId.UNKNOWN_DEVICE_NAME_ID
    }
}
