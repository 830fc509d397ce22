// Stand-in for Koin 1.0's androidApplication() / androidContext() inside a definition.
package org.koin.android.ext.koin

import android.app.Application
import android.content.Context
import org.koin.core.scope.Scope

fun Scope.androidApplication(): Application = get()

fun Scope.androidContext(): Context = get()
