package dev.steiner.local_budget.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/**
 * Hooks EnvelopeWidget into the system's app-widget broadcasts for this provider.
 */
class EnvelopeWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = EnvelopeWidget()
}
