// Stand-in for the BlackBox virtual engine's install result.
package top.niunaijun.blackbox.entity.pm

class InstallResult(val success: Boolean, val msg: String?)
