package com.renledor.textwing

// Decides which time to trust from a server anchor and the device clocks.
object ClockGuard {
    /** A server time stamp (ms) with the elapsed-realtime (ms), boot count and wall-clock offset
        taken along with it. */
    class Anchor(val serverMs: Long, val elapsedMs: Long, val boot: Int, val offsetMs: Long)

    const val BACK_MS = 10L * 60_000

    // On the anchor's boot with elapsed time moving forward, counts from the server stamp;
    // otherwise trusts the corrected wall clock unless it lies more than BACK_MS before the stamp.
    fun now(anchor: Anchor?, wallMs: Long, elapsedMs: Long, boot: Int): Long? {
        if (anchor == null) return null
        // A negative boot count never matches, and elapsed time below the anchor falls back to the
        // wall clock.
        if (boot == anchor.boot && boot >= 0 && elapsedMs >= anchor.elapsedMs)
            return anchor.serverMs + (elapsedMs - anchor.elapsedMs)
        val local = wallMs + anchor.offsetMs
        return local.takeIf { it >= anchor.serverMs - BACK_MS }
    }

    /**
     * Expiry is in seconds and trusted time in milliseconds; no trusted time means no good lease.
     */
    fun leaseGood(expSeconds: Long, trustedMs: Long?): Boolean =
        trustedMs != null && expSeconds * 1000 > trustedMs
}
