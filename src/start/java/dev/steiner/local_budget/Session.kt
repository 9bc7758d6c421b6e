package dev.steiner.local_budget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import dev.steiner.local_budget.widget.EnvelopeWidgetReceiver
import dev.steiner.local_budget.widget.QuickScanWidgetReceiver
import dev.steiner.local_budget.widget.SpendWidgetReceiver
import host.MediaStoreProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An answer to a call: "ok", "error <code>" or "notImplemented", with the value or message. */
data class Answer(val kind: String, val value: Any?)

/**
 * MainActivity started under Robolectric as the launcher starts it, with the host's stand-ins,
 * and the parts of the Dart side and of the phone user, for the start runner and the tests.
 */
class Session(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) {
    val app = RuntimeEnvironment.getApplication()!!
    /** What the app sent to the Dart side, in order: channel and call. */
    val toDart = ArrayList<Pair<String, MethodCall>>()
    val placed = ArrayList<Int>()
    private val controller = run {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()
    }
    val activity: MainActivity get() = controller.get()
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    private var pendingPick: Reply? = null
    private var lastDateAdded = 0L

    init {
        messenger.listen { channel, call -> toDart += channel to call }
    }

    private class Reply : MethodChannel.Result {
        @Volatile var answer: Answer? = null
        override fun success(result: Any?) { answer = Answer("ok", result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = Answer("error $errorCode", errorMessage) }
        override fun notImplemented() { answer = Answer("notImplemented", null) }
    }

    /** Calls [method] on [channel] as Dart does; null while the document picker waits for [pick]. */
    fun call(channel: String, method: String, args: Map<String, Any?>? = null): Answer? {
        val reply = Reply()
        messenger.callFromDart(channel, MethodCall(method, args), reply)
        val deadline = System.currentTimeMillis() + 30_000
        while (reply.answer == null && System.currentTimeMillis() < deadline) {
            if (shadowOf(activity).peekNextStartedActivityForResult() != null) {
                pendingPick = reply
                return null
            }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return reply.answer
    }

    /** Answers the open picker with [file], or cancels it; gives the pick's answer, null if none is open. */
    fun pick(file: File?): Answer? {
        val request = shadowOf(activity).nextStartedActivityForResult ?: return null
        val data = file?.let { Intent().setData(addMedia(it.name, it.absolutePath, "Download/")) }
        shadowOf(activity).receiveResult(request.intent, if (data != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        return pendingPick.also { pendingPick = null }?.answer
    }

    fun screenshot(file: File) = addMedia(file.name, file.absolutePath, "Pictures/Screenshots/")

    /** Adds a row to the media store, newer than every row before it. */
    fun addMedia(name: String, path: String?, relativePath: String): Uri {
        lastDateAdded = maxOf(System.currentTimeMillis() / 1000, lastDateAdded + 1)
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DATA, path)
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            put(MediaStore.MediaColumns.DATE_ADDED, lastDateAdded)
        }
        return app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
    }

    /** Places a widget of [kind] (spend, envelope, quickscan) on the home screen; gives its id. */
    fun place(kind: String): Int {
        val receiver = when (kind) {
            "spend" -> SpendWidgetReceiver::class.java
            "envelope" -> EnvelopeWidgetReceiver::class.java
            "quickscan" -> QuickScanWidgetReceiver::class.java
            else -> throw IllegalArgumentException("no widget $kind")
        }
        return widgets.createWidget(receiver, android.R.layout.simple_list_item_1).also { placed += it }
    }

    /** What widget [id] shows: its lines, each with its text colour. */
    fun shows(id: Int): List<Pair<String, Int?>> {
        val text = (widgets.getViewFor(id) as TextView).text
        var start = 0
        return text.split('\n').map { line ->
            val span = (text as? Spanned)?.getSpans(start, start + line.length, ForegroundColorSpan::class.java)?.firstOrNull()
            start += line.length + 1
            line to span?.foregroundColor
        }
    }

    /** Taps widget [id]; the app it opens gets the intent, as a new intent while it runs. */
    fun tap(id: Int) {
        widgets.getViewFor(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        generateSequence { shadowOf(app).nextStartedActivity }
            .filter { it.component?.className == MainActivity::class.java.name }
            .forEach { controller.newIntent(it) }
    }
}
