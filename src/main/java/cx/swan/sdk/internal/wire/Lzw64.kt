package cx.swan.sdk.internal.wire

import java.nio.charset.StandardCharsets

/**
 * LZW64: LZW over the UTF-8 bytes of the input, with every code written as
 * exactly three base64 characters (18 bits per code).
 *
 * Fixed-width output needs no width-growth state, so encoder and decoder only
 * have to agree on the dictionary, which is reset once it reaches [DICT_RESET].
 */
internal object Lzw64 {

    /** Standard base64 URL-safe alphabet (no padding). */
    const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

    /**
     * Clearing when nextCode reaches this value keeps every code at or below 262142, which fits 18
     * bits.
     */
    private const val DICT_RESET = 262_143  // 2^18 - 1

    private val ALPHABET_INDEX: IntArray = IntArray(128) { -1 }.also { arr ->
        for (i in ALPHABET.indices) arr[ALPHABET[i].code] = i
    }

    /** UTF-8 → LZW codes → three base64 chars per code. */
    fun encode(input: String?): String? {
        if (input.isNullOrEmpty()) return input
        val bytes = input.toByteArray(StandardCharsets.UTF_8)

        // Dictionary: byte-string -> code.
        val dict = HashMap<String, Int>()
        var nextCode = 256
        var w = byteToString(bytes[0])
        val out = StringBuilder(bytes.size * 4)

        for (i in 1 until bytes.size) {
            val c = byteToString(bytes[i])
            val wc = w + c
            if (dict.containsKey(wc)) {
                w = wc
            } else {
                dict[wc] = nextCode++
                emit(out, w, dict)
                w = c
                if (nextCode == DICT_RESET) {
                    dict.clear()
                    nextCode = 256
                }
            }
        }
        emit(out, w, dict)
        return out.toString()
    }

    fun decode(input: String?): String? {
        if (input.isNullOrEmpty()) return input
        require(input.length % 3 == 0) { "LZW64 input length must be a multiple of 3 (got ${input.length})" }

        val dict = HashMap<Int, String>()
        var nextCode = 256

        // The first code always stands for a single byte.
        var prev = byteToString(readTriple(input, 0).toByte())
        val out = StringBuilder(prev)

        for (pos in 3 until input.length step 3) {
            val code = readTriple(input, pos)
            // A code not yet in the dictionary can only be the one the encoder added on the same
            // step it emitted it, so its entry is prev plus prev's first byte.
            val entry: String = when {
                code < 256 -> byteToString(code.toByte())
                dict.containsKey(code) -> dict.getValue(code)
                else -> prev + prev[0]
            }
            out.append(entry)
            // This mirrors the encoder's dict[wc] one code later, so both sides assign codes in
            // the same order.
            dict[nextCode++] = prev + entry[0]
            prev = entry
            if (nextCode == DICT_RESET) {
                dict.clear()
                nextCode = 256
            }
        }

        val raw = ByteArray(out.length)
        // Each char holds one byte in 0..255, so this recovers the UTF-8 bytes exactly.
        for (i in raw.indices) raw[i] = out[i].code.toByte()
        return String(raw, StandardCharsets.UTF_8)
    }

    private fun emit(out: StringBuilder, word: String, dict: Map<String, Int>) {
        // A single byte is its own code; the mask maps negative bytes into 0..255, so 0xC3 gives
        // 195.
        val c = if (word.length > 1) dict.getValue(word) else word[0].code and 0xFF
        // Low six bits come first, so code 300 (44 + 4*64) is written "sEA".
        out.append(ALPHABET[c and 0x3F])
        out.append(ALPHABET[(c ushr 6) and 0x3F])
        out.append(ALPHABET[(c ushr 12) and 0x3F])
    }

    private fun readTriple(input: String, offset: Int): Int {
        val a = lookup(input[offset])
        val b = lookup(input[offset + 1])
        val c = lookup(input[offset + 2])
        return a or (b shl 6) or (c shl 12)
    }

    private fun lookup(ch: Char): Int {
        val code = ch.code
        // Chars at 128 or above would index past the table.
        if (code !in ALPHABET_INDEX.indices) throw IllegalArgumentException("Char '$ch' not in LZW64 alphabet")
        val idx = ALPHABET_INDEX[code]
        if (idx < 0) throw IllegalArgumentException("Char '$ch' not in LZW64 alphabet")
        return idx
    }

    private fun byteToString(b: Byte): String = Char(b.toInt() and 0xFF).let { String(charArrayOf(it)) }
}
