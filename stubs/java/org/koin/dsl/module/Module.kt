// Stand-in for Koin 1.0's module DSL (module { bean { } factory { } }), which no served artifact
// has any more: it hands each definition on to the served koin-core-jvm container.
package org.koin.dsl.module

import org.koin.core.module.Module
import org.koin.core.scope.Scope
import org.koin.dsl.module as koinModule

fun module(body: ModuleDefinition.() -> Unit): Module = koinModule { ModuleDefinition(this).body() }

/**
 * Unlike Koin 1.0, bean and factory here take no name or override options.
 */
class ModuleDefinition(val module: Module) {
    /** One instance for the whole app. */
    inline fun <reified T> bean(noinline definition: Scope.() -> T) = module.single { definition() }

    /** A new instance on every get(). */
    inline fun <reified T> factory(noinline definition: Scope.() -> T) = module.factory { definition() }
}
