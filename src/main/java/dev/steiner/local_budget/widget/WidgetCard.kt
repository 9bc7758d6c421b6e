package dev.steiner.local_budget.widget

import androidx.compose.ui.graphics.Color
import androidx.glance.GlanceModifier
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.background
import androidx.glance.layout.Column
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

/** The dark card every widget draws on; tapping anywhere runs [onClick]. */
fun WidgetCard(onClick: Action, content: () -> Unit) {
    Column(modifier = GlanceModifier.background(Color(WidgetUi.InkDark)).clickable(onClick)) {
        content()
    }
}

fun Title(text: String) = Text(text, style = TextStyle(color = WidgetUi.TextMuted))

/** The card's main figure; [trouble] turns it to the over-budget colour. */
fun Headline(text: String, trouble: Boolean = false) =
    Text(text, style = TextStyle(color = if (trouble) WidgetUi.TextOver else WidgetUi.TextPrimary))

fun SubNote(text: String) = Text(text, style = TextStyle(color = WidgetUi.TextMuted))

/** Shown while there is no current state: the app writes it when it is opened. */
fun EmptyBody() {
    Title("Local Budget")
    SubNote("Open the app to see this month")
}
