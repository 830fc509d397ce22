/*
 * Runs off the main thread through UseCase, and leaves its outcome in Config as well as returning
 * it. A server whose ping throws is left out without ending the search.
 */
package com.eltevel.features.ping

import com.eltevel.Config
import com.eltevel.core.exception.Failure
import com.eltevel.core.functional.Either
import com.eltevel.core.interactor.UseCase
import com.eltevel.core.platform.NetworkHandler
import com.eltevel.models.Server
import timber.log.Timber

/**
 * Pings the servers in order, each ping raised by the server's pingBias. The first server under
 * its lessThan is taken at once; otherwise the lowest wins. Config.serverStats keeps the pings and
 * Config.server the winner, so the image URLs use it.
 */
class GetFastestServer(private val pingProcessor: PingProcessor, private val networkHandler: NetworkHandler) : UseCase<Server, List<Server>>() {

    override suspend fun run(params: List<Server>): Either<Failure, Server> {
        // Offline, it returns before any ping and leaves Config as it was.
        if (!networkHandler.isConnected) return Either.Left(Failure.NetworkConnection())

        val stats = ArrayList<Pair<Server, Long>>()
        for (server in params) {
            val ping = try {
                // Example: a measured 80 plus a pingBias of 20 counts as 100; with lessThan 150
                // the loop stops after this server, and later servers are never pinged.
                pingProcessor.pingServer(server) + server.pingBias
            } catch (e: Exception) {
                Timber.d("${server.address} skipped: ${e.message}")
                continue
            }
            stats.add(server to ping)
            if (ping < server.lessThan) break
        }
        // Written even when empty, so stats from an earlier run never linger.
        Config.serverStats = stats

        // Empty stats means the list was empty or every ping threw; on a tie the first server
        // found wins.
        val fastest = stats.minByOrNull { it.second } ?: return Either.Left(Failure.PingError("No server answered"))
        Config.server = fastest.first
        return Either.Right(fastest.first)
    }
}
