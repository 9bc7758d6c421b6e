// Stand-in for ML Kit GenAI's futures wrapper: the model's calls as Guava ListenableFutures.
package com.google.mlkit.genai.prompt.java

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.genai.prompt.GenerateContentRequest
import com.google.mlkit.genai.prompt.GenerateContentResponse
import com.google.mlkit.genai.prompt.GenerativeModel
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking

/**
 * Runs each model call inside runBlocking on one shared daemon thread, so futures complete in
 * submission order.
 */
class GenerativeModelFutures private constructor(private val model: GenerativeModel) {
    private val executor = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }

    fun checkStatus(): ListenableFuture<Int> =
        Futures.submit<Int>({ runBlocking { model.checkStatus() } }, executor)

    fun generateContent(request: GenerateContentRequest): ListenableFuture<GenerateContentResponse> =
        Futures.submit<GenerateContentResponse>({ runBlocking { model.generateContent(request) } }, executor)

    companion object {
        fun from(model: GenerativeModel) = GenerativeModelFutures(model)
    }
}
