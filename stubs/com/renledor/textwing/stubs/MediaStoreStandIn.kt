/*
 * Stand-in for the phone's media store (authority "media"), which Robolectric does not have.
 * It keeps its rows in memory and each row's file in a folder of the run: insert into the Video
 * and Downloads collections (ids from 1 up), update, query of a row, delete, openFile and getType,
 * as MediaLibrary and Bridge call them. A run registers it with
 * Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media").
 */
package com.renledor.textwing.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class MediaStoreStandIn : ContentProvider() {

    private class Row(val values: ContentValues, val file: File)

    private val rows = ConcurrentHashMap<Long, Row>()
    private val ids = AtomicLong(0)
    private val folder: File by lazy { Files.createTempDirectory("media-store").toFile() }

    override fun onCreate(): Boolean = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val collection = uri.pathSegments.getOrNull(1)
        if (collection != "video" && collection != "downloads") return null
        val id = ids.incrementAndGet()
        val kept = ContentValues(values ?: ContentValues())
        kept.put(MediaColumns._ID, id)
        // The real store answers the relative path with a trailing "/", and notes who inserted.
        kept.getAsString(MediaColumns.RELATIVE_PATH)?.let { kept.put(MediaColumns.RELATIVE_PATH, it.trimEnd('/') + "/") }
        if (!kept.containsKey(MediaColumns.OWNER_PACKAGE_NAME)) kept.put(MediaColumns.OWNER_PACKAGE_NAME, context!!.packageName)
        kept.put(MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000)
        val file = File(folder, id.toString()).apply { createNewFile() }
        rows[id] = Row(kept, file)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val row = rows[id(uri)] ?: return 0
        values?.let { row.values.putAll(it) }
        row.values.put(MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000)
        return 1
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val row = rows[id(uri)]
        val columns = projection ?: (row?.values?.keySet()?.plus(MediaColumns.SIZE)?.toTypedArray() ?: arrayOf())
        val cursor = MatrixCursor(columns)
        if (row != null) cursor.addRow(columns.map {
            if (it == MediaColumns.SIZE) row.file.length() else row.values.get(it)
        })
        return cursor
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val row = rows.remove(id(uri)) ?: return 0
        row.file.delete()
        return 1
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = rows[id(uri)] ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = rows[id(uri)]?.values?.getAsString(MediaColumns.MIME_TYPE)

    private fun id(uri: Uri): Long = uri.lastPathSegment?.toLongOrNull() ?: -1
}
