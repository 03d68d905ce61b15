/*
 * Plain JVM tests for the lease token reader, the ECDSA signature conversions, the clock guard,
 * pack files and the strict JSON reader. A token is built here from a base64url header and claims,
 * signed with a fresh P-256 key, and its DER signature is converted to the raw 64-byte form. Each
 * refusal case changes one part of a good token. Packs are built the same way by hand: a magic, a
 * 4-byte big-endian index length, a JSON index, and one AES-GCM frame whose associated data binds
 * the pack version and file path.
 */
package com.renledor.textwing

import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Leases, clock, packs and JSON: plain JVM rules, no Android needed. */
class RulesTest {
    private fun keys() = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val signer = keys()

    private fun token(header: String = """{"alg":"ES256","kid":"${Jose.KID}"}""", iss: String = Jose.ISS, key: java.security.PrivateKey = signer.private): String {
        val claims = """{"sub":"u1","dev":"d1","plan":"pro","iat":1700000000,"exp":1800000000,"iss":"$iss"}"""
        val body = Jose.b64url(header.toByteArray()) + "." + Jose.b64url(claims.toByteArray())
        val der = Signature.getInstance("SHA256withECDSA").apply { initSign(key); update(body.toByteArray()) }.sign()
        return body + "." + Jose.b64url(Jose.derToP1363(der))
    }

    @Test fun leaseIsReadOnlyWhenSignedByTheKeyForTheIssuer() {
        val public = Jose.publicKey(signer.public.encoded)
        val lease = Jose.readLease(token(), public)!!
        assertEquals("u1", lease.sub); assertEquals("d1", lease.dev); assertEquals("pro", lease.plan)
        assertEquals(1700000000L, lease.iat); assertEquals(1800000000L, lease.exp)

        val good = token()
        // Replaces the signature's last two characters with BB, or with AA if it ends in A, so the
        // signature no longer matches.
        val flipped = good.dropLast(2) + (if (good.last() == 'A') "BB" else "AA")
        assertNull(Jose.readLease(flipped, public))
        // Another key, another issuer, HS256, another kid, a missing signature part or parts that
        // are not a token each read as null.
        assertNull(Jose.readLease(token(key = keys().private), public))
        assertNull(Jose.readLease(token(iss = "someone-else"), public))
        assertNull(Jose.readLease(token(header = """{"alg":"HS256","kid":"${Jose.KID}"}"""), public))
        assertNull(Jose.readLease(token(header = """{"alg":"ES256","kid":"other"}"""), public))
        assertNull(Jose.readLease(good.substringBeforeLast('.'), public))
        assertNull(Jose.readLease("a.b.c", public))
    }

    @Test fun signatureFormsRoundTripAndRefuseBadLengths() {
        val der = Signature.getInstance("SHA256withECDSA").apply { initSign(signer.private); update(byteArrayOf(1)) }.sign()
        // DER to raw gives 64 bytes and converts back and forth without change.
        val raw = Jose.derToP1363(der)
        assertEquals(64, raw.size)
        assertArrayEquals(raw, Jose.derToP1363(Jose.p1363ToDer(raw)))
        // Raising the DER length byte makes the conversion throw, and a 63-byte raw signature is
        // refused both when converting and when verifying.
        val broken = der.copyOf().also { it[1] = (it[1] + 1).toByte() }
        assertThrows(IllegalArgumentException::class.java) { Jose.derToP1363(broken) }
        assertThrows(IllegalArgumentException::class.java) { Jose.p1363ToDer(ByteArray(63)) }
        assertFalse(Jose.verifyP1363(signer.public, byteArrayOf(1), raw.copyOf(63)))
    }

