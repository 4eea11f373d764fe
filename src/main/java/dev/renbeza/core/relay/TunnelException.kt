/*
 * Reports tunnel framing, size, base64 and parse failures.
 */
package dev.renbeza.core.relay

class TunnelException(message: String) : Exception(message)
