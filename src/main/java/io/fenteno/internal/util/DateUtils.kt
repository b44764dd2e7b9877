/*
 * Produces, parses and compares the timestamps used across the SDK, with a UTC ISO 8601 string at
 * second precision as the shared text form. toEpoch turns such strings into epoch milliseconds,
 * and the timestamp, tolerance and drift helpers build on it. fentenoDateFormat builds a new GMT
 * formatter on each call, so callers never share one SimpleDateFormat instance.
 */
package io.fenteno.internal.util

import android.os.Build

import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.abs

internal fun getCurrentDate(): String {
    // On API 26 and up the java.time formatter is used; older devices fall back to
    // fentenoDateFormat, which writes the same instant in GMT.
    return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val currentDate = Instant.now()
        val formatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(
                ZoneOffset.UTC
            )
        formatter.format(currentDate)
    } else {
        Date().toISO8601()
    }
}

internal fun getCurrentDateWithTolerance(currentDate: String, timeDrift: Long): String? {
    return getCurrentTimestampWithTolerance(currentDate, timeDrift)?.let { Date(it).toISO8601() }
}

/**
 * Falls back to the device clock when no date is given or it cannot be parsed, so the result is
 * never null.
 */
internal fun getCurrentTimestamp(currentDate: String? = null): Long {
    if(currentDate != null) {
        val currentEpoch = currentDate.toEpoch()
        if(currentEpoch != null) {
            return currentEpoch
        }
    }
    return System.currentTimeMillis()
}

/**
 * Shifts a parsed time by a drift in milliseconds, e.g. epoch 1000 with drift -200 gives 800.
 * Unparseable input gives null rather than the device time.
 */
internal fun getCurrentTimestampWithTolerance(currentDate: String, timeDrift: Long): Long? {
    val currentEpoch = currentDate.toEpoch()
    if(currentEpoch != null) {
        return currentEpoch + timeDrift
    }
    return null
}

/**
 * Returns the receiver's time minus localDate's time in milliseconds, but only when its size
 * exceeds tolerance. With 10000 against 4000 and tolerance 5000, the drift 6000 is returned. A
 * tolerance of 7000, a null tolerance, or a null or unparseable date gives 0.
 */
internal fun String?.getTimeDrift(localDate: String?, tolerance: Long?): Long {
    if(this != null && localDate != null) {
        val currentEpoch = this.toEpoch()
        val localEpoch = localDate.toEpoch()
        if(currentEpoch != null && localEpoch != null) {
            val drift = currentEpoch - localEpoch
            if(tolerance != null && abs(drift) > tolerance) {
                return drift
            }
        }
    }
    return 0L
}

/**
 * Division truncates before the absolute value, so 1500 ms ago gives 1, and a future timestamp
 * counts the same as a past one.
 */
internal fun Long.intervalInSecondsSinceNow(): Long {
    val nowInMillis = getCurrentTimestamp()
    return abs((nowInMillis - this)/1000L)
}

/**
 * Checks if two dates fall on the same calendar day.
 */
internal fun Date.isSameDay( other: Date): Boolean {
    // Both calendars use the device's default time zone, so two instants can share a day here yet
    // fall on different days in UTC.
    val calendar1 = Calendar.getInstance().apply {
        time = this@isSameDay
    }
    val calendar2 = Calendar.getInstance().apply {
        time = other
    }
    return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
            calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR)
}

/**
 * Checks if a date is yesterday.
 */
internal fun Date.isYesterday(): Boolean {
    val calendar1 = Calendar.getInstance()
    val calendar2 = Calendar.getInstance().apply {
        time = this@isYesterday
    }
    // Comparing year and day of year after add handles the year rollover: on the first day of a
    // year, yesterday is day 365 or 366 of the previous year.
    calendar1.time = Date()
    calendar1.add(Calendar.DAY_OF_YEAR, -1) // Subtract one day from the date

    return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
            calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR)
}

internal fun fentenoDateFormat(): SimpleDateFormat {
    // The X letter writes a zero offset as Z, so in GMT the output matches the java.time pattern
    // in getCurrentDate.
    val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US)
    df.timeZone = TimeZone.getTimeZone("GMT")
    return df
}

internal fun String.toDate(): Date? {
    return try {
        fentenoDateFormat().parse(this)
    } catch (e: Exception)  {
        null
    }
}

/**
 * Any parse failure is caught and reported as null, which getCurrentTimestamp treats as no date
 * given.
 */
internal fun String.toEpoch(): Long? {
    return try {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Instant.parse(this).toEpochMilli()
        } else {
            fentenoDateFormat().parse(this)?.time
        }
    } catch (ignored: Exception) {
        null
    }
}

/**
 * Converts a date like "Tue, 01 Jan 2030 10:00:00 GMT" into fentenoDateFormat. Unparseable
 * input gives null.
 */
internal fun String.toFormattedDate(): String? {
    return try {
        // Locale.US keeps English day and month names parseable whatever the device locale is.
        val df = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
        df.timeZone = TimeZone.getTimeZone("GMT")
        val date = df.parse(this)
        date?.let {
            fentenoDateFormat().format(date)
        }
    } catch (e: Exception)  {
        null
    }
}

internal fun Date.toISO8601(): String {
    return try {
        fentenoDateFormat().format(this)
    } catch (e: Exception)  {
        ""
    }
}

/**
 * Object form of the date helpers above, for the callers that name them through `DateUtils`.
 */
internal object DateUtils {
    fun toDate(value: String): Date? = value.toDate()

    fun toISO8601(date: Date): String = date.toISO8601()

    fun getCurrentDate(): String = io.fenteno.internal.util.getCurrentDate()
}
