/*
 * Checks the start-up wiring. Robolectric must build MainApplication from the manifest, and its
 * attachBaseContext must hand the engine the base context. isHostProcess must hold only for the
 * process named exactly after the package, and CloneEnginePackage must yield one module named
 * CloneEngine.
 */
package com.evmevan.clone

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowApplication
import top.niunaijun.blackbox.BlackBoxCore

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun manifestStartsMainApplicationAndAttachesTheEngine() {
        assertTrue(app is MainApplication)
        assertSame(app.baseContext, BlackBoxCore.getContext())
    }

    @Test
    fun hostProcessIsTheOneNamedAfterThePackage() {
        assertTrue(VirtualEngineBootstrap.isHostProcess(app))
        // Adding the :engine suffix names another process of the same app, which must not count as
        // the host.
        ShadowApplication.setProcessName(app.packageName + ":engine")
        assertFalse(VirtualEngineBootstrap.isHostProcess(app))
    }

    @Test
    fun packageRegistersCloneEngine() {
        val module = CloneEnginePackage().createNativeModules(
            com.facebook.react.bridge.ReactApplicationContext(app)).single()
        assertEquals("CloneEngine", module.name)
    }
}
