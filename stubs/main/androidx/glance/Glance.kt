// Stand-in for Glance (androidx.glance): the widget id, the modifier, and the composition that the
// layout members below write into while a widget's content is composed.
package androidx.glance

import androidx.compose.ui.graphics.Color
import androidx.glance.action.Action
import androidx.glance.unit.ColorProvider

interface GlanceId

open class GlanceModifier internal constructor(
    internal val background: Color? = null,
    internal val onClick: Action? = null,
) {
    companion object : GlanceModifier()
}

fun GlanceModifier.background(color: Color) = GlanceModifier(color, onClick)

/** What a widget's content composed to: its lines with their colours, and the card's modifier. */
internal class Composition {
    val lines = ArrayList<Pair<String, ColorProvider?>>()
    var modifier: GlanceModifier = GlanceModifier

    companion object {
        var current: Composition? = null
    }
}
