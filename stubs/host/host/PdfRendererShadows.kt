// Stand-in for the platform PDF renderer, which fails under Robolectric on SDK 35: shadows of
// PdfRenderer and its Page that hand on to Apache PDFBox. Sizes are in points, as on Android.
package host

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var real: PdfRenderer
    internal lateinit var document: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor, params: LoadParams?) = __constructor__(input)

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    /**
     * Nothing checks the index or whether a page is still open, whereas Android throws
     * IllegalArgumentException for an index outside the document and IllegalStateException while
     * another page is open.
     */
    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real),
        ClassParameter.from(Int::class.javaPrimitiveType, index),
    )

    @Implementation
    protected fun close() = document.close()

    @Implementation
    protected fun finalize() {}
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var document: PDDocument
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        document = Shadow.extract<ShadowPdfRenderer>(renderer).document
        this.index = index
    }

    @Implementation
    protected fun getIndex() = index

    @Implementation
    protected fun getWidth() = document.getPage(index).mediaBox.width.toInt()

    @Implementation
    protected fun getHeight() = document.getPage(index).mediaBox.height.toInt()

    /** Draws the page over what the bitmap holds, scaled to the bitmap's width. */
    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val w = destination.width
        val h = destination.height
        val pixels = IntArray(w * h)
        destination.getPixels(pixels, 0, w, 0, 0, w, h)
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, w, h, pixels, 0, w)
        // destClip, transform and renderMode are ignored here and the page is scaled by the
        // bitmap's width alone, whereas Android applies the transform or, with none, fits the page
        // to the whole bitmap.
        val page = PDFRenderer(document).renderImage(index, w / getWidth().toFloat(), ImageType.ARGB)
        image.createGraphics().apply { drawImage(page, 0, 0, null) }.dispose()
        image.getRGB(0, 0, w, h, pixels, 0, w)
        destination.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    @Implementation
    protected fun close() {}

    @Implementation
    protected fun finalize() {}
}
