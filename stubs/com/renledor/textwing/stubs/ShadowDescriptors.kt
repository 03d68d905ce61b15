/*
 * A shadow for runs that read videos: Robolectric's own ShadowLinux answers fstat of a descriptor
 * with st_mode 0 and st_size 0, so every file would look like a pipe, and its poll and read are
 * native no-ops that answer 0, so a pipe never gives a byte. This one stats the descriptor's file
 * through /proc/self/fd, and polls and reads descriptors for real; the rest stays Robolectric's.
 */
package com.renledor.textwing.stubs

import android.system.StructPollfd
import android.system.StructStat
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.file.Files
import java.nio.file.Path
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class ShadowDescriptors : ShadowLinux() {

    @Implementation
    override fun fstat(fd: FileDescriptor): StructStat {
        val number = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.getInt(fd)
        // The link's own path would read as a symbolic link; its target is what the descriptor holds.
        return stat(Files.readSymbolicLink(Path.of("/proc/self/fd/$number")).toString())
    }

    /** Every descriptor is ready for what it asked: the read that follows waits for its bytes. */
    @Implementation
    fun poll(fds: Array<StructPollfd>, timeoutMs: Int): Int {
        fds.forEach { it.revents = it.events }
        return fds.size
    }

    /** Reads the descriptor itself; its end gives 0, as Linux's read does. */
    @Implementation
    fun read(fd: FileDescriptor, bytes: ByteArray, byteOffset: Int, byteCount: Int): Int =
        maxOf(0, FileInputStream(fd).read(bytes, byteOffset, byteCount))
}
