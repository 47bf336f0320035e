// Stand-in for the BlackBox virtual engine's client configuration.
package top.niunaijun.blackbox.app.configuration

abstract class ClientConfiguration {
    abstract fun getHostPackageName(): String
}
