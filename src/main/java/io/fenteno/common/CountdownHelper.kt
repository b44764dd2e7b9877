package io.fenteno.common

import java.util.Date

/**
 * A null string yields false; otherwise true when any countdown tag value appears as a substring.
 */
internal fun String?.containsCountdownTag(): Boolean =
    this?.let { text -> CountdownHelper.CountdownTag.entries.any { text.contains(it.value) } } == true

/**
 * Countdowns shown by labels: the tags a text may hold, and the end date of a countdown given in
 * seconds.
 */
internal object CountdownHelper {

    /**
     * Tags replaced by the time left; each tag string is identical to its constant name, as for
     * plan tags.
     */
    enum class CountdownTag(val value: String) {
        COUNTDOWN_DAYS("COUNTDOWN_DAYS"),
        COUNTDOWN_HOURS("COUNTDOWN_HOURS"),
        COUNTDOWN_MINUTES("COUNTDOWN_MINUTES"),
        COUNTDOWN_SECONDS("COUNTDOWN_SECONDS"),
    }

    /**
     * The date [seconds] from now.
     */
    fun getEndDate(seconds: Long): Date = Date(System.currentTimeMillis() + seconds * 1000L)
}
