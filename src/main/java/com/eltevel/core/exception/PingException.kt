/*
 * Exception carrying a ping failure's message, which may be null.
 */
package com.eltevel.core.exception

class PingException(message: String?) : Exception(message)
