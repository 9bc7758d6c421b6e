// Stand-in for Glance's app widgets (androidx.glance.appwidget). A widget's content is composed
// into lines and handed to AppWidgetManager as RemoteViews: one TextView holding the lines, their
// colours as spans, the card's background, and a click that broadcasts to the widget's receiver,
// which runs the tapped widget's ActionCallback.
package androidx.glance.appwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.RemoteViews
import androidx.compose.ui.graphics.toArgb
import androidx.glance.Composition
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.action.RunCallbackAction
import kotlinx.coroutines.runBlocking

data class AppWidgetId(val appWidgetId: Int) : GlanceId

abstract class GlanceAppWidget {
    internal var composed: Composition? = null

    abstract suspend fun provideGlance(context: Context, id: GlanceId)

    /** Composes the placed widget [appWidgetId] of [receiver] again and hands it to AppWidgetManager. */
    internal suspend fun update(context: Context, appWidgetId: Int, receiver: ComponentName) {
        composed = null
        provideGlance(context, AppWidgetId(appWidgetId))
        val content = composed ?: return
        val text = SpannableStringBuilder()
        content.lines.forEachIndexed { index, (line, color) ->
            if (index > 0) text.append('\n')
            val start = text.length
            text.append(line)
            color?.let { text.setSpan(ForegroundColorSpan(it.color.toArgb()), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        }
        val views = RemoteViews(context.packageName, android.R.layout.simple_list_item_1)
        views.setTextViewText(android.R.id.text1, text)
        content.modifier.background?.let { views.setInt(android.R.id.text1, "setBackgroundColor", it.toArgb()) }
        (content.modifier.onClick as? RunCallbackAction)?.let { action ->
            val tap = Intent(ACTION_RUN_CALLBACK).setComponent(receiver)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .putExtra(EXTRA_CALLBACK, action.callbackClass.name)
            views.setOnClickPendingIntent(
                android.R.id.text1,
                PendingIntent.getBroadcast(context, appWidgetId, tap, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
            )
        }
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)
    }
}

/** Composes [content] as this widget's content. */
suspend fun GlanceAppWidget.provideContent(content: () -> Unit) {
    val composition = Composition()
    Composition.current = composition
    try {
        content()
    } finally {
        Composition.current = null
    }
    // This returns once content has run a single time, whereas Glance's provideContent never
    // returns and keeps recomposing until its session ends.
    composed = composition
}

/** Updates every placed widget of this class, found through the app's widget receivers. */
suspend fun GlanceAppWidget.updateAll(context: Context) {
    val manager = AppWidgetManager.getInstance(context)
    val receivers = context.packageManager.queryBroadcastReceivers(
        Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.packageName), 0,
    )
    receivers.map { it.activityInfo.name }
        .filter { (Class.forName(it).getDeclaredConstructor().newInstance() as? GlanceAppWidgetReceiver)?.glanceAppWidget?.javaClass == javaClass }
        .map { ComponentName(context.packageName, it) }
        .forEach { receiver -> manager.getAppWidgetIds(receiver).forEach { update(context, it, receiver) } }
}

abstract class GlanceAppWidgetReceiver : AppWidgetProvider() {
    abstract val glanceAppWidget: GlanceAppWidget

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val receiver = ComponentName(context, javaClass)
        // Here the updates run synchronously on the receiver's thread through runBlocking, whereas
        // Glance's receiver moves them to a coroutine with goAsync.
        runBlocking { appWidgetIds.forEach { glanceAppWidget.update(context, it, receiver) } }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_RUN_CALLBACK) return super.onReceive(context, intent)
        val callback = Class.forName(intent.getStringExtra(EXTRA_CALLBACK)!!).getDeclaredConstructor().newInstance() as ActionCallback
        val id = AppWidgetId(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        // The callback always gets empty ActionParameters here, whereas Glance passes on the
        // parameters given to actionRunCallback.
        runBlocking { callback.onAction(context, id, ActionParameters()) }
    }
}

private const val ACTION_RUN_CALLBACK = "androidx.glance.appwidget.action.RUN_CALLBACK"
private const val EXTRA_CALLBACK = "androidx.glance.appwidget.extra.CALLBACK"
