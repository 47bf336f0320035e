/*
 * Records a module's answer by backing Promise with a reflection proxy. The proxy stores the
 * argument of resolve as value and, for any other call, stores the second argument as error.
 */
package com.evmevan.clone

import com.facebook.react.bridge.Promise
import java.lang.reflect.Proxy

/** The Promise that the JS bridge hands a module: keeps what the module resolves or rejects. */
class RecordingPromise {
    var value: Any? = null
    var error: String? = null

    val promise = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
        // The module rejects with (code, message, throwable).
        if (method.name == "resolve") value = args[0] else error = args[1] as String?
        null
    } as Promise

    override fun toString() = error?.let { "rejected: $it" } ?: "resolved: $value"
}
