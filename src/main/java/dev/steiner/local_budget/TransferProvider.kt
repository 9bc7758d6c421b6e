/*
 * Serves a single file, transfer/staged.lzb under the app's files directory, to content-resolver
 * clients. Both query and openFile resolve it through staged() on every call, so a newly replaced
 * file is seen at once.
 */
package dev.steiner.local_budget

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/**
 * Read-only provider serving the staged snapshot file.
 *
 * The metadata (size + mtime) is returned by the query so a client
 * can detect a newer staged snapshot by comparing values without
 * touching the blob's bytes.
 */
class TransferProvider : ContentProvider() {

  companion object {
    const val AUTHORITY = "dev.example.local_budget.transfer"
    private val COLUMNS = arrayOf("size", "mtime")
  }

  /**
   * Returns null both before the provider has a context and when nothing has been staged yet.
   */
  private fun staged(): File? {
    val dir = File(context?.filesDir ?: return null, "transfer")
    val f = File(dir, "staged.lzb")
    return if (f.exists()) f else null
  }

  override fun getType(uri: Uri): String = "application/octet-stream"

  override fun query(
    uri: Uri,
    projection: Array<out String>?,
    selection: String?,
    selectionArgs: Array<out String>?,
    sortOrder: String?,
  ): Cursor {
    // Projection, selection and sort order are ignored; with no staged file the cursor keeps both
    // columns but has zero rows, so a client's moveToFirst returns false.
    val f = staged() ?: return MatrixCursor(COLUMNS, 0)
    val cursor = MatrixCursor(COLUMNS, 1)
    // Row values follow COLUMNS order: length in bytes, then lastModified in epoch milliseconds.
    cursor.addRow(arrayOf<Any>(f.length(), f.lastModified()))
    return cursor
  }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
    // Uri and mode are ignored; the file always opens read-only, and a missing file reaches the
    // caller as FileNotFoundException.
    val f = staged() ?: throw FileNotFoundException("no staged snapshot")
    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("read-only")
  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException("read-only")
  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException("read-only")
  override fun onCreate(): Boolean = true
}
