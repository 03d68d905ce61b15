package com.renledor.textwing

/** The requested byte range, resolved against the answer size. `Whole` covers a missing header,
    a unit other than bytes, and several ranges; `Bad` covers a malformed header and one with no
    satisfiable range. */
sealed class ByteRange {
    data object Whole : ByteRange()
    data object Bad : ByteRange()
    data class Part(val first: Long, val last: Long, val fromEnd: Boolean = false) : ByteRange() {
        /**
         * Both ends are inclusive, so 0..499 gives 500.
         */
        val length get() = last - first + 1
    }

    companion object {
        // Returned by number() for an empty position.
        private const val NOTHING = -1L
        // Returned by number() for anything that is not plain digits.
        private const val NOT_A_NUMBER = -2L

        // Trims spaces and tabs only.
        private fun trimmed(s: String): String = s.trim(' ', '\t')

        // Parses a position of digits only, clamping at Long.MAX_VALUE.
        private fun number(s: String): Long {
            val f = trimmed(s)
            if (f.isEmpty()) return NOTHING
            var n = 0L
            for (i in f.indices) {
                val b = f[i].code - '0'.code
                if (b !in 0..9) return NOT_A_NUMBER
                // The limit is checked before multiplying, so a long run of digits clamps instead
                // of wrapping.
                n = if (n > (Long.MAX_VALUE - b) / 10) Long.MAX_VALUE else n * 10 + b
            }
            return n
        }

        fun parse(header: String?, size: Long): ByteRange {
            val h = trimmed(header ?: return Whole)
            if (h.isEmpty()) return Whole
            // Without '=' the unit is empty and the header is Bad.
            val unit = trimmed(h.substring(0, h.indexOf('=').coerceAtLeast(0)))
            if (unit.isEmpty()) return Bad
            // Units compare case-insensitively; any other unit is ignored.
            if (!unit.equals("bytes", ignoreCase = true)) return Whole
            var out: Part? = null
            var parts = 0
            h.substring(h.indexOf('=') + 1).split(',').forEach { tok ->
                val t = trimmed(tok)
                if (t.isEmpty()) return@forEach
                // One item without a dash makes the whole header Bad.
                val dash = t.indexOf('-').also { if (it < 0) return Bad }
                val first = number(t.substring(0, dash))
                val last = number(t.substring(dash + 1))
                if (first == NOT_A_NUMBER || last == NOT_A_NUMBER) return Bad
                if (first == NOTHING && last == NOTHING) return Bad
                if (first != NOTHING && last != NOTHING && last < first) return Bad
                parts++
                val part = when {
                    // Suffix form: size 1000 with "-200" gives 800..999; a suffix past the size
                    // gives everything, and "-0" or an empty answer gives nothing.
                    first == NOTHING ->
                        if (last > 0 && size > 0) Part((size - last).coerceAtLeast(0), size - 1, fromEnd = true) else null
                    // A start at or past the end cannot be served.
                    first >= size -> null
                    last == NOTHING -> Part(first, size - 1)
                    else -> Part(first, last.coerceAtMost(size - 1))
                }
                // Keeps the first satisfiable item; unsatisfiable items before it are passed over.
                if (out == null) out = part
            }
            // With no satisfiable item the header is Bad, even when it lists several ranges.
            val found = out ?: return Bad
            // Several ranges are served whole.
            return if (parts > 1) Whole else found
        }

        /** The length to announce: the size capped at Int.MAX_VALUE, or 0 when the range
            cannot be served. */
        fun announced(range: ByteRange, size: Long): Int {
            val s = size.coerceAtMost(Int.MAX_VALUE.toLong())
            // A suffix part is always announced at the capped size; another part needs its start
            // below that size.
            return when (range) {
                is Part -> if (range.fromEnd || range.first < s) s.toInt() else 0
                Whole -> s.toInt()
                Bad -> 0
            }
        }
    }
}
