package dev.steiner.local_budget.widget

/** The month's figures that Dart hands to the widgets, as [WidgetState.parse] reads them. */
data class WidgetSnapshot(
    val updatedAtMs: Long,
    val yearMonth: String,
    val currency: String,
    val spentMinor: Long,
    val budgetSpentMinor: Long,
    val budgetLimitMinor: Long,
    val envelopes: List<Envelope>,
)
