package dev.renbeza.core

/**
 * Errors raised when talking to the host. One closed type, so callers can branch with `when`.
 */
sealed class ApiException(message: String) : Exception(message) {

    /** The server address could not be parsed. */
    class InvalidServerUrl(val raw: String) :
        ApiException("Invalid server address: $raw")

    /** The device was never paired, or the host revoked it. */
    class Unauthorized(val serverMessage: String = "Unauthorized") :
        ApiException("This device is not paired with the host, or it was revoked. Pair it again.")

    /**
     * An HTTP error response.
     *
     * 421 is special: the host refused the address it was reached on, which has to be added to
     * `RENBEZA_ALLOWED_HOSTS`, so say that rather than echoing the server's message.
     */
    class Http(val status: Int, val serverMessage: String) : ApiException(
        if (status == 421) {
            "The server refused this host (421). Add it to RENBEZA_ALLOWED_HOSTS."
        } else {
            "$serverMessage ($status)"
        },
    )

    /** Failure below the HTTP level, carrying its message. */
    class Transport(message: String) : ApiException(message)
}
