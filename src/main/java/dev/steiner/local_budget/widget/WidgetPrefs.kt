package dev.steiner.local_budget.widget

import android.content.Context

/** Per-widget settings: the envelope that an envelope widget is pinned to. */
object WidgetPrefs {
    private const val FILE = "widget_prefs"

    fun pinName(context: Context, appWidgetId: Int): String? =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString("pin_$appWidgetId", null)

    /** Pins [name] on the widget [appWidgetId]; null clears the pin. */
    fun setPin(context: Context, appWidgetId: Int, name: String?) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString("pin_$appWidgetId", name).apply()
    }
}
