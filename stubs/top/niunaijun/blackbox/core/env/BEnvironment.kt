// Stand-in for the BlackBox virtual engine's folder layout, under the host app's data folder.
package top.niunaijun.blackbox.core.env

import top.niunaijun.blackbox.BlackBoxCore
import java.io.File

object BEnvironment {
    fun getDataDir(packageName: String, userId: Int): File =
        File(BlackBoxCore.getContext().dataDir, "blackbox/data/user/$userId/$packageName")
}
