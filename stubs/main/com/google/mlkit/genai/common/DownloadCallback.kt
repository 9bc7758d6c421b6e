// Stand-in for ML Kit GenAI's download callback and exception (the on-device model's API).
package com.google.mlkit.genai.common

interface DownloadCallback {
    fun onDownloadOffered(bytesToDownload: Long)
    fun onDownloadStarted(bytesToDownload: Long)
    fun onDownloadProgress(bytesDownloaded: Long)
    fun onDownloadCompleted()
    fun onDownloadFailed(e: GenAiException)
}

class GenAiException(message: String) : Exception(message)
