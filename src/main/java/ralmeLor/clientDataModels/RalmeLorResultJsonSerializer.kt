/*
 * Turns a result into a JSON object: "finalResult" holds the combined result's enum name, and
 * "log" holds each log row serialized through the Gson context.
 */
package ralmeLor.clientDataModels

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

import ralmeLor.progress.log.LogRow

public class RalmeLorResultJsonSerializer:JsonSerializer<RalmeLorResult?>{
    override fun serialize(src: RalmeLorResult?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
       val jsonObj =  JsonObject()
        // A null source yields an empty JSON object with neither property.
        src?.also {
            jsonObj.addProperty("finalResult", it.FinalResult.name)
            val log =  JsonArray()
            // Each row from GetRows(0) is serialized by the context, so the row format depends on
            // how that context serializes LogRow.
            it.logs.GetRows(0).forEach { row: LogRow ->
                log.add(context?.serialize(row))
            }
            jsonObj.add("log", log)
        }
        return jsonObj
    }
}
