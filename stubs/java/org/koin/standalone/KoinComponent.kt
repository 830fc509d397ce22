// Stand-in for Koin 1.0's KoinComponent and its inject(), handing on to koin-core-jvm.
package org.koin.standalone

import org.koin.core.context.GlobalContext

interface KoinComponent

/**
 * Unlike Koin 1.0's inject, takes no name, scope or parameters.
 */
inline fun <reified T : Any> KoinComponent.inject(): Lazy<T> = lazy { GlobalContext.get().get<T>() }
