package com.renledor.textwing

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.os.Process
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import android.util.Log
import android.webkit.MimeTypeMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Keeps the videos a page has been given: picked ones together with their
 * persisted read permission, and ones this app saved to the Media Store.
 * A video that cannot be read in place is copied once into the cache.
 */
class MediaLibrary private constructor(private val app: Context) {

	private val resolver = app.contentResolver
	private val prefs by lazy {
		app.getSharedPreferences("textwing-media", Context.MODE_PRIVATE)
	}
	private val folder by lazy { File(app.cacheDir, "media") }
	private val lock = Any()

	/** Picked videos that are still being opened, by their new id. */
	private val opening = HashMap<String, Uri>()
	private val copies = HashMap<String, Copy>()
	// Records are kept in the preferences so that a video keeps its id after
	// a restart. Cached copies that have no record are deleted.
	private val items by lazy {
		val loaded = ConcurrentHashMap<String, Item>()
		prefs.all.forEach { (key, saved) ->
			if (key.startsWith(RECORD) && saved is String) {
				Item.load(key.removePrefix(RECORD), saved)?.let { loaded[it.id] = it }
			}
		}
		// Names without a record are deleted, and that includes any leftover ".part" file.
		folder.listFiles()?.forEach {
			if (!loaded.containsKey(it.name)) it.delete()
		}
		loaded
	}

	/**
	 * The threads are daemons, so they never keep the process alive.
	 */
	val pool: ExecutorService = Executors.newCachedThreadPool { runnable ->
		Thread(runnable, "textwing-media").apply { isDaemon = true }
	}

	fun find(id: String?): Item? = id?.let { items[it] }

	/** Keep a video the user picked and return its facts for the page. */
	fun add(uri: Uri): JSONObject {
		// Only content addresses are taken, and not ones served by this app's own providers. Any
		// prefix up to the last '@' is dropped before comparing.
		if (uri.scheme != ContentResolver.SCHEME_CONTENT ||
			uri.authority.orEmpty().substringAfterLast('@').startsWith(app.packageName)
		) return no("TextWing cannot open this video from there.")
		val id = newId()
		// While the id is in opening, startCopy accepts it and isUsed keeps its permission.
		synchronized(lock) { opening[id] = uri }
		var kept = false
		try {
			makeRoom()
			try {
				// Read access is kept across restarts; failing to keep it
				// does not stop the video from opening now.
				resolver.takePersistableUriPermission(uri, READ)
			} catch (e: Exception) {
				note("the permission of a picked video cannot be kept", e)
			}
			val facts = ask(uri, ASK_MS)
			// Up to a day is allowed for a copy to finish. The descriptor alone waits at most
			// OPEN_MS.
			val item = open(Item(id, uri, facts.name, facts.mime, 0, 0, 0, false), A_DAY)
				.use { video ->
					if (video.length == 0L) throw Problem("failed", "This video is empty.")
					// The file's own time is used when the provider gives none.
					val changed = if (facts.modified > 0) facts.modified else video.modified
					Item(id, uri, facts.name, facts.mime, video.length, changed, video.modified, false)
				}
			keep(item)
			kept = true
			return answer(item, item.size, item.modified)
		} catch (e: Exception) {
			note("a picked video did not open", e)
			return no(words(e))
		} finally {
			synchronized(lock) {
				opening.remove(id)
				if (!kept) dropCopy(id)
			}
			if (!kept) release(uri)
		}
	}

	/** Read a known video's facts again. When the provider is slow, the
	 * recorded numbers are returned. */
	fun facts(id: String?): JSONObject {
		val item = find(id) ?: return no("unknown")
		return try { look(item, LOOK_MS) } catch (e: Exception) {
			note("a video did not open again", e)
			val reason = why(item, e)
			// Other reasons are reported as "missing", and that includes "slow", "failed" and
			// "space".
			no(if (reason == "no-permission" || reason == "unknown") reason else "missing")
		}
	}

