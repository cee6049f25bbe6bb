package com.symerio.scanner.vision

/** Quotes [value] as a JSON string literal, escaping backslashes, quotes and control characters. */
internal fun jsonString(value: String): String {
    val builder = StringBuilder("\"")
    // Other control characters become \u escapes. Every other character is appended unchanged.
    for (c in value) {
        when (c) {
            '\\' -> builder.append("\\\\")
            '"' -> builder.append("\\\"")
            '\n' -> builder.append("\\n")
            '\r' -> builder.append("\\r")
            '\t' -> builder.append("\\t")
            in '\u0000'..'\u001f' -> builder.append("\\u%04x".format(c.code))
            else -> builder.append(c)
        }
    }
    return builder.append('"').toString()
}
