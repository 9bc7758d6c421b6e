package dev.steiner.local_budget.widget

/** One budget line in the month's [WidgetSnapshot]. */
data class Envelope(val name: String, val remainingMinor: Long)
