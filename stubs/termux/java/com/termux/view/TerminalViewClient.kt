/*
 * STAND-IN for Termux's view client interface (com.termux.view), not the real library: the
 * callbacks through which the stand-in TerminalView hands gestures and typed keys to the app.
 */
package com.termux.view

import android.view.MotionEvent
import com.termux.terminal.TerminalSession

interface TerminalViewClient {
    /** A pinch by [scale]; returns the scale the view should carry on from (1 to start anew). */
    fun onScale(scale: Float): Float

    fun onSingleTapUp(e: MotionEvent)

    /** True when the client took the long press. */
    fun onLongPress(event: MotionEvent): Boolean

    /** Whether a control key is held for the next typed key. */
    fun readControlKey(): Boolean

    /** A typed code point; true when the client sent it itself. */
    fun onCodePoint(codePoint: Int, ctrlDown: Boolean, session: TerminalSession): Boolean
}
