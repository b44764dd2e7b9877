package io.fenteno.views

import android.graphics.Color

/**
 * Moves the alpha byte of a "#RRGGBBAA" colour to the front ("#AARRGGBB"), the form Android
 * parses; any other string is returned unchanged.
 */
internal fun String.putAlphaHexInFront(): String =
    if (length == 9 && startsWith("#")) "#" + substring(7, 9) + substring(1, 7) else this

/**
 * The colour of a "#RRGGBB" or "#RRGGBBAA" string, or null when it cannot be parsed.
 */
internal fun String?.toColorOrNull(): Int? =
    this?.let { runCatching { Color.parseColor(it.trim().putAlphaHexInFront()) }.getOrNull() }
