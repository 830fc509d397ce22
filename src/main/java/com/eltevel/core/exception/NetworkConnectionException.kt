/*
 * Exception whose message is always the fixed no-connection text.
 */
package com.eltevel.core.exception

class NetworkConnectionException : Exception("No internet connection")
