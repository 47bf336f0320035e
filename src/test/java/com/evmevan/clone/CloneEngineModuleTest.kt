package com.evmevan.clone

import android.content.pm.PackageInfo
import com.facebook.react.bridge.ReactApplicationContext
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import top.niunaijun.blackbox.core.env.BEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class CloneEngineModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val chat = "com.example.chat"

    init {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = chat })
    }

    /** A new start of the module, as React Native gets it from the package. */
    private fun module() =
        CloneEnginePackage().createNativeModules(ReactApplicationContext(app)).single() as CloneEngineModule

    /**
     * This module is built once per test instance. Tests that must prove something was written to
     * the store read through module() instead, which reloads the stored file.
     */
    private val module = module()

    private fun call(method: (RecordingPromise) -> Unit) = RecordingPromise().also(method)

    private fun create(): JSONObject =
        JSONObject(call { module.createClone(chat, "Chat", it.promise) }.value as String)

    private fun list(m: CloneEngineModule = module) = JSONArray(call { m.listClones(it.promise) }.value as String)

    @Test
    fun createGivesUserIdsThatAreNeverReused() {
        assertEquals(0, create().getInt("userId"))
        assertEquals(1, create().getInt("userId"))
        // Ids have the form package#userId, so this removes the first clone. The one left is
        // chat#1, and the next create still gets 2, not the freed 0.
        assertNull(call { module.removeClone("$chat#0", it.promise) }.error)
        assertEquals("$chat#1", list().getJSONObject(0).getString("id"))
        assertEquals(2, create().getInt("userId"))
    }

    @Test
    fun listIsOrderedByCreationAndReloadedOnANewStart() {
        // Two separate stores write the same file, adding the records out of creation order. The
        // reloaded list must be sorted by createdAt, with 100 before 200, not by insertion.
        CloneStore(app).add(chat, "Late", 1, now = 200)
        CloneStore(app).add(chat, "Early", 2, now = 100)
        val clones = list(module())
        assertEquals("Early", clones.getJSONObject(0).getString("label"))
        assertEquals("Late", clones.getJSONObject(1).getString("label"))
    }

    @Test
    fun launchRecordsLastLaunchedAt() {
        val id = create().getString("id")
        call { module.launchClone(id, it.promise) }
        // Reading through a fresh module proves that the timestamp was saved, not only kept in
        // memory.
        assertTrue(list(module()).getJSONObject(0).getLong("lastLaunchedAt") > 0)
    }

    @Test
    fun backupRestoreAndSizeOfTheDataFolder() {
        val id = create().getString("id")
        val prefs = File(BEnvironment.getDataDir(chat, 0), "shared_prefs/a.xml")
        prefs.parentFile!!.mkdirs()
        prefs.writeText("hello")
        // Folder b does not exist yet, so this also checks that backupClone creates the zip's
        // parent folders.
        val zip = File(app.cacheDir, "b/backup.zip").path
        assertEquals(zip, call { module.backupClone(id, zip, it.promise) }.value)
        // The data folder holds only the 5-byte a.xml; the zip lies outside it and is not counted.
        assertEquals(5.0, call { module.cloneSize(id, it.promise) }.value)
        prefs.delete()
        assertNull(call { module.restoreClone(id, zip, it.promise) }.error)
        assertEquals("hello", prefs.readText())
    }

    @Test
    fun failuresAreRejectedWithTheirMessage() {
        val none = call { module.createClone("com.example.none", "None", it.promise) }
        assertTrue(none.error!!.contains("com.example.none"))
        assertEquals(0, list().length())
        assertEquals("Clone desconhecido: x", call { module.launchClone("x", it.promise) }.error)

        val id = create().getString("id")
        val zip = File(app.cacheDir, "evil.zip")
        // A sibling folder whose name starts with the clone's folder name is outside it too.
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("../$chat-x/evil")) }
        val restored = call { module.restoreClone(id, zip.path, it.promise) }
        assertEquals("Entrada de backup invalida: ../$chat-x/evil", restored.error)

        BEnvironment.getDataDir(chat, 0).deleteRecursively()
        assertEquals("Falha ao abrir o clone: $id", call { module.launchClone(id, it.promise) }.error)
        assertEquals(0.0, call { module.cloneSize(id, it.promise) }.value)
    }
}
