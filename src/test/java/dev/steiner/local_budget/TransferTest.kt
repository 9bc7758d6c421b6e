package dev.steiner.local_budget

import android.content.ContentValues
import android.content.pm.PackageInfo
import android.net.Uri
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TransferTest {
    private val session = Session()

    private fun transfer(method: String, args: Map<String, Any?>? = null) =
        session.call("dev.example.local_budget/transfer", method, args)

    @Test
    fun stagedSnapshotComesBackThroughTheProvider() {
        val bytes = ByteArray(300) { it.toByte() }
        assertEquals(Answer("ok", null), transfer("stage", mapOf("bytes" to bytes)))
        assertEquals(300L, (transfer("snapshotMeta")!!.value as Map<*, *>)["size"])
        assertArrayEquals(bytes, File(transfer("pull")!!.value as String).readBytes())
    }

    @Test
    fun freeAvailableAndProInstalledLookAtTheDevice() {
        assertEquals(Answer("ok", true), transfer("freeAvailable"))
        assertEquals(Answer("ok", false), transfer("proInstalled"))
        shadowOf(session.app.packageManager).installPackage(PackageInfo().apply { packageName = "dev.example.local_budget.pro" })
        assertEquals(Answer("ok", true), transfer("proInstalled"))
    }

    @Test
    fun nothingStagedGivesNullAndBadCallsAreRefused() {
        assertEquals(Answer("ok", null), transfer("snapshotMeta"))
        assertEquals(Answer("ok", null), transfer("pull"))
        assertEquals("error stage", transfer("stage")!!.kind)
        assertEquals(Answer("notImplemented", null), transfer("push"))
        val uri = Uri.parse("content://dev.example.local_budget.transfer/snapshot")
        val resolver = session.app.contentResolver
        assertThrows(UnsupportedOperationException::class.java) { resolver.insert(uri, ContentValues()) }
        assertThrows(UnsupportedOperationException::class.java) { resolver.update(uri, ContentValues(), null, null) }
        assertThrows(UnsupportedOperationException::class.java) { resolver.delete(uri, null, null) }
    }
}
