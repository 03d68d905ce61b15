/*
 * Serves a reply from an in-memory array through one read cursor that take and pass both move
 * forward.
 */
package com.renledor.textwing

// ShortAnswer serves a reply that is already whole in memory.
class ShortAnswer(announced: Int, private val body: ByteArray = byteArrayOf()) : AnswerStream(announced) {
  private var at = 0

  override val left: Long get() = (body.size - at).toLong()

  override fun take(b: ByteArray, off: Int, len: Int): Int {
    // Once the body is used up, n is 0 and nothing is copied.
    val n = minOf(len, body.size - at)
    body.copyInto(b, off, at, at + n)
    at += n
    return n
  }

  override fun pass(n: Long) { at += n.toInt() }
}
