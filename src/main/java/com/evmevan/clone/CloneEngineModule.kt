/*
 * Exposes the clone engine to JavaScript. Each @ReactMethod runs its work through answer, which
 * resolves the promise with the block's last value or rejects it with E_CLONE. A clone is a
 * CloneRecord in the store, found by id through record. Its packageName and userId select both the
 * engine install and the data folder that dataDir resolves for backup, restore and size. Engine
 * calls always run before the store changes, so a failed install or launch leaves the stored
 * records as they were.
 */
package com.evmevan.clone

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File

import org.json.JSONArray

import top.niunaijun.blackbox.BlackBoxCore
import top.niunaijun.blackbox.core.env.BEnvironment

/**
 * Módulo nativo CloneEngine: cria, abre, remove e guarda os clones do motor virtual.
 */
class CloneEngineModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    private val store = CloneStore(context)

    override fun getName(): String = "CloneEngine"

    /** Responde pela promise; qualquer falha vira rejeição com a sua mensagem. */
    private fun answer(promise: Promise, block: () -> Any?) {
        // runCatching also catches what check and record throw, so JavaScript never sees an
        // exception, only a rejection carrying the thrown message.
        runCatching(block)
            .onSuccess { promise.resolve(it) }
            .onFailure { promise.reject("E_CLONE", it.message, it) }
    }

    private fun record(id: String): CloneRecord =
        store.byId(id) ?: throw IllegalArgumentException("Clone desconhecido: $id")

    /** Pasta de dados do clone no motor. */
    private fun dataDir(id: String): File =
        record(id).let { BEnvironment.getDataDir(it.packageName, it.userId) }

    @ReactMethod
    fun listClones(promise: Promise) = answer(promise) {
        JSONArray(store.all().map { it.toJson() }).toString()
    }

    @ReactMethod
    fun createClone(packageName: String, label: String, promise: Promise) = answer(promise) {
        // The userId is reserved before installing. CloneStoreTest shows that ids of removed
        // clones stay counted as used, so a new clone never gets a freed userId.
        val userId = store.nextUserId(packageName)
        val result = BlackBoxCore.get().installPackageAsUser(packageName, userId)
        check(result.success) { "Falha ao instalar $packageName: ${result.msg}" }
        store.add(packageName, label, userId, System.currentTimeMillis()).toJson().toString()
    }

    @ReactMethod
    fun launchClone(id: String, promise: Promise) = answer(promise) {
        val rec = record(id)
        check(BlackBoxCore.get().launchApk(rec.packageName, rec.userId)) { "Falha ao abrir o clone: $id" }
        // If update yields null, the safe calls resolve the promise with null instead of rejecting
        // it.
        store.update(id) { it.copy(lastLaunchedAt = System.currentTimeMillis()) }?.toJson()?.toString()
    }

    @ReactMethod
    fun removeClone(id: String, promise: Promise) = answer(promise) {
        val rec = record(id)
        BlackBoxCore.get().uninstallPackageAsUser(rec.packageName, rec.userId)
        store.remove(id)
        null
    }

    @ReactMethod
    fun backupClone(id: String, targetPath: String, promise: Promise) = answer(promise) {
        Archives.zipDirectory(dataDir(id), File(targetPath))
        targetPath
    }

    @ReactMethod
    fun restoreClone(id: String, archivePath: String, promise: Promise) = answer(promise) {
        Archives.unzipInto(File(archivePath), dataDir(id))
        null
    }

    @ReactMethod
    fun cloneSize(id: String, promise: Promise) = answer(promise) {
        // JavaScript numbers are doubles, so a folder holding one 5-byte file resolves as 5.0.
        Archives.directorySize(dataDir(id)).toDouble()
    }
}
