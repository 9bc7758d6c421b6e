// Stand-in for Glance's run-callback action: a tap runs the callback in the widget's receiver.
package androidx.glance.appwidget.action

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.Action
import androidx.glance.action.ActionParameters

interface ActionCallback {
    suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters)
}

class RunCallbackAction(val callbackClass: Class<out ActionCallback>) : Action

inline fun <reified T : ActionCallback> actionRunCallback(): Action = RunCallbackAction(T::class.java)
