package dev.steiner.local_budget.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.provideContent

/** Spent this month. Renders "Spent this month" eyebrow, the amount (trouble tone when over
 *  budget), and, when a budget is set, "of {budget} budgeted".
 *  Tap opens Reports. */
class SpendWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // A snapshot from an earlier month is treated as missing, so the card shows EmptyBody.
        val state = WidgetState.read(context)?.takeIf { it.freshThisMonth() }
        provideContent {
            WidgetCard(onClick = actionRunCallback<OpenReportsAction>()) {
                if (state == null) {
                    EmptyBody()
                } else {
                    Title("Spent this month")
                    Headline(
                        WidgetUi.money(state.spentMinor, state.currency),
                        trouble = state.budgetLimitMinor > 0 && state.budgetSpentMinor > state.budgetLimitMinor,
                    )
                    if (state.budgetLimitMinor > 0) {
                        SubNote("of ${WidgetUi.money(state.budgetLimitMinor, state.currency)} budgeted")
                    }
                }
            }
        }
    }
}
