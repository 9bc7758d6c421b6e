// Stand-in for Glance's ColorProvider: one fixed colour.
package androidx.glance.unit

import androidx.compose.ui.graphics.Color

class ColorProvider(val color: Color)
