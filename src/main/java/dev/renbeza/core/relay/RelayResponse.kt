/*
 * What the relay hands back: one tunneled HTTP answer, and the errors a relay session raises. Both
 * errors are IOExceptions, so the API client reports them as transport failures.
 */
package dev.renbeza.core.relay

import java.io.IOException

/** One HTTP answer carried through the relay tunnel. */
class RelayResponse(val status: Int, val headers: Map<String, String>, val body: ByteArray)

/** A tunneled response that broke or could not be taken whole. */
class RelayResponseException(message: String) : IOException(message)

/** The relay session ended, or never started, with this close [code] and [reason]. */
class RelayClosedException(val code: Int, val reason: String) :
    IOException("The relay connection closed ($code${if (reason.isEmpty()) "" else ": $reason"}).")
