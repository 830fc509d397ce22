/*
 * Base for background operations that report through Either. Subclasses write run, and the invoke
 * operator lets callers write useCase(scope, params) { ... }. Cancelling that scope, as happens to
 * viewModelScope when its ViewModel is cleared, stops the work before onResult runs.
 */
package com.eltevel.core.interactor

import com.eltevel.core.exception.Failure
import com.eltevel.core.functional.Either
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * run does the work on the IO dispatcher; the result reaches onResult on the caller's scope.
 */
abstract class UseCase<out Type, in Params> where Type : Any {

    abstract suspend fun run(params: Params): Either<Failure, Type>

    operator fun invoke(scope: CoroutineScope, params: Params, onResult: (Either<Failure, Type>) -> Unit) {
        scope.launch { onResult(withContext(Dispatchers.IO) { run(params) }) }
    }
}
