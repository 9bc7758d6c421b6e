package dev.steiner.local_budget.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.provideContent

/** Entry for receipt capture: "Scan one", tap opens the app on the capture route. */
class QuickScanWidget : GlanceAppWidget() {
    /**
     * Reads no WidgetState, so this card shows the same fixed text even when no snapshot exists or
     * it is stale.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            WidgetCard(onClick = actionRunCallback<OpenCaptureAction>()) {
                Title("Receipts")
                Headline("Scan one")
                SubNote("photo · gallery · file")
            }
        }
    }
}
