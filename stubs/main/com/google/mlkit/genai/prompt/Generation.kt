// Stand-in for ML Kit GenAI's prompt API and its on-device model (Gemini Nano, a device part).
// The status comes from the project's own zzyd over the model's features; the answer is computed
// from the request: a word on the image's size, then the text's words, cut to maxOutputTokens.
package com.google.mlkit.genai.prompt

import com.google.android.gms.internal.mlkit_genai_prompt.zzaur
import com.google.android.gms.internal.mlkit_genai_prompt.zzyd
import com.google.mlkit.genai.common.GenAiException

object Generation {
    fun getClient(): GenerativeModel = GenerativeModel()
}

class GenerativeModel internal constructor() {
    private val features = zzyd(zzaur("prompt"), listOf(zzaur("image")))

    suspend fun checkStatus(): Int = features.checkFeatureStatus()

    suspend fun generateContent(request: GenerateContentRequest): GenerateContentResponse {
        if (checkStatus() != 3) throw GenAiException("the model is not available")
        val words = request.parts.flatMap { part ->
            when (part) {
                is ImagePart -> listOf("[image of ${part.bytes.size} bytes]")
                is TextPart -> part.text.split(Regex("\\s+")).filter { it.isNotEmpty() }
            }
        }
        return GenerateContentResponse(listOf(Candidate(words.take(request.maxOutputTokens).joinToString(" "))))
    }
}

sealed interface Part
class TextPart(val text: String) : Part
class ImagePart(val bytes: ByteArray) : Part

class GenerateContentRequest private constructor(val parts: List<Part>, val maxOutputTokens: Int) {
    class Builder private constructor(private val parts: List<Part>) {
        private var maxOutputTokens = 256

        constructor(text: TextPart) : this(listOf(text))
        constructor(image: ImagePart, text: TextPart) : this(listOf(image, text))

        fun setMaxOutputTokens(tokens: Int) = apply { maxOutputTokens = tokens }

        fun build() = GenerateContentRequest(parts, maxOutputTokens)
    }
}

class GenerateContentResponse(val candidates: List<Candidate>)

class Candidate(val text: String)
