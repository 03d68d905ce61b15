/*
 * Parses JSON text by recursive descent. parse creates one Reader whose cursor `at` is moved
 * forward by every reading method. value looks at the next character and hands off to obj, list,
 * string, word or number, and obj and list call value back with the depth raised by one. Each
 * method consumes exactly what it reads and leaves `at` just past it, so the caller checks the
 * next separator itself. After the top value, parse skips whitespace and requires the cursor to
 * sit at the end of the text.
 */
package com.renledor.textwing

/** A strict JSON reader: objects become maps that keep their key order, arrays
 *  become lists, and numbers become a `Long` or a `Double`.
 *  Nesting 32 levels deep or more, trailing text and malformed input are
 *  rejected with an [IllegalArgumentException]. */
object Json {

    /**
     * An array or scalar parses fine here and is then refused. The cast to a map with String keys
     * is unchecked; it holds because Reader.obj only builds String keys.
     */
    fun obj(text: String): Map<String, Any?> =
        parse(text) as? Map<String, Any?> ?: throw IllegalArgumentException("not an object")

    fun parse(text: String): Any? {
        val reader = Reader(text)
        val value = reader.value(0)
        reader.space()
        // Trailing whitespace passes because space ran first. For "1 2" the cursor stops at the 2,
        // so this throws.
        if (reader.at != text.length) throw IllegalArgumentException("trailing text")
        return value
    }

    private class Reader(val s: String) {
        var at = 0

        fun space() {
            while (at < s.length && s[at] in " \t\r\n") at++
        }

        fun next(): Char {
            if (at >= s.length) throw IllegalArgumentException("short JSON")
            return s[at++]
        }

        fun value(depth: Int): Any? {
            // The top value is at depth 0 and each member or element is one deeper, so a value
            // reached at depth 32 is rejected before any of its text is read.
            if (depth >= 32) throw IllegalArgumentException("too deep")
            space()
            if (at >= s.length) throw IllegalArgumentException("short JSON")
            return when (s[at]) {
                '{' -> { at++; obj(depth) }
                '[' -> { at++; list(depth) }
                '"' -> { at++; string() }
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> if (s[at] == '-' || s[at].isDigit()) number()
                        else throw IllegalArgumentException("bad JSON")
            }
        }

        fun word(w: String, v: Any?): Any? {
            if (!s.startsWith(w, at)) throw IllegalArgumentException("bad JSON")
            at += w.length
            return v
        }

        /**
         * A repeated key keeps its first position in the LinkedHashMap but takes the later value.
         * A comma just before the closing brace fails with "bad key".
         */
        fun obj(depth: Int): Map<String, Any?> {
            val out = LinkedHashMap<String, Any?>()
            space()
            if (at < s.length && s[at] == '}') { at++; return out }
            while (true) {
                space()
                if (next() != '"') throw IllegalArgumentException("bad key")
                val key = string()
                space()
                if (next() != ':') throw IllegalArgumentException("bad JSON")
                out[key] = value(depth + 1)
                space()
                when (next()) {
                    ',' -> continue
                    '}' -> return out
                    else -> throw IllegalArgumentException("bad JSON")
                }
            }
        }

        /**
         * A comma just before the closing bracket makes value meet that bracket and throw "bad
         * JSON".
         */
        fun list(depth: Int): List<Any?> {
            val out = ArrayList<Any?>()
            space()
            if (at < s.length && s[at] == ']') { at++; return out }
            while (true) {
                out.add(value(depth + 1))
                space()
                when (next()) {
                    ',' -> continue
                    ']' -> return out
                    else -> throw IllegalArgumentException("bad JSON")
                }
            }
        }

        fun string(): String {
            val out = StringBuilder()
            while (true) {
                when (val c = next()) {
                    '"' -> return out.toString()
                    '\\' -> when (val e = next()) {
                        '"', '\\', '/' -> out.append(e)
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000C')
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        'u' -> {
                            if (at + 4 > s.length) throw IllegalArgumentException("short escape")
                            out.append(s.substring(at, at + 4).toInt(16).toChar())
                            at += 4
                        }
                        else -> throw IllegalArgumentException("bad escape")
                    }
                    else -> {
                        // RFC 8259: no raw control character in a string.
                        if (c.code < 0x20) throw IllegalArgumentException("control character in a string")
                        out.append(c)
                    }
                }
            }
        }

        fun number(): Number {
            val start = at
            if (s[at] == '-') at++
            while (at < s.length && (s[at].isDigit() || s[at] in ".eE+-")) at++
            val text = s.substring(start, at)
            // A fraction or an exponent makes a Double; anything else is a Long,
            // or a Double when it does not fit in one.
            if (text.any { it in ".eE" }) return text.toDouble()
            return text.toLongOrNull() ?: text.toDouble()
        }
    }
}
