/*
 * Fetches a system service by name, casts it to the caller's type and runs the given call on it.
 * description and managerName only fill the warning that is logged when any of this throws.
 */
package com.yandex.metrica.impl.device

import android.content.Context
import android.os.Build
import android.util.Log

/**
 * Calls a system service safely: a missing service or a refused call gives null.
 */
object ServiceCallHelper {

    @JvmStatic
    fun <T, R> callService(call: (T) -> R?, context: Context, serviceName: String, description: String, managerName: String): R? {
        return try {
            // The cast is not checked here, so a wrong type surfaces as a ClassCastException
            // inside call, which the catch also handles.
            @Suppress("UNCHECKED_CAST")
            (context.getSystemService(serviceName) as T?)?.let(call)
        } catch (e: Throwable) {
            Log.w("ServiceCallHelper", "Exception while $description with $managerName", e)
            null
        }
    }

    @JvmStatic
    fun isSdkAtLeast(sdk: Int): Boolean = Build.VERSION.SDK_INT >= sdk
}
