package com.evmevan.clone

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log

import java.io.File

import org.lsposed.hiddenapibypass.HiddenApiBypass

import top.niunaijun.blackbox.BlackBoxCore
import top.niunaijun.blackbox.app.configuration.ClientConfiguration

/**
 * Inicializa o motor virtual (BlackBox) do app.
 */
object VirtualEngineBootstrap {

    private const val TAG = "VirtualEngine"

    /**
     * Libera as APIs ocultas do Android 9+.
     */
    private fun unsealHiddenApis() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        val result = runCatching { HiddenApiBypass.addHiddenApiExemptions("") }
        result.exceptionOrNull()?.let { Log.e(TAG, "Falha ao liberar as hidden APIs", it) }
        // This logs false when the exemption call threw.
        Log.i(TAG, "Hidden APIs liberadas: ${result.getOrDefault(false)}")
    }

    /** Nome do processo corrente, ou nulo se não puder ser descoberto. */
    private fun currentProcessName(base: Context): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName()
        }
        return runCatching {
            // The file is NUL-separated with trailing padding, so trimming every char up to the
            // space is what lets the result equal packageName.
            File("/proc/self/cmdline").readText().trim { it <= ' ' }
        }.getOrNull()
    }

    /**
     * Engata o motor no contexto base. No processo da interface faz apenas o
     * engate mínimo; nos demais processos, o engate completo da biblioteca.
     */
    fun attach(application: Application, base: Context) {
        unsealHiddenApis()
        val configuration = object : ClientConfiguration() {
            override fun getHostPackageName(): String = base.packageName
        }

        // Only an exact package-name match takes the minimal path; if the name is null or has a
        // process suffix, the library gets the full attach.
        if (currentProcessName(base) == base.packageName) {
            Log.i(TAG, "Processo da interface: engate minimo")
            attachMinimal(base, configuration)
            return
        }
        runCatching { BlackBoxCore.get().doAttachBaseContext(base, configuration) }
            .exceptionOrNull()
            ?.let { Log.e(TAG, "Falha ao enganchar o motor", it) }
    }

    /** Define por reflexão apenas o contexto e a configuração da biblioteca. */
    private fun attachMinimal(base: Context, configuration: ClientConfiguration) {
        runCatching {
            val core = BlackBoxCore.get()
            // These private field names must match the library's; if they change, reflection
            // throws and is only logged. sContext is static, so it is set with a null receiver.
            val contextField = BlackBoxCore::class.java.getDeclaredField("sContext")
            contextField.isAccessible = true
            contextField.set(null, base)
            val configField = BlackBoxCore::class.java.getDeclaredField("mClientConfiguration")
            configField.isAccessible = true
            configField.set(core, configuration)
            Log.i(TAG, "Engate minimo concluido")
        }.onFailure {
            Log.e(TAG, "Falha no engate minimo", it)
        }
    }

    /** Completa a inicialização do motor fora do processo da interface. */
    fun create(application: Application) {
        // This mirrors attach, so doCreate never runs in a process that got only the minimal
        // attach.
        if (currentProcessName(application) == application.packageName) {
            return
        }
        runCatching { BlackBoxCore.get().doCreate() }
            .onFailure { Log.e(TAG, "Falha ao inicializar o motor", it) }
    }

    /** Diz se o processo corrente é o processo principal do host. */
    fun isHostProcess(context: Context): Boolean =
        currentProcessName(context) == context.packageName
}
