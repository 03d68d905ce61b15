package com.renledor.textwing

import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Client-side token helpers: base64url, hashing, conversion between DER and raw r∥s
 * signatures, and reading signed lease tokens.
 */
object Jose {
    const val KID = ""
    const val ISS = "textwing-app"

    fun b64url(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    fun unb64url(s: String): ByteArray = Base64.getUrlDecoder().decode(s.trimEnd(*charArrayOf()))
    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

    /** base64url SHA-256 of a request body. */
    fun bodyHash(body: ByteArray): String = b64url(sha256(body))

    /** Device id: the first 16 bytes of SHA-256(SPKI), base64url. */
    fun deviceId(spki: ByteArray): String = b64url(sha256(spki).copyOf(16))

    /** Canonical request string: upper-cased method, path, time and body hash, one per line. */
    fun canonical(method: String, pathAndSearch: String, time: String, bodyHash: String): String =
        "${method.uppercase()}\n$pathAndSearch\n$time\n$bodyHash"

    fun publicKey(spki: ByteArray): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki))

    /** DER → raw r∥s (IEEE P1363), each integer left-padded to [size] bytes.
     *  Parsed as DER rather than sliced at fixed offsets: a corrupted length byte
     *  must fail loudly. */
    fun derToP1363(der: ByteArray, size: Int = 32): ByteArray {
        var p = 0
        fun b(): Int = der.getOrElse(p++) { throw IllegalArgumentException("short signature") }.toInt() and 0xff
        fun len(): Int { val n = b(); if (n < 0x80) return n; val k = n and 0x7f; require(k in 1..2) { "bad length" }; var l = 0; repeat(k) { l = (l shl 8) or b() }; return l }
        require(b() == 0x30) { "not a sequence" }; val seq = len(); require(p + seq == der.size) { "bad sequence length" }
        val out = ByteArray(size * 2)
        repeat(2) { i -> require(b() == 0x02) { "not an integer" }; val l = len(); require(l in 1..size + 1 && p + l <= der.size) { "bad integer" }; var off = p; var count = l; while (count > size) { require(der[off] == 0.toByte()) { "integer too long" }; off++; count-- }; System.arraycopy(der, off, out, i * size + (size - count), count); p += l }
        require(p == der.size) { "trailing bytes" }
        return out
    }

    /** The inverse: raw r∥s → DER. */
    fun p1363ToDer(sig: ByteArray): ByteArray {
        require(sig.size % 2 == 0 && sig.isNotEmpty()) { "bad signature size" }
        val half = sig.size / 2
        fun int(off: Int): ByteArray {
            val v = BigInteger(1, sig.copyOfRange(off, off + half)).toByteArray()
            return byteArrayOf(0x02, v.size.toByte()) + v
        }
        val body = int(0) + int(half)
        // DER lengths of 128 and above need the long form (81 xx)
        return if (body.size < 128) byteArrayOf(0x30, body.size.toByte()) + body
               else byteArrayOf(0x30, 0x81.toByte(), body.size.toByte()) + body
    }

    /** Verification of a raw 64-byte r∥s signature. */
    fun verifyP1363(key: PublicKey, data: ByteArray, sig: ByteArray): Boolean = try {
        val s = Signature.getInstance("SHA256withECDSA")
        s.initVerify(key); s.update(data)
        // Any other signature size fails as a value rather than an exception.
        sig.size == 64 && s.verify(p1363ToDer(sig))
    } catch (_: Exception) { false }

    class Lease(val token: String, val sub: String, val dev: String, val plan: String, val iat: Long, val exp: Long)

    /** Parse and verify a lease token; null if it is malformed, badly signed or not issued by [ISS]. */
    fun readLease(token: String, key: PublicKey): Lease? {
        val p = token.split(".")
        if (p.size != 3) return null
        return try {
            val header = Json.obj(String(unb64url(p[0]), Charsets.UTF_8))
            if (header["alg"] != "ES256" || header["kid"] != KID) return null
            if (!verifyP1363(key, "${p[0]}.${p[1]}".toByteArray(Charsets.UTF_8), unb64url(p[2]))) return null
            val claims = Json.obj(String(unb64url(p[1]), Charsets.UTF_8))
            Lease(
                token = token,
                sub = claims["sub"] as? String ?: return null,
                dev = claims["dev"] as? String ?: return null,
                exp = (claims["exp"] as? Number)?.toLong() ?: return null,
                plan = claims["plan"] as? String ?: "",
                iat = (claims["iat"] as? Number)?.toLong() ?: 0L,
            ).takeIf { claims["iss"] == ISS }
        } catch (_: Exception) { null }
    }
}
