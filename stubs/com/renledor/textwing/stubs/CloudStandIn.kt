/*
 * Stand-in for a cloud document provider (another app's, authority "cloud") that hands its videos
 * as a pipe, not a file, as phones do for videos that live online. A run registers it with
 * Robolectric.setupContentProvider(CloudStandIn::class.java, "cloud") and puts a video's bytes in
 * videos under its name; content://cloud/<name> is its address. query gives the display name,
 * getType a video type, and openFile a named pipe (made with mkfifo) that a thread of its own
 * fills with those bytes, then closes.
 */
package com.renledor.textwing.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

class CloudStandIn : ContentProvider() {

    /** The videos this provider holds, by name. */
    val videos = ConcurrentHashMap<String, ByteArray>()

    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply {
            if (videos.containsKey(uri.lastPathSegment.orEmpty())) addRow(arrayOf(uri.lastPathSegment))
        }

    override fun getType(uri: Uri): String = "video/mp4"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val bytes = videos[uri.lastPathSegment.orEmpty()] ?: throw FileNotFoundException(uri.toString())
        val pipe = File(Files.createTempDirectory("cloud").toFile(), "video")
        if (ProcessBuilder("mkfifo", pipe.path).start().waitFor() != 0) throw FileNotFoundException("no pipe")
        // Each side's open waits for the other: the writer's here, the reader's below.
        Thread { FileOutputStream(pipe).use { it.write(bytes) } }.apply { isDaemon = true }.start()
        return ParcelFileDescriptor.open(pipe, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = 0
}
