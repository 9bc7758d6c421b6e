/*
 * Glance click callback that EnvelopeWidget attaches to its card; any tap hands the "budgets"
 * route to WidgetRoutes.launch.
 */
package dev.steiner.local_budget.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

class OpenBudgetsAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        WidgetRoutes.launch(context, "budgets")
    }
}
