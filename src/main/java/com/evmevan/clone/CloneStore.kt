/*
 * Keeps clone records in memory and mirrors them to clones.json, loading the file once at
 * construction and rewriting it after each add, successful update or effective remove. Records are
 * keyed by packageName#userId in insertion order. usedUserIds remembers every user id assigned per
 * package, so nextUserId does not hand out an id again after its record is removed. Each public
 * method is synchronized on the store instance.
 */
package com.evmevan.clone

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Clone metadata store (clones.json in the app files dir). Record ids are
 * packageName#userId; user ids once used for a package are remembered.
 */
class CloneStore(context: Context) {
    private val file = File(context.filesDir, "clones.json")
    private val records = LinkedHashMap<String, CloneRecord>()
    private val usedUserIds = LinkedHashMap<String, MutableSet<Int>>()

    init {
        load()
    }

    @Synchronized
    private fun load() {
        records.clear()
        usedUserIds.clear()
        if (!file.exists()) return
        // runCatching swallows any parse failure and keeps the records read before the error, so a
        // corrupt file yields a partial or empty store.
        runCatching {
            val root = file.readText().let {
                // Accept a bare array for robustness, else an object.
                if (it.trimStart().startsWith("[")) JSONObject().put("clones", JSONArray(it))
                else JSONObject(it)
            }
            val array = root.optJSONArray("clones") ?: JSONArray()
            for (i in 0 until array.length()) {
                val rec = CloneRecord.fromJson(array.getJSONObject(i))
                records[rec.id] = rec
                // User ids of loaded records count as used even when the usedUserIds section lacks
                // them.
                usedUserIds.getOrPut(rec.packageName) { mutableSetOf() }.add(rec.userId)
            }
            root.optJSONObject("usedUserIds")?.let { used ->
                val keys = used.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val arr = used.optJSONArray(key) ?: continue
                    val set = usedUserIds.getOrPut(key) { mutableSetOf() }
                    for (j in 0 until arr.length()) set.add(arr.getInt(j))
                }
            }
        }
    }

    @Synchronized
    private fun persist() {
        val array = JSONArray()
        records.values.forEach { array.put(it.toJson()) }
        val used = JSONObject()
        for ((pkg, ids) in usedUserIds) {
            // Ids are written in ascending order whatever their insertion order.
            used.put(pkg, JSONArray().also { arr -> ids.sorted().forEach { arr.put(it) } })
        }
        val root = JSONObject().put("clones", array).put("usedUserIds", used)
        // The full JSON goes to a sibling temp file, which is then renamed over clones.json.
        val tmp = File(file.parentFile, "clones.json.tmp")
        tmp.writeText(root.toString())
        tmp.renameTo(file)
    }

    @Synchronized fun all(): List<CloneRecord> = records.values.sortedBy { it.createdAt }
    @Synchronized fun byId(id: String): CloneRecord? = records[id]
    @Synchronized fun forPackage(packageName: String): List<CloneRecord> =
        records.values.filter { it.packageName == packageName }

    @Synchronized
    fun nextUserId(packageName: String): Int {
        // This is the union of remembered ids and the ids of current records; the lowest
        // non-negative id outside it is returned, so used {0,1,3} gives 2.
        val used = (usedUserIds[packageName] ?: emptySet()) +
            forPackage(packageName).map { it.userId }
        var id = 0
        while (used.contains(id)) id++
        return id
    }

    @Synchronized
    fun add(packageName: String, label: String, userId: Int, now: Long): CloneRecord {
        // Adding the same package and user id again replaces the existing record under the same
        // key.
        val record = CloneRecord("$packageName#$userId", packageName, label, userId, now, null)
        records[record.id] = record
        usedUserIds.getOrPut(packageName) { mutableSetOf() }.add(userId)
        persist()
        return record
    }

    @Synchronized
    fun update(id: String, transform: (CloneRecord) -> CloneRecord): CloneRecord? {
        val existing = records[id] ?: return null
        val updated = transform(existing)
        records[id] = updated
        persist()
        return updated
    }

    @Synchronized
    fun remove(id: String) {
        // An unknown id changes nothing and skips the write, and a removed record's user id stays
        // in usedUserIds.
        if (records.remove(id) != null) persist()
    }
}
