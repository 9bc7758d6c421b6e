package dev.steiner.local_budget.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * Widget channel between Dart and the home-screen widgets. Dart hands over the state JSON
 * ("update") and pins an envelope ("pinEnvelope"); widget taps reach Dart as "openRoute".
 */
class WidgetBridge(private val context: Context, messenger: BinaryMessenger) {
    private val channel = MethodChannel(messenger, CHANNEL)

    init {
        channel.setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    "update" -> {
                        val state = call.argument<String>("state")
                        if (state == null) {
                            result.error("bad_args", "state required", null)
                        } else {
                            writeState(state)
                            refresh()
                            result.success(null)
                        }
                    }
                    "pinEnvelope" -> {
                        // The tap that leads here carries no widget id, so every envelope widget
                        // takes the pin.
                        val name = call.argument<String>("name")
                        AppWidgetManager.getInstance(context)
                            .getAppWidgetIds(ComponentName(context, EnvelopeWidgetReceiver::class.java))
                            .forEach { WidgetPrefs.setPin(context, it, name) }
                        refresh()
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                result.error("widget", e.message, null)
            }
        }
        WidgetRoutes.takePending()?.let(::pushRoute)
    }

    fun pushRoute(route: String) = channel.invokeMethod("openRoute", route)

    /** Atomic rename, so a widget never reads a half-written state. */
    private fun writeState(state: String) {
        val file = WidgetState.file(context)
        val tmp = File(file.parentFile!!.apply { mkdirs() }, "state.tmp")
        tmp.writeText(state)
        check(tmp.renameTo(file)) { "cannot write ${file.path}" }
    }

    private fun refresh() = runBlocking { WidgetUpdater.refreshAll(context) }

    companion object {
        const val CHANNEL = "localbudget/widget"
    }
}
