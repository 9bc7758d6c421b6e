package dev.steiner.local_budget

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private val session = Session()

    private fun capture(method: String, args: Map<String, Any?>? = null) = session.call("localbudget/capture", method, args)

    private fun file(name: String, bytes: ByteArray) = File(session.app.filesDir, name).apply { writeBytes(bytes) }

    private fun pdf(pages: Int) = ByteArrayOutputStream().also { out ->
        PDDocument().use { doc ->
            repeat(pages) { doc.addPage(PDPage(PDRectangle.LETTER)) }
            doc.save(out)
        }
    }.toByteArray()

    @Test
    fun openDocumentAnswersThePickedFileOnceAndRefusesASecondPick() {
        assertNull(capture("openDocument"))
        assertEquals("error busy", capture("openDocument")!!.kind)
        val answer = session.pick(file("doc.pdf", pdf(1)))!!.value as Map<*, *>
        assertEquals("doc.pdf", answer["name"])
        assertArrayEquals(File(session.app.filesDir, "doc.pdf").readBytes(), answer["bytes"] as ByteArray)

        assertNull(capture("openDocument"))
        assertEquals(Answer("ok", null), session.pick(null))
    }

    @Test
    fun latestScreenshotIsTheNewestScreenshotByFileOrThroughTheContentUri() {
        assertEquals(Answer("ok", null), capture("latestScreenshot"))
        session.screenshot(file("a.png", byteArrayOf(1)))
        session.screenshot(file("b.png", byteArrayOf(2)))
        session.addMedia("c.png", file("c.png", byteArrayOf(3)).path, "Download/")
        assertArrayEquals(byteArrayOf(2), capture("latestScreenshot")!!.value as ByteArray)

        val uri = session.addMedia("d.png", null, "Pictures/Screenshots/")
        session.app.contentResolver.openOutputStream(uri)!!.use { it.write(byteArrayOf(4)) }
        assertArrayEquals(byteArrayOf(4), capture("latestScreenshot")!!.value as ByteArray)
    }

    @Test
    fun renderPdfFirstPageGivesAWhite1200PxWidePng() {
        val png = capture("renderPdfFirstPage", mapOf("pdf" to pdf(2)))!!.value as ByteArray
        val image = ImageIO.read(ByteArrayInputStream(png))
        assertEquals(listOf(1200, 1552), listOf(image.width, image.height))
        assertEquals(0xFFFFFFFF.toInt(), image.getRGB(600, 776))
    }

    @Test
    fun renderPdfPagesRendersAtMostMaxPagesAndAtLeastOne() {
        assertEquals(2, (capture("renderPdfPages", mapOf("pdf" to pdf(2), "maxPages" to 5))!!.value as List<*>).size)
        assertEquals(1, (capture("renderPdfPages", mapOf("pdf" to pdf(2), "maxPages" to 0))!!.value as List<*>).size)
    }

    @Test
    fun renderPdfAnswersBadArgsWithoutPdfAndNothingForBytesThatAreNoPdf() {
        assertEquals("error bad_args", capture("renderPdfFirstPage")!!.kind)
        assertEquals("error bad_args", capture("renderPdfPages", mapOf("maxPages" to 2))!!.kind)
        val notPdf = mapOf("pdf" to "not a pdf".toByteArray())
        assertEquals(Answer("ok", null), capture("renderPdfFirstPage", notPdf))
        assertEquals(Answer("ok", emptyList<ByteArray>()), capture("renderPdfPages", notPdf))
    }
}
