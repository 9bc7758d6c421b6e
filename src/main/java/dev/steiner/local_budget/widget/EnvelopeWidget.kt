package dev.steiner.local_budget.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.AppWidgetId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.provideContent

/** Remaining money in one envelope. Renders the pinned envelope, or else the one with the least
 *  remaining (tone=trouble when negative); tapping the card opens Budgets. */
class EnvelopeWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // A GlanceId that is not an AppWidgetId falls back to -1, so its pin is looked up under
        // -1.
        val appWidgetId = (id as? AppWidgetId)?.appWidgetId ?: -1
        // A snapshot that fails freshThisMonth is dropped, so the card shows EmptyBody instead of
        // last month's figures.
        val state = WidgetState.read(context)?.takeIf { it.freshThisMonth() }
        // A pin names the envelope this instance shows; absence (or a pin to a renamed/deleted
        // envelope) falls back to the envelope with the least remaining.
        val pin = state?.let { WidgetPrefs.pinName(context, appWidgetId) }
        // An empty envelope list also yields null here, which renders EmptyBody.
        val pinned = if (state == null) null else pin?.let { wanted ->
            state.envelopes.firstOrNull { it.name == wanted }
        } ?: state.envelopes.minByOrNull { it.remainingMinor }
        val currency = state?.currency.orEmpty()
        // The hint appears only when there is more than one envelope to choose from and none is
        // pinned.
        val hint = state?.let { it.envelopes.size > 1 && pin == null } ?: false

        provideContent {
            WidgetCard(onClick = actionRunCallback<OpenBudgetsAction>()) {
                if (pinned == null) {
                    EmptyBody()
                } else {
                    Title("“${pinned.name}” left")
                    Headline(
                        WidgetUi.money(pinned.remainingMinor, currency),
                        trouble = pinned.remainingMinor < 0,
                    )
                    if (hint) {
                        SubNote("tap to pin an envelope")
                    }
                }
            }
        }
    }
}
