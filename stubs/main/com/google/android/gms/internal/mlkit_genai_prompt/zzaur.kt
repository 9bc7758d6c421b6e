// Stand-in for one feature of the on-device Gemini Nano model (a device part). Its status on this
// device is the system property "nano.feature.<name>": 0 unavailable, 1 downloadable,
// 2 downloading, 3 available (the default).
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.DownloadCallback
import com.google.mlkit.genai.common.GenAiException

internal class zzaur(private val name: String) {
    fun zza(): Int = System.getProperty("nano.feature.$name", "3").toInt()

    /** Downloads the feature; the stand-in device has nothing to fetch. */
    fun zzC(callback: DownloadCallback) {
        if (zza() == 0) throw GenAiException("feature $name is not available on this device")
        callback.onDownloadOffered(0)
        callback.onDownloadStarted(0)
        callback.onDownloadCompleted()
    }

    override fun toString() = name
}