	/** Let go of a video the page has finished with. */
	fun forget(id: String?): JSONObject {
		val item = find(id) ?: return no("unknown")
		// The record, its stored copy and any running copy are dropped together under lock.
		synchronized(lock) {
			items.remove(item.id)
			prefs.edit().remove(RECORD + item.id).apply()
			dropCopy(item.id)
		}
		// A saved output holds no picked permission.
		if (!item.output) release(item.uri)
		return JSONObject().put("ok", true)
	}

	/** Remember that this video was put into the system's common storage. */
	fun saved(uri: Uri) {
		try {
			synchronized(lock) {
				val list = outputs().toMutableList()
				val address = uri.toString()
				if (address in list) return@synchronized
				list += address
				// Only the newest MOST_OUTPUTS addresses are kept.
				prefs.edit().putString(OUTPUTS, JSONArray(list.takeLast(MOST_OUTPUTS)).toString()).apply()
			}
		} catch (e: Exception) {
			note("a saved video was not remembered", e)
		}
	}

	/** Open a video this app saved to the Media Store, given its address. */
	fun output(text: String?): JSONObject {
		// The regex takes only a volume and an id without a leading zero, at most 18 digits, so
		// toLong cannot overflow.
		val match = SAVED_VIDEO.matchEntire(text.orEmpty()) ?: return no("unknown")
		val uri = ContentUris.withAppendedId(
			MediaStore.Video.Media.getContentUri(match.groupValues[1]),
			match.groupValues[2].toLong(),
		)
		// Only the address in its canonical form is accepted.
		if (uri.toString() != text) return no("unknown")
		try {
			when (owned(uri)) {
				Owned.NO -> return no("unknown")
				Owned.GONE -> return no("missing")
				Owned.YES -> Unit
			}
			// Prefer the video's own record for its facts: its name and (when
			// the stamp matches) its true modification time.
			items.values.firstOrNull { it.output && it.uri == uri }?.let {
				return look(it, LOOK_MS)
			}
			// A video saved earlier has no record: read its facts and open it.
			val facts = ask(uri, LOOK_MS)
			open(Item("", uri, facts.name, facts.mime, 0, 0, 0, true), LOOK_MS).use { video ->
				if (video.length == 0L) return no("missing")
				val changed = if (facts.modified > 0) facts.modified else video.modified
				val found = Item(newId(), uri, facts.name, facts.mime, video.length, changed, video.modified, true)
				// Recorded under a new id so that later requests find it.
				keep(found)
				return answer(found, found.size, found.modified)
			}
		} catch (e: Exception) {
			note("a saved video did not open", e)
			return no(if (e is SecurityException) "no-permission" else "missing")
		}
	}

	/** Whether a Media Store video was saved by this app and is still there. */
	private enum class Owned { YES, GONE, NO }

