// Stand-in for Flutter's method channels (io.flutter.plugin.common), which no registry here serves:
// only the members this project calls. No codec: arguments and replies pass as the Java objects that
// Flutter's standard codec would give (Integer, Double, Boolean, String, ByteArray, List, Map).
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)
}

/** Joins the Dart side to the channels' handlers, as the engine's messenger does. */
class BinaryMessenger {
    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * The Dart side's way in: hands the call to the channel's handler. With no handler the reply is
     * notImplemented; a handler that throws answers "error", as Flutter's channel does.
     */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        val handler = handlers[channel] ?: return reply.notImplemented()
        try {
            // Replies pass unencoded, so a value Flutter's standard codec rejects still reaches
            // the caller here.
            handler.onMethodCall(call, reply)
        } catch (e: RuntimeException) {
            reply.error("error", e.message, null)
        }
    }
}
