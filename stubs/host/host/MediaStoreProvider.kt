// Stand-in for Android's media provider (authority "media"), which Robolectric lacks. Rows live
// in SQLite with the columns the app reads; a row's file is its _data, else one kept here by id.
package host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {
    private val db by lazy {
        SQLiteDatabase.create(null).apply {
            execSQL(
                "CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, " +
                    "relative_path TEXT, date_added INTEGER)",
            )
        }
    }

    override fun onCreate() = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val id = uri.lastPathSegment?.toLongOrNull()
        val where = listOfNotNull(selection, id?.let { "_id = ?" }).joinToString(" AND ") { "($it)" }
        val args = selectionArgs.orEmpty().toList() + listOfNotNull(id?.toString())
        return db.query("files", projection, where.ifEmpty { null }, args.toTypedArray(), null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insertOrThrow("files", null, values))

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = query(uri, arrayOf("_data"), null, null, null).use {
            if (!it.moveToFirst()) throw FileNotFoundException("no row for $uri")
            it.getString(0)
        }
        val file = path?.let(::File) ?: File(context!!.cacheDir, "media-${uri.lastPathSegment}")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) =
        throw UnsupportedOperationException("not needed by the app")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) =
        throw UnsupportedOperationException("not needed by the app")
}
