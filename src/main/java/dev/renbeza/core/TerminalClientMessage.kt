/*
 * Models the two messages a terminal client sends, typed input and a size change, and turns each
 * into JSON text. Callers build an Input or Resize and call encoded(), and the "type" field tells
 * the receiver which one arrived.
 */
package dev.renbeza.core

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

sealed class TerminalClientMessage {
    data class Input(val data: String) : TerminalClientMessage()
    data class Resize(val cols: Int, val rows: Int) : TerminalClientMessage()

    fun encoded(): String {
        val message = when (this) {
            is Input -> buildJsonObject {
                put("data", JsonPrimitive(data))
                put("type", JsonPrimitive("input"))
            }
            is Resize -> buildJsonObject {
                put("cols", JsonPrimitive(cols))
                put("rows", JsonPrimitive(rows))
                put("type", JsonPrimitive("resize"))
            }
        }
        /**
         * The JSON comes out compact with keys in insertion order, so Resize(80, 24) becomes
         * {"cols":80,"rows":24,"type":"resize"}.
         */
        return message.toString()
    }
}
