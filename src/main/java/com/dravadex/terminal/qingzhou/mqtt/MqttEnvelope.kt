/*
 * Helpers that unpack MQTT payloads: they parse JSON objects, decode a data field by its declared
 * encoding, read user-id arrays, unwrap base64-encoded thing objects and shorten topics to a
 * suffix. Apart from decodeData with a "base64" encoding, every helper turns bad input into null,
 * an empty string or an empty list instead of throwing.
 */
package com.dravadex.terminal.qingzhou.mqtt

import android.util.Base64
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object MqttEnvelope {

    /**
     * The result is null both for malformed JSON and for a valid non-object root, so "[1]" gives
     * null.
     */
    fun parseObject(payload: String): JsonObject? = try {
        val el = JsonParser.parseString(payload)
        if (el.isJsonObject) el.asJsonObject else null
    } catch (_: Exception) {
        null
    }

    fun decodeData(encoding: String?, data: String?): String {
        if (data == null || data.isEmpty()) return ""
        // A missing encoding counts as "raw", and the match ignores case, so "UTF-8" passes text
        // through unchanged.
        val enc = encoding?.lowercase() ?: "raw"
        if (enc == "utf-8") return data
        // Whitespace is stripped before base64 decoding so that line-wrapped base64 still decodes.
        val clean = data.replace("[\\s\\r\\n\\t]+".toRegex(), "")
        // "raw" is a guess: the decoded text is used only if it starts with [ or {. Otherwise, or
        // if decoding fails, the original data comes back. Any other encoding name also returns
        // data unchanged.
        if (enc == "base64" || enc == "raw") {
            try {
                val decoded = String(Base64.decode(clean, Base64.DEFAULT), Charsets.UTF_8)
                if (enc == "base64") return decoded
                if (looksLikeJson(decoded)) return decoded
            } catch (e: Exception) {
                // Only an explicit "base64" encoding passes a decode error on to the caller.
                if (enc == "base64") throw e
            }
        }
        return data
    }

    /**
     * Numbers and numeric strings are kept and everything else is dropped, so [12, "34", "x",
     * null, {}] gives [12, 34]. A non-array root or invalid JSON gives an empty list.
     */
    fun parseUserIds(decoded: String): List<Long> {
        if (decoded.isBlank()) return emptyList()
        return try {
            val el = JsonParser.parseString(decoded)
            if (!el.isJsonArray) return emptyList()
            el.asJsonArray.mapNotNull { item ->
                try {
                    when {
                        item == null || item.isJsonNull -> null
                        item.isJsonPrimitive && item.asJsonPrimitive.isNumber -> item.asLong
                        item.isJsonPrimitive -> item.asString.toLongOrNull()
                        else -> null
                    }
                } catch (_: Exception) {
                    null
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Base64 is tried first. If decoding fails, or the decoded text is not a JSON object, the
     * trimmed input is parsed as plain JSON instead.
     */
    fun decodeThingInner(data: String?): JsonObject? {
        if (data.isNullOrBlank()) return null
        val clean = data.trim()
        return try {
            val v = String(
                Base64.decode(clean.replace("[\\s\\r\\n\\t]+".toRegex(), ""), Base64.DEFAULT),
                Charsets.UTF_8
            )
            parseObject(v) ?: parseObject(clean)
        } catch (_: Exception) {
            parseObject(clean)
        }
    }

    /**
     * "a/b/user/get" gives "/user/get", "a/b/thing" gives "/thing", and any other topic comes back
     * whole.
     */
    fun mqttSuffix(topic: String): String {
        val idx = topic.indexOf("/user/")
        return if (idx >= 0) topic.substring(idx) else if (topic.endsWith("/thing")) "/thing" else topic
    }

    private fun looksLikeJson(s: String): Boolean {
        val t = s.trim()
        return t.startsWith("[") || t.startsWith("{")
    }
}
