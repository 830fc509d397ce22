/*
 * Runs GetFastestServer in viewModelScope and posts the chosen server to fastestServer. Failures
 * are only logged at debug level, so observers see nothing when the device is offline or no server
 * answers.
 */
package com.eltevel.features.ping

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.eltevel.models.Server
import timber.log.Timber

class FastestServerViewModel(private val getFastestServer: GetFastestServer) : ViewModel() {

    private val _fastestServer = MutableLiveData<Server>()
    val fastestServer: LiveData<Server> = _fastestServer

    fun findFastestServer(servers: List<Server>) =
        getFastestServer(viewModelScope, servers) { it.fold({ failure -> Timber.d(failure.reason) }, _fastestServer::postValue) }
}
