// Stand-in for the BlackBox virtual engine, which no registry serves: it keeps a clone as a data
// folder (BEnvironment.getDataDir) and runs no app inside it.
package top.niunaijun.blackbox

import android.content.Context
import android.content.pm.PackageManager
import top.niunaijun.blackbox.app.configuration.ClientConfiguration
import top.niunaijun.blackbox.core.env.BEnvironment
import top.niunaijun.blackbox.entity.pm.InstallResult

class BlackBoxCore private constructor() {
    private var mClientConfiguration: ClientConfiguration? = null

    fun doAttachBaseContext(context: Context, configuration: ClientConfiguration) {
        sContext = context
        mClientConfiguration = configuration
    }

    /** The stand-in has no engine services to start. */
    fun doCreate() {}

    /**
     * This stub only checks that the package exists on the device and makes an empty data folder,
     * whereas BlackBox installs the package into its virtual space.
     */
    fun installPackageAsUser(packageName: String, userId: Int): InstallResult {
        try {
            getContext().packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return InstallResult(false, "package not installed: $packageName")
        }
        BEnvironment.getDataDir(packageName, userId).mkdirs()
        return InstallResult(true, null)
    }

    fun launchApk(packageName: String, userId: Int): Boolean =
        BEnvironment.getDataDir(packageName, userId).isDirectory

    fun uninstallPackageAsUser(packageName: String, userId: Int) {
        BEnvironment.getDataDir(packageName, userId).deleteRecursively()
    }

    companion object {
        private var sContext: Context? = null
        private val instance = BlackBoxCore()

        fun get(): BlackBoxCore = instance
        fun getContext(): Context = checkNotNull(sContext) { "engine not attached" }
    }
}
