/*
 * Use case that hands the display metrics to ServerRepository.initialData and returns its Either,
 * a Failure or the InitialResponse, unchanged.
 */
package com.eltevel.features.serverdata

import android.util.DisplayMetrics
import com.eltevel.core.exception.Failure
import com.eltevel.core.functional.Either
import com.eltevel.core.interactor.UseCase
import com.eltevel.models.InitialResponse

class GetServerData constructor(private val serverRepository: ServerRepository) : UseCase<InitialResponse, DisplayMetrics>() {

    override suspend fun run(params: DisplayMetrics): Either<Failure, InitialResponse> {
        return serverRepository.initialData(params)
    }
}
