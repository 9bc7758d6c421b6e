// Stand-in for Flutter's BinaryMessenger. It carries method calls both ways without a codec: a
// call from the Dart side reaches the handler that the app set on that channel, and a call from
// the app reaches the Dart side, kept until the Dart side listens, as the engine's buffers do.
// Like the engine, it takes a reply only on the main thread and throws on any other.
package io.flutter.plugin.common

import android.os.Looper

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val buffered = ArrayList<Pair<String, MethodCall>>()
    private var dart: ((String, MethodCall) -> Unit)? = null

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    internal fun toDart(channel: String, call: MethodCall) {
        dart?.invoke(channel, call) ?: buffered.add(channel to call)
    }

    /** The Dart side calls [call] on [channel]; with no handler there, it is not implemented. */
    fun callFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val reply = OnMainThread(result)
        handlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
    }

    private class OnMainThread(private val reply: MethodChannel.Result) : MethodChannel.Result {
        private fun onMain() = check(Looper.myLooper() == Looper.getMainLooper()) {
            "a reply must be sent on the main thread, not on ${Thread.currentThread().name}"
        }
        override fun success(result: Any?) { onMain(); reply.success(result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            onMain(); reply.error(errorCode, errorMessage, errorDetails)
        }
        override fun notImplemented() { onMain(); reply.notImplemented() }
    }

    /** The Dart side starts listening: what the app sent before is handed on first. */
    fun listen(listener: (String, MethodCall) -> Unit) {
        dart = listener
        buffered.forEach { (channel, call) -> listener(channel, call) }
        buffered.clear()
    }
}