    @Test fun clockTrustsTheAnchorOnItsBootElseTheCorrectedWallClock() {
        val anchor = ClockGuard.Anchor(serverMs = 10_000_000, elapsedMs = 500, boot = 3, offsetMs = 100)
        // On the anchor's boot, time is server time plus elapsed since the anchor: 10,000,000 +
        // (1,500 - 500) = 10,001,000, whatever the wall clock says.
        assertEquals(10_001_000L, ClockGuard.now(anchor, wallMs = 0, elapsedMs = 1_500, boot = 3))
        // On another boot the wall clock plus the offset is used: 9,999,000 + 100 = 9,999,100.
        assertEquals(9_999_100L, ClockGuard.now(anchor, wallMs = 9_999_000, elapsedMs = 1_500, boot = 4))
        // Elapsed time below the anchor's 500 on the same boot also falls back to the wall clock:
        // 9,399,900 + 100 = 9,400,000.
        assertEquals(9_400_000L, ClockGuard.now(anchor, wallMs = 9_399_900, elapsedMs = 100, boot = 3))
        // 9,399,899 + 100 = 9,399,999 is just below the 9,400,000 accepted above and gives null.
        assertNull(ClockGuard.now(anchor, wallMs = 9_399_899, elapsedMs = 1_500, boot = 4))
        assertNull(ClockGuard.now(null, 0, 0, 0))
        // exp is in seconds: 10,001 s is after a now of 10,000,000 ms, but 10,000 s equals it and
        // fails. A null now always fails.
        assertTrue(ClockGuard.leaseGood(10_001, 10_000_000))
        assertFalse(ClockGuard.leaseGood(10_000, 10_000_000))
        assertFalse(ClockGuard.leaseGood(Long.MAX_VALUE / 1000, null))
    }

    private val key = ByteArray(32) { 7 }

    /**
     * named lets the index list a path other than the one bound into the associated data; offset
     * and magic let the frame position and header be set wrong.
     */
    private fun pack(pv: String = "pv1", path: String = "a.txt", named: String = path, offset: Int = 0, magic: String = "TWPK"): ByteArray {
        val iv = ByteArray(12) { 1 }
        val frame = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            updateAAD("TWPK1:$pv:$path".toByteArray()); doFinal("hello pack".toByteArray())
        }
        val index = """{"v":1,"pv":"$pv","files":[{"p":"$named","o":$offset,"n":${frame.size},"iv":"${Jose.b64url(iv)}"}]}""".toByteArray()
        val n = index.size
        // Index length as 4 bytes, most significant first, followed by the index and the frame.
        return magic.toByteArray() + byteArrayOf((n shr 24).toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte()) + index + frame
    }

    @Test fun packOpensItsFilesAndRefusesWhatWasTamperedWith() {
        val good = PackFile(pack())
        assertEquals("hello pack", String(good.open(key, "a.txt")))
        assertTrue(good.fits(key))
        assertFalse(good.fits(ByteArray(32)))
        // Listing the frame as b.txt while its associated data says a.txt makes GCM authentication
        // fail.
        assertThrows(javax.crypto.AEADBadTagException::class.java) { PackFile(pack(path = "a.txt", named = "b.txt")).open(key, "b.txt") }
        assertThrows(NoSuchElementException::class.java) { good.open(key, "c.txt") }
        // A wrong magic or an offset of 1 is refused when the pack is read, before any file is
        // opened.
        assertThrows(IllegalArgumentException::class.java) { PackFile(pack(magic = "TWPX")) }
        assertThrows(IllegalArgumentException::class.java) { PackFile(pack(offset = 1)) }
        assertThrows(IllegalArgumentException::class.java) { PackFile(byteArrayOf(84, 87, 80, 75, 127, 0, 0, 0)) }
    }

    @Test fun jsonReadsStrictlyAndRefusesWhatItsCommentsSay() {
        val read = Json.obj("""{"a":[1,2.5,9223372036854775808],"b":"\u0041\n","c":null,"d":true}""")
        // Whole numbers within Long range read as Long, and others as Double, so 2^63 becomes a
        // Double; a null value still keeps its key.
        assertEquals(listOf(1L, 2.5, 9.223372036854775808E18), read["a"])
        assertEquals("A\n", read["b"])
        assertTrue(read.containsKey("c"))
        // Nesting 32 deep is accepted and 33 is refused.
        assertNotNull(Json.parse("[".repeat(32) + "]".repeat(32)))
        for (bad in listOf("[".repeat(33) + "]".repeat(33), "{} x", "\"\\q\"", "\"a\u0001\"", "{\"a\":1,}", "[1,]", "\"\\u00G1\"", "{"))
            assertThrows(bad, IllegalArgumentException::class.java) { Json.parse(bad) }
        // obj requires an object at the top level.
        assertThrows(IllegalArgumentException::class.java) { Json.obj("[]") }
    }
}
