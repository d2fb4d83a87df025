/*
 * Lets Gson read a features field given either as an array of names or as an object of flags, and
 * write it back again. Reading keeps array elements as strings, or the keys whose value is boolean
 * true; writing always emits a plain array.
 */
package de.velnotix.shared.wawi

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class FlexibleFeaturesDeserializer : JsonDeserializer<List<String>>, JsonSerializer<List<String>> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): List<String>? {
        if (json == null || json.isJsonNull) return null
        return when {
            json.isJsonArray -> json.asJsonArray.mapNotNull { it.asString }
            // Example: {"a": true, "b": false, "c": "yes"} yields ["a"]; false and non-boolean
            // values are skipped.
            json.isJsonObject -> {
                // { "feature": true } Form
                json.asJsonObject.entrySet()
                    .filter { it.value.isJsonPrimitive && it.value.asJsonPrimitive.isBoolean && it.value.asBoolean }
                    .map { it.key }
            }
            else -> null
        }
    }

    override fun serialize(
        src: List<String>?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        if (src == null) return JsonNull.INSTANCE
        val array = JsonArray()
        for (item in src) {
            array.add(item)
        }
        return array
    }
}
