/*
 * Adapts a zzyd to a suspending function: invoking it with a DownloadCallback runs that receiver's
 * downloadFeatures.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.DownloadCallback

internal class zzzj(private val receiver: zzyd) :
  suspend (DownloadCallback) -> Unit {
  override suspend operator fun invoke(downloadCallback: DownloadCallback) {
    receiver.downloadFeatures(downloadCallback)
  }
}
