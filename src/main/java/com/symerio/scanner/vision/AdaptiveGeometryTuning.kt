package com.symerio.scanner.vision

/** Quotes [value] as a JSON string literal, escaping backslashes, quotes and control whitespace. */
internal fun jsonString(value: String): String {
    val builder = StringBuilder("\"")
    // Only the five characters below are escaped. Every other character is appended unchanged.
    for (c in value) {
        when (c) {
            '\\' -> builder.append("\\\\")
            '"' -> builder.append("\\\"")
            '\n' -> builder.append("\\n")
            '\r' -> builder.append("\\r")
            '\t' -> builder.append("\\t")
            else -> builder.append(c)
        }
    }
    return builder.append('"').toString()
}
