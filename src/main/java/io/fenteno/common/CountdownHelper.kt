package io.fenteno.common

/**
 * A null string yields false; otherwise true when any countdown tag value appears as a substring.
 */
internal fun String?.containsCountdownTag(): Boolean =
    this?.let { text -> CountdownHelper.CountdownTag.entries.any { text.contains(it.value) } } == true
