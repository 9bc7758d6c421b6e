package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.DownloadCallback
import com.google.mlkit.genai.common.GenAiException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The download manager's rules over the model's features (prompt major, image optional). */
@RunWith(RobolectricTestRunner::class)
class ZzydTest {
    private val prompt = zzaur("prompt")
    private val image = zzaur("image")
    private val manager = zzyd(prompt, listOf(image))
    private val failures = ArrayList<GenAiException>()
    private val callback = object : DownloadCallback {
        override fun onDownloadOffered(bytesToDownload: Long) {}
        override fun onDownloadStarted(bytesToDownload: Long) {}
        override fun onDownloadProgress(bytesDownloaded: Long) {}
        override fun onDownloadCompleted() {}
        override fun onDownloadFailed(e: GenAiException) { failures += e }
    }

    private fun status(prompt: Int, image: Int): Int {
        System.setProperty("nano.feature.prompt", "$prompt")
        System.setProperty("nano.feature.image", "$image")
        return runBlocking { manager.checkFeatureStatus() }
    }

    @After
    fun availableAgain() {
        System.clearProperty("nano.feature.prompt")
        System.clearProperty("nano.feature.image")
    }

    @Test
    fun theLeastReadyFeatureDecidesButAnUnavailableMajorGivesZero() {
        assertEquals(3, status(3, 3))
        assertEquals(0, status(0, 1))
        assertEquals(1, status(2, 1))
        assertEquals(2, status(3, 2))
    }

    @Test
    fun aFailedOptionalDownloadCountsAsUnavailableAndIsNotReported() {
        status(3, 0)
        runBlocking { manager.downloadFeatures(callback) }
        assertEquals(3, status(3, 1))
        assertEquals(emptyList<GenAiException>(), failures)
    }

    @Test
    fun aFailedMajorDownloadReachesTheCallback() {
        status(0, 3)
        runBlocking { manager.downloadFeatures(callback) }
        assertEquals(1, failures.size)
    }
}
