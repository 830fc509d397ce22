// Stand-in for Koin 1.0's `by viewModel()`: the ViewModel comes from the owner's ViewModelStore,
// made by the served koin-core-jvm container on first use, so it outlives a re-creation.
package org.koin.androidx.viewmodel.ext.android

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.core.context.GlobalContext

inline fun <reified T : ViewModel> LifecycleOwner.viewModel(): Lazy<T> = lazy {
    val factory = object : ViewModelProvider.Factory {
        override fun <VM : ViewModel> create(modelClass: Class<VM>): VM = GlobalContext.get().get(modelClass.kotlin)
    }
    ViewModelProvider(this as ViewModelStoreOwner, factory).get(T::class.java)
}
