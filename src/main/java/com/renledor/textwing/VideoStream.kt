package com.renledor.textwing

import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.math.min

/** Streams a part of an open video */
class VideoStream(
    /** The video that the part is inside, and that we read it from */
    private val video: OpenVideo,
    /** Start position of the part, relative to the start of the video */
    first: Long,
    /** Length of the part */
    length: Long,
    /** Handed on to [AnswerStream] */
    announced: Int
) : AnswerStream(announced) {

    /** Position where to read bytes in the video next */
    private var at = video.start + first

    /** Bytes we haven't read from the video yet */
    private var unread = length

    /** The last block of bytes we got from the video */
    private var buffer: ByteBuffer? = null

    /** Size to read from the video at once, at most 256 KB */
    private val size = min(length, BUFFER.toLong()).toInt()

    init {
        video.channel.position(at)
    }

    /**
     * Counts bytes not yet read from the video plus bytes read but not yet taken.
     */
    override val left: Long get() =
        unread + (buffer?.remaining() ?: 0)

    override fun take(b: ByteArray, off: Int, len: Int): Int {
        // Only fetch when the buffer is missing or used up, so bytes already read are handed out
        // before the video is read again.
        val have = buffer?.takeIf { it.hasRemaining() } ?: fetch()
        val did = min(len, have.remaining())
        have.get(b, off, did)
        if (left == 0L) { buffer = null; close() }
        return did
    }

    override fun pass(n: Long) {
        // Skip buffered bytes first and the rest by moving ahead in the video. For example, with
        // 100 buffered and n = 300, the buffer gives 100 and at and unread change by 200.
        val first = min(n, (buffer?.remaining() ?: 0).toLong()).toInt()
        buffer?.position(buffer!!.position() + first)
        at += n - first
        unread -= n - first
        if (left == 0L) { buffer = null; close() }
    }

    /** Get the next block of bytes from the video to work with */
    private fun fetch(): ByteBuffer {

        // Get memory to read into
        val have = buffer ?: ByteBuffer.allocateDirect(size)
            .also { buffer = it }

        // Do reading, close if we throw and get no more data
        var did = 0
        try {
            // Clear won't overwrite memory, it just resets position and limit
            have.clear()

            // Read no more than what is left of the part
            have.limit(min(have.capacity().toLong(), unread).toInt())

            // Read, try up to three times while no bytes come
            for (i in 1 until 4) {
                // This read is at an explicit position, so the channel's own position is not moved
                // and at tracks progress.
                did = video.channel.read(have, at)
                if (did != 0) break
            }

            // A negative count means the channel reached its end
            if (did < 0) throw EOFException("The video is shorter than it was")

            // Every try gave no bytes
            if (did == 0) throw IOException("The video gives no data")
            at += did
            unread -= did
            // Make the bytes just read available, from 0 up to did.
            have.flip()
        } catch (e: Throwable) { have.clear(); have.limit(0); close(); throw e }

        // We have the next chunk of the video
        return have
    }

    override fun close() = video.close()

    private companion object {
        /** Read 256 KB at a time from the video */
        const val BUFFER = 256 * 1024
    }
}
