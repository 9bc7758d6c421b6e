@file:JvmName("WidgetStateKt")

package dev.steiner.local_budget.widget

import java.time.YearMonth

/** The device's current "yyyy-MM" — the month a snapshot must be for to be current. */
fun currentYearMonth(): String = YearMonth.now().toString()

/**
 * Whether a snapshot is for the CURRENT local month, so a last-month snapshot isn't shown as
 * this month's data after rollover.
 */
fun WidgetSnapshot.freshThisMonth(): Boolean = yearMonth == currentYearMonth()
