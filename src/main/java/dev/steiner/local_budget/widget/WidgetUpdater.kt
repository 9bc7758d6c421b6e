package dev.steiner.local_budget.widget

import android.content.Context
import androidx.glance.appwidget.updateAll

/** Refreshes every placed instance of all three widgets. */
object WidgetUpdater {
    /**
     * Runs in order, so if one update throws, the later widgets stay stale.
     */
    suspend fun refreshAll(context: Context) {
        SpendWidget().updateAll(context)
        EnvelopeWidget().updateAll(context)
        QuickScanWidget().updateAll(context)
    }
}
