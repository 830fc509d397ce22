// Stand-in for Koin 1.0's Android start and injection (startKoin, inject), handing on to the
// served koin-core-jvm container; the context is registered as Application and Context.
package org.koin.android.ext.android

import android.app.Application
import android.content.ComponentCallbacks
import android.content.Context
import org.koin.core.context.GlobalContext
import org.koin.core.module.Module
import org.koin.dsl.module

fun ComponentCallbacks.startKoin(androidContext: Context, modules: List<Module>) {
    val contextModule = module {
        single { androidContext as Application }
        single { androidContext }
    }
    org.koin.core.context.startKoin { modules(listOf(contextModule) + modules) }
}

inline fun <reified T : Any> ComponentCallbacks.inject(): Lazy<T> = lazy { GlobalContext.get().get<T>() }
