// Stand-in for Glance's Text: adds a line, in its style's colour, to the composition.
package androidx.glance.text

import androidx.glance.Composition
import androidx.glance.unit.ColorProvider

class TextStyle(val color: ColorProvider? = null)

fun Text(text: String, style: TextStyle? = null) {
    Composition.current?.lines?.add(text to style?.color)
}
