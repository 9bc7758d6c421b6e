/*
 * Receives the system's app-widget broadcasts and lets Glance render QuickScanWidget for them.
 */
package dev.steiner.local_budget.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class QuickScanWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = QuickScanWidget()
}
