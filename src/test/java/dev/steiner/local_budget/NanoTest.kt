package dev.steiner.local_budget

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NanoTest {
    private val session = Session()

    private fun capture(method: String, args: Map<String, Any?>? = null) = session.call("localbudget/capture", method, args)

    @After
    fun availableAgain() {
        System.clearProperty("nano.feature.prompt")
    }

    @Test
    fun nanoStatusIsTrueOnlyWhileTheModelIsAvailable() {
        assertEquals(Answer("ok", true), capture("nanoStatus"))
        System.setProperty("nano.feature.prompt", "1")
        assertEquals(Answer("ok", false), capture("nanoStatus"))
    }

    @Test
    fun nanoPromptAnswersFromTheTextAndImageWithAtMost400Tokens() {
        assertEquals(Answer("ok", "Total on this receipt"), capture("nanoPrompt", mapOf("text" to "Total on this receipt")))
        val withImage = mapOf("text" to "Total", "image" to ByteArray(3))
        assertEquals(Answer("ok", "[image of 3 bytes] Total"), capture("nanoPrompt", withImage))
        val long = capture("nanoPrompt", mapOf("text" to "word ".repeat(500)))!!.value as String
        assertEquals(400, long.split(" ").size)
    }

    @Test
    fun nanoPromptAnswersBadArgsWithoutTextAndNullWithoutTheModel() {
        assertEquals("error bad_args", capture("nanoPrompt", mapOf("image" to ByteArray(3)))!!.kind)
        System.setProperty("nano.feature.prompt", "0")
        assertEquals(Answer("ok", null), capture("nanoPrompt", mapOf("text" to "Total")))
    }
}
