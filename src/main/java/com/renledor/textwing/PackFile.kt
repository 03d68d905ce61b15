/*
 * Parses the pack index once in the constructor, checks every entry's span and IV against the byte
 * array, then decrypts single files with AES-GCM only when asked. The constructor fills pv, base
 * and files, and open reads all three later. Because open feeds pv and the path into the tag
 * check, a frame copied to another path, or into a pack with another pv, fails to decrypt. fits
 * reuses open as a key test.
 */
package com.renledor.textwing

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.NoSuchElementException

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// PackFile is a bundle held as bytes. Opening one is reading a short header and the
// list of paths and spans after it. One span is one AES-GCM frame under its own IV,
// and is decrypted only when it is wanted.
//
// Layout: "TWPK", a big-endian 32-bit length, that many bytes of JSON index, then the
// frames; entry offsets count from the end of the index.
class PackFile(private val bytes: ByteArray) {
    /**
     * Taken from the index's "pv" string; a pack without it is rejected, and open binds it into
     * every frame's associated data.
     */
    val pv: String
    /**
     * Absolute position of the first frame byte: the 8 header bytes plus the index length, so a
     * 200-byte index gives base 208.
     */
    private val base: Int
    val files: Map<String, Entry>

    /**
     * offset counts from base, and size includes the 16-byte tag, so a frame of size 48 decrypts
     * to 32 bytes.
     */
    class Entry(val offset: Int, val size: Int, val iv: ByteArray)

    init {
        require(bytes.size >= 8 && String(bytes, 0, 4, Charsets.US_ASCII) == "TWPK") { "not a TextWing pack" }
        // Reads bytes 4..7 as a big-endian length; the 0xff masks stop negative bytes from
        // sign-extending, and a top bit set makes n negative, which the next check rejects.
        val n = ((bytes[4].toInt() and 0xff) shl 24) or ((bytes[5].toInt() and 0xff) shl 16) or
            ((bytes[6].toInt() and 0xff) shl 8) or (bytes[7].toInt() and 0xff)
        // The 8L turns the sum into Long arithmetic, so a length near Int.MAX_VALUE cannot wrap
        // past the size check.
        require(n > 0 && n + 8L <= bytes.size) { "bad pack header" }
        val head = Json.obj(String(bytes, 8, n, Charsets.UTF_8))
        require((head["v"] as? Number)?.toInt() == 1) { "unknown pack version" }
        pv = head["pv"] as? String ?: throw IllegalArgumentException("pack without a version")
        base = n + 8
        val list = head["files"] as? List<*> ?: throw IllegalArgumentException("pack without files")
        val map = HashMap<String, Entry>(list.size * 2)
        for (item in list) {
            val e = item as? Map<*, *> ?: throw IllegalArgumentException("bad pack entry")
            val p = e["p"] as? String ?: throw IllegalArgumentException("bad pack entry")
            // A missing or non-numeric "o" or "n" becomes -1, which the range check rejects; Long
            // keeps base + off + size from overflowing.
            val off = (e["o"] as? Number)?.toLong() ?: -1L
            val size = (e["n"] as? Number)?.toLong() ?: -1L
            // a frame holds at least the 16-byte GCM tag
            require(off >= 0L && size >= 16L && base + off + size <= bytes.size) { "pack entry outside the pack: $p" }
            val iv = Jose.unb64url(e["iv"] as? String ?: "")
            // One entry whose IV does not decode to 12 bytes rejects the whole pack, not just that
            // file.
            require(iv.size == 12) { "bad IV: $p" }
            // A repeated path replaces the earlier entry; toInt cannot truncate because the range
            // check bounds both values by bytes.size.
            map[p] = Entry(off.toInt(), size.toInt(), iv)
        }
        files = map
    }

    fun has(path: String): Boolean = files.containsKey(path)

    // open decrypts one file; the pack version and path are bound in as associated data.
    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
        BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class
    )
    fun open(key: ByteArray, path: String): ByteArray {
        // An unknown path throws here; a wrong key, an altered frame or a mismatched pv or path
        // instead fails in doFinal with a tag error.
        val e = files[path] ?: throw NoSuchElementException(path)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, e.iv))
        c.updateAAD("TWPK1:$pv:$path".toByteArray(Charsets.UTF_8))
        // Decrypts straight from the pack array at base + offset, without first copying the frame
        // out.
        return c.doFinal(bytes, base + e.offset, e.size)
    }

    // fits tells whether key is a 32-byte key that opens the first file of the pack.
    fun fits(key: ByteArray): Boolean = try {
        // minOrNull takes the smallest path by string order, not the first in the index; with no
        // files nothing is opened and only the key length decides.
        files.keys.minOrNull()?.let { open(key, it) }
        key.size == 32
    } catch (_: Exception) {
        false
    }
}
