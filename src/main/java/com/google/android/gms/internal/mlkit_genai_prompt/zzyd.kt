package com.google.android.gms.internal.mlkit_genai_prompt

import android.util.Log
import com.google.mlkit.genai.common.DownloadCallback
import com.google.mlkit.genai.common.GenAiException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Manages the download of a major feature together with its optional features.
 *
 * @param majorFeature The feature whose download failure is reported to the caller.
 * @param optionalFeatures Additional features downloaded alongside the major feature.
 */
internal class zzyd(
  private val majorFeature: zzaur,
  private val optionalFeatures: List<zzaur>,
) {
  // Features whose download has failed.
  private val failedFeatures = mutableMapOf<zzaur, Boolean>()

  /**
   * Combines the status of the major feature with the statuses of the optional features. Optional
   * features whose download has failed count as status 0.
   */
  suspend fun checkFeatureStatus(): Int {
    val majorStatus = majorFeature.zza()
    if (majorStatus == 0) {
      return 0
    }
    val optionalStatuses =
      optionalFeatures.map { feature -> if (failedFeatures[feature] == true) 0 else feature.zza() }
    if (majorStatus == 1 || optionalStatuses.any { it == 1 }) {
      return 1
    }
    if (majorStatus == 2 || optionalStatuses.any { it == 2 }) {
      return 2
    }
    return 3
  }

  /**
   * Downloads the major feature and the optional features.
   *
   * @param downloadCallback The callback to notify about the download.
   */
  suspend fun downloadFeatures(downloadCallback: DownloadCallback) {
    coroutineScope {
      launch { downloadFeature(majorFeature, downloadCallback, true, null) {} }
      optionalFeatures.forEach { feature -> launch { downloadFeature(feature, downloadCallback) {} } }
    }
  }

  /**
   * Downloads a single feature. A failure to start the download is handled like a failed
   * download: the feature is marked as failed, [result] is completed exceptionally and
   * [onFinished] is invoked.
   *
   * @param feature The feature to download.
   * @param downloadCallback The callback to notify about the download status.
   * @param forwardEvents Whether download events are passed on to [downloadCallback].
   * @param result Completed when the download ends, if given.
   * @param onFinished Invoked when the download ends.
   */
  private suspend fun downloadFeature(
    feature: zzaur,
    downloadCallback: DownloadCallback,
    forwardEvents: Boolean = false,
    result: CompletableDeferred<Unit>? = null,
    onFinished: () -> Unit,
  ) {
    try {
      val callback =
        object : DownloadCallback {
          override fun onDownloadCompleted() {
            if (forwardEvents) {
              downloadCallback.onDownloadCompleted()
            }
            result?.complete(Unit)
            onFinished()
          }

          override fun onDownloadFailed(e: GenAiException) {
            markFailed(feature, e, downloadCallback)
            result?.completeExceptionally(e)
            onFinished()
          }

          override fun onDownloadProgress(bytesDownloaded: Long) {
            if (forwardEvents) {
              downloadCallback.onDownloadProgress(bytesDownloaded)
            }
          }

          override fun onDownloadStarted(bytesToDownload: Long) {
            if (forwardEvents) {
              downloadCallback.onDownloadStarted(bytesToDownload)
            }
          }

          override fun onDownloadOffered(bytesToDownload: Long) {
            if (forwardEvents) {
              downloadCallback.onDownloadOffered(bytesToDownload)
            }
          }
        }
      feature.zzC(callback)
    } catch (e: GenAiException) {
      markFailed(feature, e, downloadCallback)
      result?.completeExceptionally(e)
      onFinished()
    }
  }

  /** Marks [feature] as failed and reports the failure if it is the major feature. */
  private fun markFailed(feature: zzaur, e: GenAiException, downloadCallback: DownloadCallback) {
    failedFeatures[feature] = true
    Log.w(TAG, "Failed to download feature: $feature", e)
    if (feature == majorFeature) {
      downloadCallback.onDownloadFailed(e)
    }
  }

  /**
   * Checks if the download of a feature has failed.
   *
   * @param feature The feature to check.
   * @return `true` if the feature's download has failed, `false` otherwise.
   */
  fun hasDownloadFailed(feature: zzaur): Boolean {
    return failedFeatures[feature] == true
  }

  companion object {
    private const val TAG = "DownloadManager"
  }
}
