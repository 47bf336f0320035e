/*
 * Starts the app process. attachBaseContext hands the engine the base context before anything else
 * runs, and onCreate then starts the engine, so attach always precedes create. The React Native
 * host runs with developer support off and registers CloneEnginePackage next to the standard
 * package.
 */
package com.evmevan.clone

import android.app.Application
import android.content.Context

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage

/**
 * Application do app: engata o motor virtual e registra os pacotes do React Native.
 */
class MainApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport(): Boolean = false

        override fun getPackages(): List<ReactPackage> =
            listOf(MainReactPackage(), CloneEnginePackage())
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        VirtualEngineBootstrap.attach(this, base)
    }

    override fun onCreate() {
        super.onCreate()
        VirtualEngineBootstrap.create(this)
    }
}
