/*
 * STAND-IN for Termux's TerminalView (com.termux.view), which no registry here serves; not the real
 * library. A plain View with only what the app calls: it draws the attached session's last lines
 * in its typeface and text size, reports its size in cells to the session, passes taps, long
 * presses and pinches to its client, and sends typed text to the session.
 */
package com.termux.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.InputType
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import com.termux.terminal.TerminalSession

/**
 * Draws the attached session's newest lines as plain text, reports its size in cells to the
 * session, and routes taps, long presses, pinches and typed code points through the client before
 * anything reaches the session. attachSession unhooks the old session's onChange and makes the new
 * one post a redraw; text size, typeface and view size changes recompute columns and rows from the
 * paint.
 */
class TerminalView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var terminalViewClient: TerminalViewClient? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFE6E6E6.toInt()
        typeface = Typeface.MONOSPACE
        textSize = 28f
    }

    var typeface: Typeface
        get() = paint.typeface
        set(value) {
            paint.typeface = value
            sizeChanged()
        }

    var session: TerminalSession? = null
        private set

    private var scale = 1f

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            terminalViewClient?.onSingleTapUp(e)
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            terminalViewClient?.onLongPress(e)
        }
    })

    private val pinch = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            scale *= detector.scaleFactor
            scale = terminalViewClient?.onScale(scale) ?: scale
            return true
        }
    })

    fun attachSession(session: TerminalSession) {
        this.session?.onChange = null
        this.session = session
        session.onChange = { postInvalidate() }
        sizeChanged()
    }

    fun setTextSize(px: Int) {
        paint.textSize = px.toFloat()
        sizeChanged()
    }

    private val lineHeight: Float get() = paint.fontSpacing
    private val cellWidth: Float get() = paint.measureText("M").coerceAtLeast(1f)
    private val rows: Int get() = (height / lineHeight).toInt().coerceAtLeast(1)

    /** The lines on screen, top to bottom: the newest that fit. */
    val visibleLines: List<String> get() = session?.transcript?.takeLast(rows).orEmpty()

    /** The text of the line shown at [y], or null below the last line. */
    fun lineAt(y: Float): String? = visibleLines.getOrNull((y / lineHeight).toInt())

    /** The cell column at [x]. */
    fun columnAt(x: Float): Int = (x / cellWidth).toInt()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = sizeChanged()

    private fun sizeChanged() {
        if (width > 0 && height > 0) session?.updateSize((width / cellWidth).toInt(), rows)
        invalidate()
    }

    /**
     * Draws only plain one-colour text with no cursor, colours or scrollback, unlike Termux's
     * TerminalView, which renders all of these.
     */
    override fun onDraw(canvas: Canvas) {
        visibleLines.forEachIndexed { i, line ->
            canvas.drawText(line, 0f, (i + 1) * lineHeight - paint.descent(), paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        pinch.onTouchEvent(event)
        if (!pinch.isInProgress) gestures.onTouchEvent(event)
        return true
    }

    override fun onCheckIsTextEditor(): Boolean = true

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN
        return object : BaseInputConnection(this, false) {
            override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
                text.toString().codePoints().forEach(::inputCodePoint)
                return true
            }

            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                repeat(beforeLength) { session?.write("\u007F") }
                return true
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_ENTER -> { session?.write("\r"); true }
        KeyEvent.KEYCODE_DEL -> { session?.write("\u007F"); true }
        else -> event.unicodeChar.takeIf { it != 0 }?.let { inputCodePoint(it); true } ?: super.onKeyDown(keyCode, event)
    }

    private fun inputCodePoint(codePoint: Int) {
        val session = session ?: return
        val ctrl = terminalViewClient?.readControlKey() == true
        if (terminalViewClient?.onCodePoint(codePoint, ctrl, session) == true) return
        session.write(String(Character.toChars(codePoint)))
    }
}
