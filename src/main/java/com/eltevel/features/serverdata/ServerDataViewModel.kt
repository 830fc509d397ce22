/*
 * Exposes GetServerData's outcome as two LiveData streams: the initial response on success, the
 * Failure otherwise. postValue lets the result arrive from any thread. Only one of the two is set
 * per request, so observers should watch both.
 */
package com.eltevel.features.serverdata

import android.util.DisplayMetrics
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.eltevel.core.exception.Failure
import com.eltevel.models.InitialResponse

class ServerDataViewModel(private val getServerData: GetServerData) : ViewModel() {

    private val _initialResponse = MutableLiveData<InitialResponse>()
    val initialResponse: LiveData<InitialResponse> = _initialResponse

    private val _failure = MutableLiveData<Failure>()
    val failure: LiveData<Failure> = _failure

    fun initialRequest(displayMetrics: DisplayMetrics) =
        getServerData(viewModelScope, displayMetrics) { it.fold(_failure::postValue, _initialResponse::postValue) }
}
