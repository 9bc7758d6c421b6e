// Stand-in for Glance's Column: its modifier becomes the card's, its content is composed in order.
package androidx.glance.layout

import androidx.glance.Composition
import androidx.glance.GlanceModifier

fun Column(modifier: GlanceModifier = GlanceModifier, content: () -> Unit) {
    Composition.current?.modifier = modifier
    content()
}
