package id.aldetec.app

import org.json.JSONArray
import org.json.JSONObject

/** The number, or numeric string, under name; else fallback. */
fun JSONObject.longValue(name: String, fallback: Long): Long = when (val value = opt(name)) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: fallback
    else -> fallback
}

/** The objects of a JSON array, or none when it is missing. */
fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else List(length()) { getJSONObject(it) }

/** The text under name, or null when it is missing, JSON null or blank. */
fun JSONObject.stringOrNull(name: String): String? = if (isNull(name)) null else optString(name).ifBlank { null }