	private fun owned(uri: Uri): Owned {
		// Addresses this app remembers having saved.
		val listed = outputs().any { it == uri.toString() }
		val columns = buildList<String> {
			add(MediaColumns.OWNER_PACKAGE_NAME)
			add(MediaColumns.IS_PENDING)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) add(MediaColumns.IS_TRASHED)
		}
		val row = try {
			timed(LOOK_MS) { signal ->
				resolver.query(uri, columns.toTypedArray(), null, null, null, signal)?.use {
					if (it.moveToFirst()) Row(
						it.text(columns[0]),
						it.number(columns[1]) != 0L,
						columns.size > 2 && it.number(columns[2]) != 0L,
					) else null
				}
			}
		} catch (e: Exception) {
			// An unanswered question does not break a remembered link.
			note("the phone did not say who saved a video", e)
			return if (listed) Owned.YES else Owned.NO
		}
		// A row owned by another app or still pending is never this app's. A row with no owner
		// counts only if this app listed it.
		return when {
			row == null -> if (listed) Owned.GONE else Owned.NO
			row.owner.isEmpty() && !listed -> Owned.NO
			row.owner.isNotEmpty() && row.owner != app.packageName -> Owned.NO
			row.pending -> Owned.NO
			row.trashed -> Owned.GONE
			else -> Owned.YES
		}
	}

	private fun outputs(): List<String> = try {
		val array = JSONArray(prefs.getString(OUTPUTS, "[]"))
		List(array.length(), array::getString)
	} catch (e: Exception) { emptyList() }

	/** The facts of a known video: from its private copy, from a seekable
	 * descriptor, or else from its record. A slow provider gets the
	 * recorded numbers. */
	private fun look(item: Item, ms: Long): JSONObject {
		copyOf(item.id)?.use { return answer(item, it.length, item.modified) }
		try {
			openUri(item.uri, ms).let { fast ->
				seekable(fast)?.use {
					if (it.length == 0L) throw FileNotFoundException("empty")
					// An unchanged file keeps the recorded modification time.
					val same = it.modified == 0L || it.modified == item.stamp
					return answer(item, it.length, if (same) item.modified else it.modified)
				}
				// A pipe or socket cannot be measured here, so the recorded numbers are used.
				fast.close()
				return answer(item, item.size, item.modified)
			}
		} catch (e: Problem) {
			if (e.reason != "slow") throw e
		}
		return answer(item, item.size, item.modified)
	}

	/** Open the provider's descriptor within [ms]; one that arrives too late
	 * is closed. */
	private fun openUri(uri: Uri, ms: Long): AssetFileDescriptor =
		timed(ms, AssetFileDescriptor::close) {
			resolver.openAssetFileDescriptor(uri, "r", it)
		} ?: throw FileNotFoundException("no descriptor")

	/** A descriptor backed by a regular file is read in place, within its
	 * declared bounds; anything else gives null. */
	private fun seekable(source: AssetFileDescriptor): OpenVideo? {
		try {
			val status = Os.fstat(source.fileDescriptor)
			if (!OsConstants.S_ISREG(status.st_mode)) return null
			val channel = FileInputStream(source.fileDescriptor).channel
			try { channel.position(source.startOffset) } catch (e: IOException) {
				channel.close(); return null
			}
			val available = channel.size() - source.startOffset
			val visible = maxOf(0L, available)
			// For example, a channel of 1000 bytes at offset 200 leaves 800 visible. A declared
			// length of 500 gives 500, and an unknown length gives 800.
			val size = if (source.declaredLength != AssetFileDescriptor.UNKNOWN_LENGTH) {
				minOf(source.declaredLength, visible)
			} else visible
			// st_mtime counts seconds and is turned into milliseconds. On success the returned
			// video holds source.
			return OpenVideo(channel, source.startOffset, size, 1000 * status.st_mtime, source)
		} catch (e: Throwable) {
			// On failure the descriptor is closed here.
			source.close()
			throw e
		}
	}

	/** Open a video, waiting at most [waitMs]. A video that cannot be read
	 * in place is copied into the private folder once. */
	fun open(item: Item, waitMs: Long): OpenVideo {
		// The running copy is looked up before the finished file, and a copy removes itself from
		// copies only after its rename. Either the running copy or the file is therefore always
		// seen, so a copy that finishes in between is never started a second time.
		val abandoned = synchronized(lock) { copies[item.id] }
		copyOf(item.id)?.let { return it }
		var copy = abandoned
		if (copy == null) {
			// Opening the descriptor never waits longer than OPEN_MS.
			val descriptor = openUri(item.uri, minOf(waitMs, OPEN_MS))
			seekable(descriptor)?.let { return it }
			copy = startCopy(item, descriptor)
		}
		// A wait that runs out leaves the copy running. A later call finds it in copies and waits
		// on it again.
		try { copy.task.get(waitMs, TimeUnit.MILLISECONDS) }
		catch (e: TimeoutException) {
			throw Problem("slow", "This video is still being copied. Try again in a moment.")
		} catch (e: ExecutionException) {
			throw e.cause ?: e
		}
		return copyOf(item.id) ?: throw Problem("failed", "This video could not be copied.")
	}

	/** The reason that goes to the page. */
	fun why(item: Item, e: Throwable): String = when (e) {
		is Problem -> if (e.reason == "space") "failed" else e.reason
		is SecurityException -> "no-permission"
		is FileNotFoundException -> if (
			item.output || allowed(item.uri)
		) "missing" else "no-permission"
		else -> "failed"
	}

	/** The finished private copy of a video, if there is one. */
	private fun copyOf(id: String): OpenVideo? {
		// A video opened without a record has the empty id and so has no copy.
		if (id.isEmpty()) return null
		val stream = try {
			FileInputStream(File(folder, id))
		} catch (e: FileNotFoundException) {
			return null
		}
		try {
			return OpenVideo(stream.channel, 0, stream.channel.size(), 0, stream)
		} catch (e: Throwable) {
			stream.close()
			throw e
		}
	}

	/** Start copying a video, unless a copy of it is already running. */
	private fun startCopy(item: Item, source: AssetFileDescriptor): Copy {
		val (copy, started) = synchronized(lock) {
			val running = copies[item.id]
			if (running != null) {
				running to false
			} else {
				// A video that was forgotten meanwhile gets no copy. Its new descriptor is closed
				// here because the caller will not see it.
				if (!items.containsKey(item.id) && !opening.containsKey(item.id)) {
					source.close()
					throw Problem("unknown", "This video is no longer known.")
				}
				Copy(item.id, source).also { copies[item.id] = it } to true
			}
		}
		// When a copy is already running, the second descriptor is not needed.
		if (started) pool.execute(copy.task) else source.close()
		return copy
	}

	/** Stop a running copy, or delete a finished one. */
	private fun dropCopy(id: String) {
		// Callers hold lock. A stopped copy deletes its own result when it finishes, in its
		// finally block.
		val copy = copies[id]
		if (copy != null) copy.stopped = true else File(folder, id).delete()
	}

	private fun allowed(uri: Uri): Boolean =
		app.checkUriPermission(uri, Process.myPid(), Process.myUid(), READ) == PackageManager.PERMISSION_GRANTED

	/** Release the oldest unused persisted permissions so that one more fits. */
	private fun makeRoom() {
		try {
			val permissions = resolver.persistedUriPermissions
			// For example, 512 persisted on Android 11 or later gives 1 to release. Only unused
			// permissions are released, oldest first.
			val extra = permissions.size + 1 - MOST_PERMISSIONS
			if (extra <= 0) return
			synchronized(lock) {
				permissions.filter { !isUsed(it.uri) }
					.sortedBy { it.persistedTime }
					.take(extra)
					.forEach {
						// Read and write are released as they were granted.
						val flags = (if (it.isReadPermission) READ else 0) or
							(if (it.isWritePermission) Intent.FLAG_GRANT_WRITE_URI_PERMISSION else 0)
						resolver.releasePersistableUriPermission(it.uri, flags)
					}
			}
		} catch (e: Exception) {
			note("old permissions were not released", e)
		}
	}

	private fun release(uri: Uri) {
		synchronized(lock) {
			if (!isUsed(uri)) {
				try {
					resolver.releasePersistableUriPermission(uri, READ)
				} catch (e: Exception) {
				}
			}
		}
	}

	private fun isUsed(uri: Uri): Boolean =
		opening.containsValue(uri) || items.values.any { it.uri == uri }

	private fun newId(): String {
		var id: String
		do {
			val bytes = ByteArray(16)
			SecureRandom().nextBytes(bytes)
			// Sixteen random bytes give a 32-character hex id. The loop skips ids already
			// recorded.
			id = bytes.joinToString("") { "%02x".format(it) }
		} while (items.containsKey(id))
		return id
	}

	private fun keep(item: Item) {
		items[item.id] = item
		// commit writes at once, so the record exists before the id reaches the page.
		if (!prefs.edit().putString(RECORD + item.id, item.save()).commit()) {
			Log.w(TAG, "media: a record was not written")
		}
	}

	private fun answer(item: Item, size: Long, modified: Long): JSONObject =
		JSONObject().put("ok", true).put("id", item.id).put("url", MediaServer.url(item.id))
			.put("name", item.name).put("size", size).put("mime", item.mime).put("modified", modified)
			.put("persisted", item.output || isKept(item.uri))

	private fun isKept(uri: Uri): Boolean = try {
		resolver.persistedUriPermissions.any { it.isReadPermission && it.uri == uri }
	} catch (e: Exception) { false }

	/** The video's name, type and time of change, asked for within [ms]. */
	private fun ask(uri: Uri, ms: Long): Facts {
		// Both queries and getType share one deadline. rest never returns less than 1 ms.
		val deadline = SystemClock.elapsedRealtime() + ms
		fun rest(): Long = maxOf(1L, deadline - SystemClock.elapsedRealtime())
		var name = ""
		var modified = 0L
		// All columns first, then the display name alone.
		for (columns in arrayOf(null, arrayOf("_display_name"))) {
			if (name.isNotEmpty()) break
			try {
				val found = timed(rest()) { signal ->
					resolver.query(uri, columns, null, null, null, signal)?.use {
						if (it.moveToFirst()) it.text("_display_name") to it.changed() else null
					}
				}
				if (found != null) {
					// Control characters become spaces, and the name is kept to 200 characters.
					name = CONTROL.replace(found.first, " ").trim().take(200)
					if (found.second > 0L) modified = found.second
				}
			} catch (e: Exception) {
				note("a video's facts could not be read", e)
			}
		}
		val type = try {
			timed(rest()) { resolver.getType(uri) }
		} catch (e: Exception) { null }
		val types = MimeTypeMap.getSingleton()
		// The provider's type comes first, then the one for the name's extension. Only a
		// "video/..." type counts, and video/mp4 is the fallback.
		val mime = sequenceOf(
			type,
			types.getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase(Locale.ROOT)),
		).filterNotNull().firstOrNull { VIDEO.matches(it) } ?: "video/mp4"
		if (name.isEmpty()) name = "Video." + (types.getExtensionFromMimeType(mime) ?: "mp4")
		return Facts(name, mime, modified)
	}

	private fun Cursor.text(column: String): String {
		val index = getColumnIndex(column)
		return if (index >= 0 && !isNull(index)) getString(index) ?: "" else ""
	}

	private fun Cursor.number(column: String): Long {
		val index = getColumnIndex(column)
		return if (index >= 0 && !isNull(index)) getLong(index) else 0L
	}

	/** The row's time of change in milliseconds; date_modified counts seconds. */
	private fun Cursor.changed(): Long {
		val last = number("last_modified")
		// For example, a date_modified of 1000 seconds gives 1_000_000 ms.
		return if (last <= 0L) 1000 * number("date_modified") else last
	}

	/** Run [call] on the pool and wait at most [ms] for it. A result that
	 * arrives after the caller gave up is handed to [late]. */
	private fun <T : Any> timed(ms: Long, late: (T) -> Unit = {}, call: (CancellationSignal) -> T?): T? {
		val signal = CancellationSignal()
		val state = AtomicInteger(WAITING)
		// The first side to change state owns the result. If the caller has already given up, a
		// result that arrives afterwards goes to late, so an opened descriptor is closed instead
		// of lost.
		val task = FutureTask<T?> {
			val result = call(signal)
			if (state.compareAndSet(WAITING, ANSWERED)) {
				result
			} else {
				if (result != null) late(result)
				null
			}
		}
		pool.execute(task)
		try {
			return try {
				task.get(ms, TimeUnit.MILLISECONDS)
			} catch (e: TimeoutException) {
				if (state.compareAndSet(WAITING, GIVEN_UP)) {
					signal.cancel()
					throw Problem(
						"slow",
						"This video takes too long to open. Check your internet connection and try again.",
					)
				}
				// The task answered just as the wait ran out, so its result is taken.
				task.get()
			}
		} catch (e: ExecutionException) {
			throw e.cause ?: e
		} catch (e: InterruptedException) {
			// If the task already answered, its result still goes to late before the interrupt is
			// passed on.
			if (!state.compareAndSet(WAITING, GIVEN_UP)) {
				try {
					task.get()?.let(late)
				} catch (ignored: Exception) {
				}
			}
			Thread.currentThread().interrupt()
			throw IOException("interrupted")
		}
	}

	/** The message that goes to the page. */
	private fun words(e: Throwable): String = when (e) {
		is Problem -> e.message ?: ""
		is SecurityException -> "The phone did not let TextWing open this video."
		is FileNotFoundException -> "This video was not found on the phone."
		else -> if (generateSequence(e) { it.cause }.take(8)
				.any { it is ErrnoException && it.errno == OsConstants.ENOSPC }
		) NO_SPACE else "This video could not be opened."
	}

	private fun note(what: String, e: Throwable) {
		Log.w(TAG, "media: $what (${if (e is Problem) e.reason else e.javaClass.simpleName})")
	}

	/** Copies a video that cannot be read in place into the private folder. */
	private inner class Copy(
		private val id: String,
		private val source: AssetFileDescriptor,
	) {
		@Volatile var stopped = false
		val task = FutureTask<Unit> {
			val working = File(folder, "$id.part")
			val answer = File(folder, id)
			var ready = false
			try {
				source.use { pull(it, working) }
				// The copy takes its final name only when it is complete, so copyOf never opens a
				// partial file.
				if (!working.renameTo(answer)) throw IOException("The copy could not be named")
				ready = true
			} finally {
				// This runs under lock so that dropCopy sees either the running copy or the
				// finished file, never neither.
				synchronized(lock) {
					if (!ready) working.delete()
					if (stopped) answer.delete()
					copies.remove(id)
				}
			}
		}

		private fun pull(from: AssetFileDescriptor, into: File) {
			folder.mkdirs()
			val expected = from.declaredLength
			val known = expected > 0
			// For example, a declared 100 MB needs 100 MB plus 64 MiB free. An unknown length
			// needs only SPARE.
			val room = maxOf(0L, expected) + SPARE
			// SPARE bytes are left free beyond the expected size.
			if (folder.usableSpace < room) {
				throw Problem("space", NO_SPACE)
			}
			FileOutputStream(into).use { output ->
				val source = from.fileDescriptor
				val polls = arrayOf(StructPollfd().apply {
					fd = source
					events = OsConstants.POLLIN.toShort()
				})
				val buffer = ByteArray(BUFFER)
				var toSkip = from.startOffset
				if (toSkip > 0) {
					// A descriptor that cannot seek skips by reading instead.
					try { Os.lseek(source, toSkip, OsConstants.SEEK_SET); toSkip = 0 }
					catch (e: ErrnoException) {
					}
				}
				var received = 0L; var silent = 0; var lastSpaceAt = 0L
				// With a known length, exactly that many bytes are read.
				while (!known || received < expected) {
					if (stopped) throw Problem("unknown", "This video is no longer known.")
					// Each poll waits one second. QUIET_SECONDS silent seconds in a row end the
					// copy.
					if (Os.poll(polls, 1000) == 0) {
						if (++silent < QUIET_SECONDS) continue
						throw Problem("failed", "This video stopped loading. Check your internet connection and try again.")
					}
					val skipping = toSkip > 0
					// Skipped bytes are read and thrown away in chunks of at most BUFFER.
					val wanted = if (toSkip > 0) toSkip
						else if (known) (expected - received) else Long.MAX_VALUE
					val read = Os.read(source, buffer, 0, minOf(wanted, BUFFER.toLong()).toInt())
					// End of input stops the loop, and the length check below decides whether the
					// video ended early.
					if (read <= 0) break
					silent = 0
					if (skipping) { toSkip -= read; continue }
					output.write(buffer, 0, read)
					received += read
					// Free space is checked again after every SPARE bytes.
					if (received - lastSpaceAt > SPARE) {
						if (folder.usableSpace < SPARE) {
							throw Problem("space", NO_SPACE)
						}
						lastSpaceAt = received
					}
				}
				// A provider's failure on a pipe shows only when asked for.
				if (known && received < expected) throw EOFException("The video ended early")
				if (from.parcelFileDescriptor.canDetectErrors()) from.parcelFileDescriptor.checkError()
				// The data reaches the disk before the rename makes it visible.
				output.fd.sync()
			}
		}
	}

	class Item(
		val id: String,
		val uri: Uri,
		val name: String,
		val mime: String,
		val size: Long,
		val modified: Long,
		val stamp: Long,
		/** A video this app saved to the Media Store. */
		val output: Boolean,
	) {
		@Throws(JSONException::class)
		fun save(): String = JSONObject().put("uri", uri.toString()).put("name", name).put("mime", mime)
			.put("size", size).put("modified", modified).put("stamp", stamp).put("output", output)
			.toString()
		companion object {
			// Missing numbers load as zero. A record that cannot be read is skipped.
			fun load(id: String, text: String): Item? = try {
				JSONObject(text).let {
					Item(
						id,
						Uri.parse(it.getString("uri")),
						it.getString("name"),
						it.getString("mime"),
						it.optLong("size"),
						it.optLong("modified"),
						it.optLong("stamp"),
						it.optBoolean("output"),
					)
				}
			} catch (e: Exception) { null }
		}
	}

	class Problem(val reason: String, message: String) : IOException(message)

	private class Facts(val name: String, val mime: String, val modified: Long)

	/** One Media Store row (see owned). */
	private class Row(val owner: String, val pending: Boolean, val trashed: Boolean)

	companion object {
		private const val RECORD = "video:"
		private const val OUTPUTS = "outputs"
		private const val BUFFER = 262144
		private const val A_DAY = 86_400_000L
		private const val OPEN_MS = 20_000L
		private const val LOOK_MS = 2_000L
		private const val ASK_MS = 5_000L
		private const val QUIET_SECONDS = 30
		private const val READ = Intent.FLAG_GRANT_READ_URI_PERMISSION
		// States of a timed call.
		private const val WAITING = 0
		private const val ANSWERED = 1
		private const val GIVEN_UP = 2
		// Free space kept spare while copying.
		private const val SPARE = 64L * 1024 * 1024
		private const val NO_SPACE =
			"There is not enough free space on this phone to open this video."
		private val MOST_PERMISSIONS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) 512 else 128
		// How many saved addresses are remembered.
		private const val MOST_OUTPUTS = 500
		private const val TAG = "TextWing"
		private val VIDEO = Regex("video/[A-Za-z0-9.+-]{1,64}")
		private val CONTROL = Regex("\\p{Cntrl}+")
		private val SAVED_VIDEO = Regex(
			"content://media/(external_primary|external)/video/media/([1-9][0-9]{0,17})",
		)

		/** Every page shares one library. */
		@Volatile private var only: MediaLibrary? = null
		/**
		 * The application context is kept, never a page's own.
		 */
		fun get(context: Context): MediaLibrary = only ?: synchronized(this) {
			only ?: MediaLibrary(context.applicationContext).also { only = it }
		}

		fun no(reason: String): JSONObject = JSONObject().put("ok", false).put("reason", reason)
	}
}
