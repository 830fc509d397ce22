/*
 * Models failures as a sealed hierarchy that carries a text reason; FeatureFailure is the abstract
 * branch, and PingError extends it.
 */
package com.eltevel.core.exception

sealed class Failure(val reason: String) {
    class NetworkConnection(reason: String = "") : Failure(reason)
    class ServerError(reason: String = "") : Failure(reason)
    class DownloadError(reason: String = "") : Failure(reason)
    abstract class FeatureFailure(reason: String) : Failure(reason)
    class PingError(reason: String = "") : FeatureFailure(reason)

}
