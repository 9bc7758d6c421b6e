/*
 * QuickScanWidget attaches this callback to its whole card, so tapping "Scan one" leads to
 * capture.
 */
package dev.steiner.local_budget.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

/** Opens the app on the capture route. */
class OpenCaptureAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        // The glanceId and parameters are ignored, so every instance opens the same route.
        WidgetRoutes.launch(context, "capture")
    }
}
