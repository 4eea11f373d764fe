/*
 * Holds one response's status code, reason phrase and body as text.
 */
package dev.renbeza.core

data class HttpAnswer(val status: Int, val reason: String, val body: String)
