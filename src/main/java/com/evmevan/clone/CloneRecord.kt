/*
 * Holds one clone's metadata and converts it to and from JSONObject with matching keys, so toJson
 * output reads back through fromJson.
 */
package com.evmevan.clone

import org.json.JSONObject

/**
 * Metadata for a clone instance.
 */
data class CloneRecord(
    val id: String,
    val packageName: String,
    val label: String,
    val userId: Int,
    val createdAt: Long,
    val lastLaunchedAt: Long?,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("packageName", packageName)
        put("label", label)
        put("userId", userId)
        put("createdAt", createdAt)
        // A null lastLaunchedAt omits the key, and fromJson turns its absence back into null.
        if (lastLaunchedAt != null) put("lastLaunchedAt", lastLaunchedAt)
    }

    companion object {
        /**
         * A missing createdAt reads as 0, while the other required keys throw JSONException.
         */
        fun fromJson(o: JSONObject): CloneRecord = CloneRecord(
            id = o.getString("id"),
            packageName = o.getString("packageName"),
            label = o.getString("label"),
            userId = o.getInt("userId"),
            createdAt = o.optLong("createdAt"),
            lastLaunchedAt = if (o.has("lastLaunchedAt")) o.getLong("lastLaunchedAt") else null,
        )
    }
}
