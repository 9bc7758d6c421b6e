/*
 * SpendWidget attaches this callback to its card, so tapping the monthly spent total leads to
 * Reports.
 */
package dev.steiner.local_budget.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

/** Opens the app on Reports. */
class OpenReportsAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        // The route is fixed and does not depend on which widget instance was tapped.
        WidgetRoutes.launch(context, "reports")
    }
}
