/*
 * Runs one clone's whole life in order under Robolectric, so each printed answer depends on the
 * steps before it. Create yields the id, and launch needs the data folder that create made. Backup
 * then zips that folder, restore unpacks it again, and remove ends with a list that holds only the
 * bank clone.
 */
package com.evmevan.clone

import android.content.pm.PackageInfo
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import top.niunaijun.blackbox.core.env.BEnvironment
import java.io.File

/**
 * Does React Native's part, which cannot run here: takes CloneEngine from CloneEnginePackage
 * and calls each method as the JS bridge would, printing each answer.
 */
@RunWith(RobolectricTestRunner::class)
class CloneEngineExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.simpleName}")
        for (name in listOf("com.example.chat", "com.example.bank")) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = name })
        }
        val module = CloneEnginePackage().createNativeModules(ReactApplicationContext(app))
            .single() as CloneEngineModule
        val zip = File(app.cacheDir, "backup.zip").path

        fun call(what: String, method: (RecordingPromise) -> Unit) =
            RecordingPromise().also { method(it); println("$what -> $it") }

        val chat = call("createClone chat") { module.createClone("com.example.chat", "Chat 2", it.promise) }
        call("createClone bank") { module.createClone("com.example.bank", "Bank 2", it.promise) }
        call("createClone not installed") { module.createClone("com.example.none", "None", it.promise) }
        // The chat clone was created first on an empty store, so it got userId 0; this is why its
        // data folder below is looked up with 0.
        val id = (chat.value as String).let { org.json.JSONObject(it).getString("id") }
        // What the cloned app itself would have written into its data folder.
        File(BEnvironment.getDataDir("com.example.chat", 0), "notes.txt").writeText("hello")
        call("launchClone") { module.launchClone(id, it.promise) }
        call("listClones") { module.listClones(it.promise) }
        call("backupClone") { module.backupClone(id, zip, it.promise) }
        call("restoreClone") { module.restoreClone(id, zip, it.promise) }
        // After the restore, the folder holds only the 5 bytes of notes.txt, so this prints 5.0.
        call("cloneSize") { module.cloneSize(id, it.promise) }
        call("removeClone") { module.removeClone(id, it.promise) }
        call("listClones") { module.listClones(it.promise) }
    }
}
