package dev.steiner.local_budget

import androidx.compose.ui.graphics.toArgb
import dev.steiner.local_budget.widget.WidgetUi
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start runner: MainActivity under Robolectric, driven by lines from standard input that do
 * the Dart side's or the phone user's part (see README). Byte arrays in answers go to target/start.
 */
@RunWith(RobolectricTestRunner::class)
class StartSession {
    private val out = File("target/start").apply { mkdirs() }
    private var files = 0

    @Test
    fun session() {
        val session = Session()
        var shown = 0
        generateSequence(::readLine).forEach { line ->
            val words = line.trim().split(Regex("\\s+"))
            try {
                when (words[0]) {
                    "call" -> printAnswer(session.call(words[1], words[2], args(words.drop(3))))
                    "pick" -> printAnswer(session.pick(words[1].takeIf { it != "cancel" }?.let(::File)))
                    "screenshot" -> println("added ${session.screenshot(File(words[1]))}")
                    "place" -> printWidget(session, session.place(words[1]))
                    "widgets" -> session.placed.forEach { printWidget(session, it) }
                    "tap" -> session.tap(words[1].toInt())
                    "" -> {}
                    else -> println("unknown line: $line")
                }
            } catch (e: Exception) {
                println("failed: $e")
            }
            session.toDart.drop(shown).forEach { (channel, call) ->
                println("to dart: $channel ${call.method} ${show(call.arguments)}")
            }
            shown = session.toDart.size
        }
    }

    private fun printAnswer(answer: Answer?) = println(
        when {
            answer == null -> "waiting for pick"
            answer.kind == "notImplemented" -> answer.kind
            else -> "${answer.kind} ${show(answer.value)}"
        },
    )

    private fun printWidget(session: Session, id: Int) {
        println("widget $id")
        session.shows(id).forEach { (line, color) ->
            println("  $line" + if (color == WidgetUi.TextOver.color.toArgb()) "   (trouble colour)" else "")
        }
    }

    /** name=value words; a word without "=" goes on with the value before it. */
    private fun args(words: List<String>): Map<String, Any?>? {
        if (words.isEmpty()) return null
        val texts = LinkedHashMap<String, String>()
        var key = ""
        words.forEach { word ->
            if ('=' in word) {
                key = word.substringBefore('=')
                texts[key] = word.substringAfter('=')
            } else {
                texts[key] = listOfNotNull(texts[key], word).joinToString(" ")
            }
        }
        return texts.mapValues { (_, text) ->
            when {
                text.startsWith("@") -> File(text.drop(1)).readBytes()
                else -> text.toIntOrNull() ?: text
            }
        }
    }

    private fun show(value: Any?): String = when (value) {
        is ByteArray -> {
            val png = value.size > 4 && String(value, 1, 3) == "PNG"
            val file = File(out, "answer-${++files}.${if (png) "png" else "bin"}").apply { writeBytes(value) }
            "${file.path} (${value.size} bytes)"
        }
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
        is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
        else -> value.toString()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(StartSession::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
