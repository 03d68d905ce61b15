/*
 * Wraps subclass hooks left, pass and take as an InputStream whose available and skip answer from
 * the fixed announced length until the first non-empty read, and from left afterwards; every
 * available, skip and read call sets taken.
 */
package com.renledor.textwing

import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean

abstract class AnswerStream(private val announced: Int) : InputStream() {
    val taken = AtomicBoolean(false)
    private var reading = false

    protected abstract val left: Long

    protected abstract fun pass(n: Long)

    protected abstract fun take(b: ByteArray, off: Int, len: Int): Int

    @Synchronized
    override fun available(): Int {
        taken.set(true)
        return if (reading) left.coerceAtMost(Int.MAX_VALUE.toLong()).toInt() else announced
    }

    @Synchronized
    override fun skip(n: Long): Long {
        taken.set(true)
        val cap = n.coerceAtMost(MOST_SKIPPED)
        if (cap <= 0) return 0
        // Before that read nothing is consumed: a skip of 5000 reports 5000 without calling pass.
        if (!reading) return cap
        val done = cap.coerceAtMost(left)
        if (done > 0) pass(done)
        return done
    }

    override fun read(): Int {
        val one = ByteArray(1)
        val n = read(one, 0, 1)
        return if (n < 0) -1 else one[0].toInt() and 0xFF
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        synchronized(this) {
            if (off < 0 || len < 0 || len > b.size - off) throw IndexOutOfBoundsException()
            taken.set(true)
            // Returning here leaves reading unset, so a zero-length read does not switch available
            // away from announced.
            if (len == 0) return 0
            reading = true
            if (left <= 0) return -1
            return take(b, off, len)
        }
    }

    private companion object {
        // Upper bound for a single skip call.
        const val MOST_SKIPPED = 1L shl 30
    }
}
