// Stand-in for Glance's actions (androidx.glance.action).
package androidx.glance.action

import androidx.glance.GlanceModifier

interface Action

class ActionParameters

fun GlanceModifier.clickable(onClick: Action) = GlanceModifier(background, onClick)
