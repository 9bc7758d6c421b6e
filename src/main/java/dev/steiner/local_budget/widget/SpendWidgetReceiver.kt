/*
 * Receives the system's app-widget broadcasts and lets Glance render SpendWidget for them.
 */
package dev.steiner.local_budget.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class SpendWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = SpendWidget()
}
