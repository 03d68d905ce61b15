package com.renledor.textwing

import java.io.Closeable
import java.io.IOException
import java.nio.channels.FileChannel
import java.util.concurrent.atomic.AtomicBoolean

/** An opened video: its channel, where and how long the video is in it, when it
 *  was last modified, and the owner that is closed together with the channel. */
class OpenVideo(
    val channel: FileChannel,
    val start: Long,
    val length: Long,
    val modified: Long,
    private val owner: Closeable,
) : Closeable {
    // Makes close() act only once.
    private val closed = AtomicBoolean(false)

    override fun close() {
        // compareAndSet lets only the first of concurrent callers, such as the timer and a stream,
        // do the closing.
        if (!closed.compareAndSet(false, true)) return
        // A failure here is swallowed so the owner is still closed.
        try { channel.close() } catch (ignored: IOException) {}
        try { owner.close() } catch (ignored: IOException) {}
    }
}
