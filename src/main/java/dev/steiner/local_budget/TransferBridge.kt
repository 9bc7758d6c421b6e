package dev.steiner.local_budget

import android.content.Context
import android.net.Uri
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * Flutter method channel for staging a snapshot that [TransferProvider]
 * serves, and for reading a snapshot from the provider with the same
 * authority.
 */
class TransferBridge(private val context: Context) {

  companion object {
    const val CHANNEL = "dev.example.local_budget/transfer"
    const val AUTHORITY = "dev.example.local_budget.transfer"
    const val PRO_PACKAGE = "dev.example.local_budget.pro"
  }

  fun register(messenger: BinaryMessenger) {
    MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
      try {
        when (call.method) {
          "proInstalled" -> result.success(proInstalled())
          "freeAvailable" -> result.success(freeAvailable())
          "snapshotMeta" -> result.success(snapshotMeta())
          "pull" -> result.success(pull())
          "stage" -> {
            val bytes = call.argument<ByteArray>("bytes")
            if (bytes == null) {
              result.error("stage", "missing bytes", null)
            } else {
              stage(bytes)
              result.success(null)
            }
          }
          else -> result.notImplemented()
        }
      } catch (e: Exception) {
        result.error("transfer", e.message, null)
      }
    }
  }

  private fun proInstalled(): Boolean = try {
    context.packageManager.getPackageInfo(PRO_PACKAGE, 0)
    true
  } catch (e: Exception) {
    false
  }

  /**
   * Whether the sibling's transfer provider is present.
   */
  private fun freeAvailable(): Boolean =
    context.packageManager.resolveContentProvider(AUTHORITY, 0) != null

  private fun stage(bytes: ByteArray) {
    val dir = File(context.filesDir, "transfer").apply { mkdirs() }
    val tmp = File(dir, "staged.tmp")
    tmp.writeBytes(bytes)
    val finalFile = File(dir, "staged.lzb")
    // Atomic rename so the provider never serves a half-written blob.
    if (!tmp.renameTo(finalFile)) {
      tmp.copyTo(finalFile, overwrite = true)
      tmp.delete()
    }
  }

  /**
   * Copies the provider's staged snapshot into a cache file and returns its
   * path, or null when it can't be read.
   */
  private fun pull(): String? = try {
    val uri = Uri.parse("content://$AUTHORITY/snapshot")
    context.contentResolver.openInputStream(uri)?.use { input ->
      val out = File(context.cacheDir, "transfer-spool.lzb")
      out.outputStream().use { input.copyTo(it) }
      out.absolutePath
    }
  } catch (e: Exception) {
    null
  }

  /**
   * Staged-snapshot metadata without touching bytes: size + file mtime.
   */
  private fun snapshotMeta(): Map<String, Long>? = try {
    val uri = Uri.parse("content://$AUTHORITY/snapshot")
    context.contentResolver.query(
      uri,
      arrayOf("size", "mtime"),
      null,
      null,
      null,
    )?.use { c ->
      if (!c.moveToFirst()) return null
      mapOf("size" to c.getLong(0), "mtimeMs" to c.getLong(1))
    }
  } catch (e: Exception) {
    null
  }
}
