/*
 * fold turns either side into one value by calling the matching function, so a caller handles
 * failure and result in a single expression.
 */
package com.eltevel.core.functional

/**
 * Left holds a failure, Right a result.
 */
sealed class Either<out L, out R> {
    class Left<out L>(val a: L) : Either<L, Nothing>()
    class Right<out R>(val b: R) : Either<Nothing, R>()

    fun <T> fold(fnL: (L) -> T, fnR: (R) -> T): T =
        when (this) {
            is Left -> fnL(a)
            is Right -> fnR(b)
        }
}
