/*
 * A shadow for runs that read videos in place: Robolectric's own ShadowLinux answers fstat of a
 * descriptor with st_mode 0 and st_size 0, so every file would look like a pipe. This one stats
 * the descriptor's file through /proc/self/fd for real; the rest stays Robolectric's.
 */
package com.renledor.textwing.stubs

import android.system.StructStat
import java.io.FileDescriptor
import java.nio.file.Files
import java.nio.file.Path
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class ShadowFstat : ShadowLinux() {

    @Implementation
    override fun fstat(fd: FileDescriptor): StructStat {
        val number = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.getInt(fd)
        // The link's own path would read as a symbolic link; its target is what the descriptor holds.
        return stat(Files.readSymbolicLink(Path.of("/proc/self/fd/$number")).toString())
    }
}
